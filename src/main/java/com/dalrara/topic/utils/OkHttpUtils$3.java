package com.dalrara.topic.utils;

import com.squareup.okhttp.Request;
import com.dalrara.topic.utils.callback.JsonCallback;

/**
 * Delivers a failure by calling onError and then onAfter, so onAfter runs after both failure and
 * success.
 */
class OkHttpUtils$3 implements Runnable {
    final OkHttpUtils this$0;
    final JsonCallback val$callback;
    final Exception val$exception;
    final Request val$request;

    OkHttpUtils$3(OkHttpUtils okHttpUtils, Exception exception, JsonCallback callback, Request request) {
        this.this$0 = okHttpUtils;

        this.val$exception = exception;
        this.val$callback = callback;
        this.val$request = request;
    }

    public void run() {
        this.val$exception.printStackTrace();
        this.val$callback.onError(this.val$request, this.val$exception);
        this.val$callback.onAfter();
    }
}
