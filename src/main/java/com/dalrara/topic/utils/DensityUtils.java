/*
 * Converts dp to pixels with the app context's display density, rounding to the nearest pixel; the
 * other names all call dip2px.
 */
package com.dalrara.topic.utils;

import android.content.Context;

import com.dalrara.topic.aplication.TomoApp;

/**
 * dp to pixels on this screen, under the names the screens use.
 */
public class DensityUtils {

    public static int dip2px(float dp) {
        // Adding 0.5 before the cast rounds: 10 dp at density 1.5 gives (int)15.5 = 15, and 3 dp
        // at 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * TomoApp.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPx(float dp) {
        return dip2px(dp);
    }

    public static int dp2px(float dp) {
        return dip2px(dp);
    }

    public static int dpToPx(float dp) {
        return dip2px(dp);
    }

    public static int dp(float dp) {
        return dip2px(dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
