/*
 * Stand-in for an unnamed logging library's Logger (com.logging.core.util; no registry serves
 * it): writes to android.util.Log.
 */
package com.logging.core.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
