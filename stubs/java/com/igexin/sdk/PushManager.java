/*
 * Stand-in for the Getui push SDK (not served by any registry; a push service is not rebuilt):
 * it records that push was started and the alias the app binds, and delivers nothing by itself.
 */
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private String alias;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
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
}
