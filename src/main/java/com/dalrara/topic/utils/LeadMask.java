/*
 * A focusable PopupWindow that spans the full width and wraps its content's height. The three show
 * methods differ only in gravity, and in height for the full-screen one.
 */
package com.dalrara.topic.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A view shown in a window of its own over the screen: the first-visit hint images and the
 * screens' action menus. It takes the back key, and a touch outside it closes it.
 */
public class LeadMask extends PopupWindow {

    public LeadMask(View contentView) {
        // The last argument makes the window focusable, so key events such as back go to it
        // instead of the screen below.
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // a background lets the back key and outside touches close it
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    /**
     * Shows it across the bottom of the anchor's window.
     */
    public void show(View anchor) {
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows it in the middle of the anchor's window.
     */
    public void showCenter(View anchor) {
        showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows it over the whole of the anchor's window.
     */
    public void showFullScreen(View anchor) {
        // The new height stays set, so a later show or showCenter on the same instance also fills
        // the height.
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
    }
}
