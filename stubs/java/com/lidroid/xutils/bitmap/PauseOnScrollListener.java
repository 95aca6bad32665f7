/*
 * Stand-in for xUtils 2's PauseOnScrollListener: pauses image loading while a list scrolls or
 * flings, handing on to Universal-Image-Loader's listener, and passes the scroll on.
 */
package com.lidroid.xutils.bitmap;

import android.widget.AbsListView;

import com.lidroid.xutils.BitmapUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PauseOnScrollListener extends com.nostra13.universalimageloader.core.listener.PauseOnScrollListener {

    public PauseOnScrollListener(BitmapUtils bitmapUtils, boolean pauseOnScroll, boolean pauseOnFling,
                                 AbsListView.OnScrollListener customListener) {
        // Pauses ImageLoader's singleton, where xUtils 2 pauses the given bitmapUtils.
        super(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling, customListener);
    }
}
