/*
 * Stand-in for loopj's SmartImageView (no registry serves it): the screens use it only as an
 * ImageView (setImageBitmap, setImageResource).
 */
package com.loopj.android.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SmartImageView extends ImageView {

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
