/*
 * Stand-in for an unnamed logging library's Logger (com.lib.android.log; no registry serves it):
 * writes to android.util.Log.
 */
package com.lib.android.log;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
