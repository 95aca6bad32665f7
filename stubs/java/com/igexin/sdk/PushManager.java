/*
 * Stand-in for the Getui push SDK (not served by any registry; a push service is not rebuilt):
 * it records that push was started and the alias the app binds, and delivers a pass-through
 * message only when told to (sendPayload), as Getui delivers one: a broadcast of ACTION to the
 * app's receiver with the extras "action" (10001) and "payload" (the bytes).
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushManager {
    /** The broadcast action of this app's pushes (Getui's "com.igexin.sdk.action." + the app's push id). */
    public static final String ACTION = "com.igexin.sdk.action.tomo";
    /** The "action" extra of a pass-through message. */
    public static final int GET_MSG_DATA = 10001;
    private static final PushManager INSTANCE = new PushManager();
    private String alias;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        // Only logs. Getui's initialize starts its push service and connects here, so in this stub
        // no push ever arrives except through sendPayload.
        Log.d("PushManager", "initialized");
    }

    public boolean bindAlias(Context context, String alias) {
        this.alias = alias;
        Log.d("PushManager", "alias " + alias);
        return true;
    }

    public String getAlias() {
        return alias;
    }

    /** Delivers a pass-through message to the app's push receiver. */
    public void sendPayload(Context context, byte[] payload) {
        context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName())
                .putExtra("action", GET_MSG_DATA).putExtra("payload", payload));
    }
}
