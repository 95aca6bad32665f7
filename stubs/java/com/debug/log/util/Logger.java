/*
 * Stand-in for an unnamed logging library's Logger (com.debug.log.util; no registry serves it):
 * writes to android.util.Log.
 */
package com.debug.log.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void print(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
