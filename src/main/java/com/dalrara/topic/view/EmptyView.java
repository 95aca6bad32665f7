/*
 * A hidden text placeholder for an empty list that fills its FrameLayout parent and draws its text
 * horizontally centred on white.
 */
package com.dalrara.topic.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 空的 Listview
 */
public class EmptyView extends TextView {
    Context context;

    public EmptyView(Context context) {
        super(context);
        this.context = context;
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        setVisibility(View.GONE);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The 370 top padding is in pixels, not dp.
        setPadding(0,370,0,0);
    }
}
