/*
 * Stand-in for xUtils 2's LogUtils (no registry serves xUtils 2): the flags and log calls the app
 * uses, written to android.util.Log.
 */
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
    /**
     * The tag is fixed, while xUtils 2 builds each tag from the calling class, method and line.
     */
    private static final String TAG = "xUtils";

    public static boolean allowD = true;
    public static boolean allowE = true;
    public static boolean allowI = true;
    public static boolean allowV = true;
    public static boolean allowW = true;
    public static boolean allowWtf = true;

    public static void d(String content) {
        if (allowD) Log.d(TAG, String.valueOf(content));
    }

    public static void e(String content) {
        if (allowE) Log.e(TAG, String.valueOf(content));
    }

    public static void i(String content) {
        if (allowI) Log.i(TAG, String.valueOf(content));
    }

    public static void v(String content) {
        if (allowV) Log.v(TAG, String.valueOf(content));
    }
}
