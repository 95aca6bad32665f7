package com.dalrara.topic.utils;

import android.content.Context;

final class ToastUtils$2 implements Runnable {
    final Context val$act;
    final int val$len;
    final String val$msg;

    ToastUtils$2(String msg, int len, Context act) {
        this.val$msg = msg;
        this.val$len = len;
        this.val$act = act;
    }

    public void run() {
        // String-message variant; the toast is shown from ToastUtils.handler.
        ToastUtils.handler.post(new ToastUtils$2$1(this));
    }
}
