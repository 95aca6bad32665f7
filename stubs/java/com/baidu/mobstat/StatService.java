/*
 * Stand-in for the Baidu mobile statistics SDK (not served by any registry, and a statistics
 * service is not rebuilt): it logs the page starts and ends it is told of and sends nothing.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

public class StatService {

    public static void onResume(Context context) {
        Log.d("StatService", "start " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d("StatService", "end " + context.getClass().getName());
    }

    public static void onResume(Fragment fragment) {
        Log.d("StatService", "start " + fragment.getClass().getName());
    }

    public static void onPause(Fragment fragment) {
        Log.d("StatService", "end " + fragment.getClass().getName());
    }
}
