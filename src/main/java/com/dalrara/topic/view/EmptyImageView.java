/*
 * A hidden, horizontally centred placeholder image for an empty list: it shows the pull drawable
 * on a light grey background and holds a loaded rotation animation in a field.
 */
package com.dalrara.topic.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalrara.topic.R;

/**
 * 空的 Listview  替换成imageview
 */
public class EmptyImageView extends ImageView {
    Context context;
    Animation animation;

    public EmptyImageView(Context context) {
        super(context);
        this.context = context;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        setLayoutParams(layoutParams);
        // It starts GONE, so it takes no space until a caller changes its visibility.
        setVisibility(GONE);
        setBackgroundColor(Color.rgb(245, 245, 245));
        setImageResource(R.drawable.pull);
        animation = AnimationUtils.loadAnimation(context,R.anim.auto_rotate);
        // setPadding takes pixels, so the 370 top offset looks different on screens of different
        // density.
        setPadding(0,370,0,0);

    }
}
