/*
 * Stand-in for an unnamed developer kit's Logger (com.devkit.android.util; no registry serves
 * it): writes to android.util.Log.
 */
package com.devkit.android.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
