package com.dalrara.topic.utils;

import android.content.Context;

final class ToastUtils$1 implements Runnable {
    final Context val$act;
    final int val$len;
    final int val$msg;

    ToastUtils$1(int msg, int len, Context act) {
        this.val$msg = msg;
        this.val$len = len;
        this.val$act = act;
    }

    public void run() {
        // The toast is shown from ToastUtils.handler, on whatever thread that handler runs.
        ToastUtils.handler.post(new ToastUtils$1$1(this));
    }
}
