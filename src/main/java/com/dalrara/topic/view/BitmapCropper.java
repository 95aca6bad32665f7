/*
 * Static steps for a picked photo: decode, then rotate by readDegree to turn it upright, or
 * readWidth, then crop to narrow it. decode reads the file's bounds first and only then its
 * pixels. rotate and crop pass a null bitmap straight through.
 */
package com.dalrara.topic.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import java.io.IOException;

/**
 * Prepares a picked photo for upload as a background or cover: decodes it at about screen size
 * and turns it upright by the orientation its camera recorded, or cuts it to a width.
 */
public class BitmapCropper {

    /**
     * Decodes the image file, scaled down by a power of two while it stays larger than the
     * screen. Null if the file is no image.
     */
    public static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        // The short and long screen sides are compared with the picture's short and long sides, so
        // the screen's rotation does not matter.
        int reqWidth = Math.min(screen.widthPixels, screen.heightPixels);
        int reqHeight = Math.max(screen.widthPixels, screen.heightPixels);
        int sampleSize = 1;
        // Both sides must stay at or above the screen's after halving: a 4000x3000 photo on a
        // 1080x1920 screen gives 2 (1500≥1080, 2000≥1920), then 750 stops it, so it is decoded at
        // 2000x1500.
        while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= reqWidth
                && Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // A file that is no image leaves the bounds at -1, so the sample stays 1 and this decode
        // returns null.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180, 270) recorded in the image file's EXIF data.
     */
    public static int readDegree(String path) {
        try {
            // A missing tag counts as normal; mirrored orientations also fall to default and give
            // 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The bitmap turned clockwise by degree degrees (the bitmap itself when degree is 0).
     */
    public static Bitmap rotate(Bitmap bitmap, int degree) {
        if (degree == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // A new bitmap is made and the original is left as it was, so the caller decides when to
        // recycle it.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The picture's width in pixels, read from the file's bounds without decoding it (-1 if the
     * file is no image).
     */
    public static int readWidth(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth;
    }

    /**
     * The bitmap cut to at most width pixels wide, centred, at full height (the bitmap itself when
     * it is no wider).
     */
    public static Bitmap crop(Bitmap bitmap, int width) {
        if (bitmap == null || bitmap.getWidth() <= width) {
            return bitmap;
        }
        // Example: 1500 px cut to 1000 starts at x=250; an odd surplus leaves the extra pixel on
        // the right.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, 0, width, bitmap.getHeight());
    }
}
