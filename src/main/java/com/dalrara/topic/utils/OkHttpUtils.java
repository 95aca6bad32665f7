package com.dalrara.topic.utils;

import android.os.Handler;
import android.os.Looper;

import com.dalrara.topic.utils.builder.GetBuilder;
import com.dalrara.topic.utils.builder.PostFormBuilder;
import com.dalrara.topic.utils.callback.JsonCallback;
import com.dalrara.topic.utils.request.RequestCall;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.concurrent.TimeUnit;

/**
 * Sends requests over one OkHttp client and delivers each reply to its callback on the main thread:
 * OkHttpUtils$2 sorts the reply, $3 delivers a failure and $4 a parsed result.
 */
public class OkHttpUtils {

    private static OkHttpUtils instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler delivery = new Handler(Looper.getMainLooper());

    protected OkHttpUtils() {
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
    }

    public static synchronized OkHttpUtils getManager() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    /**
     * Drops every request sent with this tag; their callbacks hear nothing more.
     */
    public static void cancel(Object tag) {
        getManager().client.cancel(tag);
    }

    public OkHttpClient getClient() {
        return client;
    }

    public void execute(RequestCall requestCall, JsonCallback callback) {
        callback.onBefore(requestCall.getRequest());
        requestCall.getCall().enqueue(new OkHttpUtils$2(this, callback, requestCall));
    }

    public void runOnMain(Runnable runnable) {
        delivery.post(runnable);
    }

    void sendFailResultCallback(Request request, Exception e, JsonCallback callback) {
        delivery.post(new OkHttpUtils$3(this, e, callback, request));
    }

    /**
     * Delivers a parsed result; named as OkHttpUtils$2 calls it.
     */
    static void access$3000(OkHttpUtils okHttpUtils, Object result, JsonCallback callback) {
        okHttpUtils.delivery.post(new OkHttpUtils$4(okHttpUtils, callback, result));
    }
}
