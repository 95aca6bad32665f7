package com.dalrara.topic.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dalrara.topic.aplication.TomoApp;

/**
 * One shared toast, shown on the main thread from any thread: ToastUtils$1 by resource id,
 * ToastUtils$2 by text.
 */
public class ToastUtils {
    static final Object lock = new Object();
    static final Handler handler = new Handler(Looper.getMainLooper());
    static Toast toast;

    public static void show(String msg) {
        show(TomoApp.getContext(), msg, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String msg, int duration) {
        new ToastUtils$2(msg, duration, context).run();
    }

    public static void show(Context context, int resId, int duration) {
        new ToastUtils$1(resId, duration, context).run();
    }
}
