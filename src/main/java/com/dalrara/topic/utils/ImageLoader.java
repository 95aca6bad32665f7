/*
 * Wraps the Universal-Image-Loader singleton, which must be initialised with a configuration
 * before any of these calls. Two fixed option sets both cache in memory and on disk: PLAIN shows
 * the bitmap as loaded, and HEAD shows it through a CircleBitmapDisplayer. Every alias reduces to
 * display or displayHead. loadRounded builds a one-off option set from PLAIN, with its own
 * displayer that clips the bitmap to a rectangle with four separate corner radii.
 */
package com.dalrara.topic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows an image from a URL (or an "assets://" or "file://" URI) through Universal-Image-Loader:
 * display as it is, displayHead as a round head image; the other names are the screens' names
 * for these two.
 */
public class ImageLoader {
    /**
     * Built once and shared by every head-image call; CircleBitmapDisplayer crops the loaded
     * bitmap to a circle.
     */
    private static final DisplayImageOptions HEAD = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).displayer(new CircleBitmapDisplayer()).build();
    /**
     * The option set for plain images, and the base that loadRounded clones.
     */
    private static final DisplayImageOptions PLAIN = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    public static void display(ImageView view, String url) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view, PLAIN);
    }

    public static void displayHead(ImageView view, String url) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view, HEAD);
    }

    public static void displayImage(ImageView view, String url) {
        display(view, url);
    }

    public static void loadImage(ImageView view, String url) {
        display(view, url);
    }

    public static void load(ImageView view, String url) {
        display(view, url);
    }

    public static void showImage(ImageView view, String url) {
        display(view, url);
    }

    public static void loadBackground(ImageView view, String url) {
        display(view, url);
    }

    public static void displayAvatar(ImageView view, String url) {
        displayHead(view, url);
    }

    public static void displayHeadImage(ImageView view, String url) {
        displayHead(view, url);
    }

    public static void loadAvatar(ImageView view, String url) {
        displayHead(view, url);
    }

    public static void loadHeadImage(ImageView view, String url) {
        displayHead(view, url);
    }

    /**
     * Rounds each corner by its own radius in dp: top left, top right, bottom right, bottom left.
     */
    public static void loadRounded(ImageView view, String url, int topLeft, int topRight, int bottomRight, int bottomLeft) {
        // Path.addRoundRect takes eight values, an x and a y radius per corner, in the order top
        // left, top right, bottom right, bottom left. Both values of a corner get the same pixel
        // radius.
        final float[] radii = new float[8];
        int[] corners = {topLeft, topRight, bottomRight, bottomLeft};
        for (int i = 0; i < 4; i++) {
            // For example, topLeft 8 at density 2 puts 16 px into radii[0] and radii[1].
            radii[2 * i] = radii[2 * i + 1] = DensityUtils.dip2px(corners[i]);
        }
        // cloneFrom keeps PLAIN's caching, and only the displayer is replaced for this one call.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cloneFrom(PLAIN).displayer(new BitmapDisplayer() {
            @Override
            public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                // The output has the loaded bitmap's size, not the view's. So the radii are
                // measured in bitmap pixels, and any scaling by the view scales the corners too.
                Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                Path path = new Path();
                path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radii, Path.Direction.CW);
                // Only the area inside the rounded path is painted, so the cut corners stay
                // transparent.
                new Canvas(out).drawPath(path, paint);
                imageAware.setImageDrawable(new BitmapDrawable(null, out));
            }
        }).build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view, options);
    }
}
