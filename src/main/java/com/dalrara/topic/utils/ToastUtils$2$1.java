package com.dalrara.topic.utils;

import android.widget.Toast;

class ToastUtils$2$1 implements Runnable {
    final ToastUtils$2 this$0;

    ToastUtils$2$1(ToastUtils$2 outer) {
        this.this$0 = outer;
    }

    public void run() {
        synchronized (ToastUtils.lock) {
            // Unlike the resource-id variant, there is no cancel here, so a toast already on
            // screen changes its text in place.
            if (ToastUtils.toast != null) {
                ToastUtils.toast.setText(this.this$0.val$msg);
                ToastUtils.toast.setDuration(this.this$0.val$len);
            } else {
                ToastUtils.toast = Toast.makeText(this.this$0.val$act, this.this$0.val$msg, this.this$0.val$len);
            }
            ToastUtils.toast.show();
        }
    }
}
