/*
 * Stand-in for the Yuntongxun IM SDK's device (not served by any registry; an IM service is not
 * rebuilt): initialising succeeds at once on this device, and a login records the user's id.
 */
package com.yuntongxun.ecsdk;

import android.content.Context;

public class ECDevice {
    private static boolean initialized;
    private static String loginUser;

    public interface InitListener {
        void onInitialized();

        void onError(Exception exception);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initial(Context context, InitListener listener) {
        initialized = true;
        listener.onInitialized();
    }

    public static void login(ECInitParams params) {
        loginUser = params.getUserid();
    }

    public static String getLoginUser() {
        return loginUser;
    }
}
