/*
 * Overrides parseNetworkResponse to stream the body to destDir/fileName in 8 KB chunks, creating
 * missing folders first. After each chunk it posts the fraction received so far to inProgress
 * through OkHttpUtils.getManager().runOnMain. The returned File is what onResponse receives.
 */
package com.dalrara.topic.utils.callback;

import com.dalrara.topic.utils.OkHttpUtils;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves the reply's body as destDir/fileName, telling inProgress (0 to 1) on the main thread as
 * it goes; onResponse gets the file.
 */
public abstract class FileCallback extends JsonCallback<File> {
    private final String destDir;
    private final String fileName;

    public FileCallback(String destDir, String fileName) {
        this.destDir = destDir;
        this.fileName = fileName;
    }

    @Override
    public File parseNetworkResponse(Response response) throws Exception {
        // contentLength is -1 when the length is unknown, which keeps every reported progress at
        // 0.
        final long total = response.body().contentLength();
        File dir = new File(destDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        byte[] buf = new byte[8192];
        long sum = 0;
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                sum += len;
                // Example: 4096 of 16384 bytes gives 0.25; the value is final because the posted
                // Runnable captures it.
                final float progress = total > 0 ? sum * 1.0f / total : 0;
                OkHttpUtils.getManager().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        inProgress(progress);
                    }
                });
            }
        }
        return file;
    }
}
