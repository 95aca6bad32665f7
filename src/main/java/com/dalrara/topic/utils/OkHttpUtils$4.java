package com.dalrara.topic.utils;

import com.dalrara.topic.utils.callback.JsonCallback;

/**
 * Delivers a parsed result by calling onResponse first and then onAfter.
 */
class OkHttpUtils$4 implements Runnable {
    final OkHttpUtils this$0;
    final JsonCallback val$callback;
    final Object val$object;

    OkHttpUtils$4(OkHttpUtils okHttpUtils, JsonCallback callback, Object object) {
        this.this$0 = okHttpUtils;

        this.val$callback = callback;
        this.val$object = object;
    }

    public void run() {
        this.val$callback.onResponse(this.val$object);
        this.val$callback.onAfter();
    }
}
