/*
 * Wraps one built Request. getCall makes its Call from the manager's client on first use and
 * returns that same Call afterwards. execute and enqueue both pass this object and the callback to
 * OkHttpUtils' manager.
 */
package com.dalrara.topic.utils.request;

import com.dalrara.topic.utils.OkHttpUtils;
import com.dalrara.topic.utils.callback.JsonCallback;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;

/**
 * One built request; execute sends it and hands the reply to the callback.
 */
public class RequestCall {
    private final Request request;
    private Call call;

    public RequestCall(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }

    public Call getCall() {
        if (call == null) {
            call = OkHttpUtils.getManager().getClient().newCall(request);
        }
        return call;
    }

    public void execute(JsonCallback callback) {
        OkHttpUtils.getManager().execute(this, callback);
    }

    public void enqueue(JsonCallback callback) {
        execute(callback);
    }
}
