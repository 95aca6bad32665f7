/*
 * Stand-in for an unnamed developer kit's BitmapLoader (com.devkit.android; no registry serves
 * it): shows a picture in an ImageView through Universal-Image-Loader. A plain file path is
 * read as a local file.
 */
package com.devkit.android;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class BitmapLoader {

    public BitmapLoader(Context context) {
    }

    public void display(ImageView imageView, String path) {
        String uri = path == null || path.contains("://") ? path : "file://" + path;
        ImageLoader.getInstance().displayImage(uri, imageView);
    }
}
