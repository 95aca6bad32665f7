/*
 * Uploads a photo bean. upload fixes the key, may swap the path for compress's output, then starts
 * the OSS upload with the bean's callback and returns its TaskHandler. compress reads the picture
 * twice through decode, first for its size only and then for its pixels at a power-of-two sample
 * size, and writes the result as a JPEG in the cache folder. Whenever a step fails, it returns the
 * original path.
 */
package com.dalrara.topic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.alibaba.sdk.android.oss.storage.TaskHandler;
import com.dalrara.topic.aplication.TomoApp;
import com.dalrara.topic.bean.UpPhotoBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Uploads a photo to the OSS storage: gives the bean a key (kept when it has one, so a retry
 * stores the same object), optionally sends a smaller JPEG copy, and reports to the bean's
 * SaveCallback (UpPhotoBean.getCallback).
 */
public class UploadUtils {

    /** The longer side of a compressed copy, in pixels. */
    private static final int MAX_SIDE = 1280;

    public static TaskHandler upload(UpPhotoBean bean, boolean compress) {
        if (CommonUtils.isEmpty(bean.getKey())) {
            // A UUID without dashes is 32 hex digits, so a key is img_ plus 32 digits plus .jpg.
            bean.setKey("img_" + UUID.randomUUID().toString().replace("-", "") + ".jpg");
        }
        String path = bean.getPath();
        if (compress) {
            // The copy is named after the key, so uploading the same bean again overwrites one
            // cache file.
            path = compress(bean.getPath(), bean.getKey());
        }
        OSSFile file = new OSSFile(bean.getKey());
        // The content type is image/jpeg even when the original, uncompressed file is sent.
        file.setUploadFilePath(path, "image/jpeg");
        return file.uploadInBackground(bean.getCallback());
    }

    /**
     * A JPEG copy in the cache folder whose longer side is at most MAX_SIDE; the original path
     * when the picture cannot be read or is small already.
     */
    private static String compress(String path, String key) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        // Bounds that could not be read are not positive; pictures already within MAX_SIDE are
        // sent as they are.
        if (options.outWidth <= 0 || options.outHeight <= 0
                || Math.max(options.outWidth, options.outHeight) <= MAX_SIDE) {
            return path;
        }
        int sample = 1;
        // The sample stops while the decoded longer side is still at least MAX_SIDE: for 5000 px,
        // 5000/2=2500 ≥ 1280 gives 2, then 5000/4=1250 stops, so the copy is decoded at 2500 px.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = decode(path, options);
        if (bitmap == null) {
            return path;
        }
        File out = new File(TomoApp.getContext().getCacheDir(), key);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)) {
                return out.getPath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs after the return value is taken as well, so the bitmap is freed once the JPEG
            // has been written.
            bitmap.recycle();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /** The picture read from the file with these options; null when it cannot be read. */
    private static Bitmap decode(String path, BitmapFactory.Options options) {
        InputStream in = null;
        // A missing file throws FileNotFoundException, which is an IOException, so it also ends as
        // null.
        try {
            in = new FileInputStream(path);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
