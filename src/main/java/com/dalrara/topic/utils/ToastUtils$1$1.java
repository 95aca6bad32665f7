package com.dalrara.topic.utils;

import android.widget.Toast;

class ToastUtils$1$1 implements Runnable {
    final ToastUtils$1 this$0;

    ToastUtils$1$1(ToastUtils$1 outer) {
        this.this$0 = outer;
    }

    public void run() {
        // The lock keeps the check-and-create on the shared toast atomic. An existing toast is
        // cancelled and reused, so only one toast object exists.
        synchronized (ToastUtils.lock) {
            if (ToastUtils.toast != null) {
                ToastUtils.toast.cancel();
                ToastUtils.toast.setText(this.this$0.val$msg);
                ToastUtils.toast.setDuration(this.this$0.val$len);
            } else {
                ToastUtils.toast = Toast.makeText(this.this$0.val$act, this.this$0.val$msg, this.this$0.val$len);
            }
            ToastUtils.toast.show();
        }
    }
}
