/*
 * Stand-in for the old Alibaba OSS Android SDK's upload entry (no registry serves that SDK): one
 * object key and the local file to store under it. uploadInBackground sends the file's bytes by
 * HTTP PUT (OkHttp 2) to the storage stand-in at ApiConfig.HOST + "oss/" + key, which serves them
 * back at ApiConfig.HOST + "files/" + key, and reports progress and the end to the SaveCallback on
 * OkHttp's thread.
 */
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.dalrara.topic.config.ApiConfig;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;

/**
 * Unlike the SDK, where an OSSFile is obtained for a bucket and each request is signed with the
 * app's credentials, this stub has no bucket and no credentials: the object key alone names the
 * target, and the PUT goes out with no signature.
 */
public class OSSFile {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String objectKey;
    private String path;
    private String contentType;

    public OSSFile(String objectKey) {
        this.objectKey = objectKey;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setUploadFilePath(String path, String contentType) {
        this.path = path;
        this.contentType = contentType;
    }

    /** Starts the upload and returns at once; the callback hears the outcome unless cancelled. */
    public TaskHandler uploadInBackground(final SaveCallback callback) {
        final TaskHandler handler = new TaskHandler();
        final File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!handler.isCancelled()) {
                        callback.onFailure(objectKey, new OSSException("no such file: " + path));
                    }
                }
            }).start();
            return handler;
        }
        final long total = file.length();
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse(contentType == null ? "application/octet-stream" : contentType);
            }

            @Override
            public long contentLength() {
                return total;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long sent = 0;
                    int lastPercent = -1;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        sink.write(buffer, 0, n);
                        sent += n;
                        int percent = (int) (sent * 100 / total);
                        if (percent != lastPercent && !handler.isCancelled()) {
                            lastPercent = percent;
                            callback.onProgress(objectKey, (int) sent, (int) total);
                        }
                    }
                } finally {
                    in.close();
                }
            }
        };
        Request request = new Request.Builder().url(ApiConfig.HOST + "oss/" + objectKey).put(body).build();
        com.squareup.okhttp.Call call = CLIENT.newCall(request);
        handler.setCall(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (!handler.isCancelled()) {
                    callback.onFailure(objectKey, new OSSException("upload failed: " + e.getMessage(), e));
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String text = response.body().string();
                if (handler.isCancelled()) {
                    return;
                }
                if (response.isSuccessful()) {
                    callback.onSuccess(objectKey);
                } else {
                    callback.onFailure(objectKey, new OSSException("upload refused: " + response.code() + " " + text));
                }
            }
        });
        return handler;
    }
}
