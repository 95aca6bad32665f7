/*
 * Shows messages as toasts through one shared Toast object, from any thread. Each show builds a
 * ResIdToast or TextToast and calls its run directly, and run only posts an inner Show to handler,
 * so the caller returns at once. The Toast itself is created and changed only inside Show.run.
 * Both Show classes share lock and toast: the first to run creates the toast, and every later one
 * reuses it with new text and duration before calling show.
 */
package com.dalrara.topic.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dalrara.topic.aplication.TomoApp;

/**
 * One shared toast, shown on the main thread from any thread: ResIdToast by resource id,
 * TextToast by text.
 */
public class ToastUtils {
    /**
     * Taken by both Show classes around every read and replacement of toast.
     */
    static final Object lock = new Object();
    /**
     * Made on the main looper when the class loads, so posted Show runnables run on the main
     * thread whichever thread called show.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first Show runs; never replaced after that.
     */
    static Toast toast;

    public static void show(String msg) {
        // Uses TomoApp.getContext() as the context and the short duration.
        show(TomoApp.getContext(), msg, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String msg, int duration) {
        new TextToast(msg, duration, context).run();
    }

    public static void show(Context context, int resId, int duration) {
        new ResIdToast(resId, duration, context).run();
    }

    private static final class ResIdToast implements Runnable {
        final Context context;
        final int duration;
        final int resId;

        ResIdToast(int resId, int duration, Context context) {
            this.resId = resId;
            this.duration = duration;
            this.context = context;
        }

        public void run() {
            // The toast is shown from ToastUtils.handler, on whatever thread that handler runs.
            ToastUtils.handler.post(new Show());
        }

        class Show implements Runnable {

            public void run() {
                // The lock keeps the check-and-create on the shared toast atomic. An existing toast is
                // cancelled and reused, so only one toast object exists.
                synchronized (ToastUtils.lock) {
                    if (ToastUtils.toast != null) {
                        ToastUtils.toast.cancel();
                        ToastUtils.toast.setText(resId);
                        ToastUtils.toast.setDuration(duration);
                    } else {
                        // Only this branch uses context, so the toast keeps the context of
                        // whichever call came first, and the contexts of later calls go unused.
                        ToastUtils.toast = Toast.makeText(context, resId, duration);
                    }
                    ToastUtils.toast.show();
                }
            }
        }
    }

    private static final class TextToast implements Runnable {
        final Context context;
        final int duration;
        final String msg;

        TextToast(String msg, int duration, Context context) {
            this.msg = msg;
            this.duration = duration;
            this.context = context;
        }

        public void run() {
            // String-message variant; the toast is shown from ToastUtils.handler.
            ToastUtils.handler.post(new Show());
        }

        class Show implements Runnable {

            public void run() {
                synchronized (ToastUtils.lock) {
                    // Unlike the resource-id variant, there is no cancel here, so a toast already on
                    // screen changes its text in place.
                    if (ToastUtils.toast != null) {
                        ToastUtils.toast.setText(msg);
                        ToastUtils.toast.setDuration(duration);
                    } else {
                        ToastUtils.toast = Toast.makeText(context, msg, duration);
                    }
                    ToastUtils.toast.show();
                }
            }
        }
    }
}
