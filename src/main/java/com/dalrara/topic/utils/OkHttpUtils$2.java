package com.dalrara.topic.utils;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.dalrara.topic.utils.callback.JsonCallback;
import com.dalrara.topic.utils.request.RequestCall;

import java.io.IOException;

/**
 * Routes an HTTP reply to the JsonCallback as either a parsed result or a failure.
 */
class OkHttpUtils$2 implements Callback {
    final OkHttpUtils this$0;
    final JsonCallback val$finalCallback;
    final RequestCall val$requestCall;

    OkHttpUtils$2(OkHttpUtils okHttpUtils, JsonCallback finalCallback, RequestCall requestCall) {
        this.this$0 = okHttpUtils;

        this.val$finalCallback = finalCallback;
        this.val$requestCall = requestCall;
    }

    public void onFailure(Request request, IOException e) {
        this.this$0.sendFailResultCallback(request, e, this.val$finalCallback);
    }

    public void onResponse(Response response) {
        // Any 4xx or 5xx status becomes a failure whose message is the response body text.
        if ((response.code() >= 400) && (response.code() <= 599)) {
            try {
                RuntimeException exception = new RuntimeException(response.body().string());
                this.this$0.sendFailResultCallback(this.val$requestCall.getRequest(), exception, this.val$finalCallback);
                return;
            } catch (IOException e) {
                this.this$0.sendFailResultCallback(this.val$requestCall.getRequest(), e, this.val$finalCallback);
                return;
            }
        }
        try {
            // Any parse exception, including runtime ones, is reported as a failure for the
            // response's request.
            Object result = this.val$finalCallback.parseNetworkResponse(response);
            OkHttpUtils.access$3000(this.this$0, result, this.val$finalCallback);
            return;
        } catch (Exception e) {
            this.this$0.sendFailResultCallback(response.request(), e, this.val$finalCallback);
        }
    }
}
