/*
 * Stand-in for xUtils 2's BitmapUtils (no registry serves xUtils 2): shows an image from a URL, a
 * local path or an "assets/..." path in a view, with a loading and a failure image and an
 * animation, handing on to Universal-Image-Loader.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class BitmapUtils {
    private final DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true);

    /**
     * The context is ignored and nothing is set up. Universal-Image-Loader's ImageLoader must
     * already be initialised elsewhere, since it throws when used before that. xUtils' own
     * BitmapUtils needs no such setup.
     */
    public BitmapUtils(Context context) {
    }

    public BitmapUtils configDefaultLoadingImage(int resId) {
        options.showImageOnLoading(resId);
        return this;
    }

    public BitmapUtils configDefaultLoadFailedImage(int resId) {
        options.showImageOnFail(resId).showImageForEmptyUri(resId);
        return this;
    }

    public BitmapUtils configDefaultBitmapConfig(Bitmap.Config config) {
        options.bitmapConfig(config);
        return this;
    }

    /** Each shown image plays the animation. */
    public BitmapUtils configDefaultImageLoadAnimation(final Animation animation) {
        options.displayer(new BitmapDisplayer() {
            @Override
            public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                imageAware.setImageBitmap(bitmap);
                if (imageAware.getWrappedView() != null) {
                    imageAware.getWrappedView().startAnimation(animation);
                }
            }
        });
        return this;
    }

    /** An ImageView shows the image; another view gets it as its background. */
    public void display(final View container, String uri) {
        if (uri != null && uri.startsWith("assets/")) {
            uri = "assets://" + uri.substring("assets/".length());
        } else if (uri != null && uri.startsWith("/")) {
            uri = "file://" + uri;
        }
        if (container instanceof ImageView) {
            ImageLoader.getInstance().displayImage(uri, (ImageView) container, options.build());
            return;
        }
        ImageLoader.getInstance().loadImage(uri, options.build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                container.setBackgroundDrawable(new BitmapDrawable(container.getResources(), loadedImage));
            }
        });
    }
}
