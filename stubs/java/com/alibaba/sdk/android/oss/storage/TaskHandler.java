/*
 * Stand-in for the old Alibaba OSS Android SDK's TaskHandler (no registry serves that SDK): the
 * handle of one upload running in the background. After cancel() its callback hears nothing more.
 */
package com.alibaba.sdk.android.oss.storage;

import com.squareup.okhttp.Call;

public class TaskHandler {
    private volatile boolean cancelled;
    private volatile Call call;

    TaskHandler() {
    }

    void setCall(Call call) {
        this.call = call;
        if (cancelled) {
            call.cancel();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Stops the upload; its SaveCallback is not told. */
    public void cancel() {
        cancelled = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }
}
