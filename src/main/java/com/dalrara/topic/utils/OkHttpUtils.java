/*
 * One lazily created shared instance holds the OkHttp client, with a 10 s connect and 30 s read
 * timeout, and a Handler on the main looper. execute calls the callback's onBefore on the calling
 * thread and then enqueues the call. ReplyRouter runs on OkHttp's worker thread and parses the
 * reply there. It then posts a FailureDelivery or ResultDelivery, so onError, onResponse and
 * onAfter always run on the main thread.
 */
package com.dalrara.topic.utils;

import android.os.Handler;
import android.os.Looper;

import com.dalrara.topic.utils.builder.GetBuilder;
import com.dalrara.topic.utils.builder.PostFormBuilder;
import com.dalrara.topic.utils.callback.JsonCallback;
import com.dalrara.topic.utils.request.RequestCall;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Sends requests over one OkHttp client and delivers each reply to its callback on the main thread:
 * ReplyRouter sorts the reply, FailureDelivery delivers a failure and ResultDelivery a parsed result.
 */
public class OkHttpUtils {

    /**
     * Created on the first getManager call; getManager is synchronized, so two threads can't
     * create two instances.
     */
    private static OkHttpUtils instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler delivery = new Handler(Looper.getMainLooper());

    /**
     * Protected so the alias classes can extend it; the timeouts set here apply to the client
     * every request uses.
     */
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

    /**
     * Each call gives a new builder, so requests never share builder state.
     */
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
        // Goes through getManager, so it creates the shared instance if none exists yet.
        getManager().client.cancel(tag);
    }

    public OkHttpClient getClient() {
        return client;
    }

    public void execute(RequestCall requestCall, JsonCallback callback) {
        // onBefore runs on the caller's thread before the call is queued, unlike the other
        // callbacks.
        callback.onBefore(requestCall.getRequest());
        // enqueue returns at once, and the reply arrives later on an OkHttp worker thread.
        requestCall.getCall().enqueue(new ReplyRouter(callback, requestCall));
    }

    public void runOnMain(Runnable runnable) {
        // The runnable runs on the main thread after whatever is already queued there.
        delivery.post(runnable);
    }

    void sendFailResultCallback(Request request, Exception e, JsonCallback callback) {
        delivery.post(new FailureDelivery(e, callback, request));
    }

    /**
     * Delivers a parsed result.
     */
    void sendSuccessResultCallback(Object result, JsonCallback callback) {
        delivery.post(new ResultDelivery(callback, result));
    }

    /**
     * Routes an HTTP reply to the JsonCallback as either a parsed result or a failure.
     */
    private class ReplyRouter implements Callback {
        final JsonCallback callback;
        final RequestCall requestCall;

        ReplyRouter(JsonCallback callback, RequestCall requestCall) {
            this.callback = callback;
            this.requestCall = requestCall;
        }

        public void onFailure(Request request, IOException e) {
            // Transport errors such as a timeout or a failed connection arrive here together with
            // the original request.
            sendFailResultCallback(request, e, this.callback);
        }

        public void onResponse(Response response) {
            // Any 4xx or 5xx status becomes a failure whose message is the response body text.
            if ((response.code() >= 400) && (response.code() <= 599)) {
                try {
                    // Reading the body consumes it. For example, a 500 reply with the body "busy"
                    // reaches onError as a RuntimeException whose message is "busy".
                    RuntimeException exception = new RuntimeException(response.body().string());
                    sendFailResultCallback(this.requestCall.getRequest(), exception, this.callback);
                    return;
                } catch (IOException e) {
                    // If the error body itself can't be read, that IOException is reported
                    // instead.
                    sendFailResultCallback(this.requestCall.getRequest(), e, this.callback);
                    return;
                }
            }
            // Every other status, including 2xx and 3xx, is handed to the callback's parser.
            try {
                // Any parse exception, including runtime ones, is reported as a failure for the
                // response's request.
                Object result = this.callback.parseNetworkResponse(response);
                sendSuccessResultCallback(result, this.callback);
                return;
            } catch (Exception e) {
                // Here the request comes from the response, whereas the error-status branch above
                // uses requestCall's request.
                sendFailResultCallback(response.request(), e, this.callback);
            }
        }
    }

    /**
     * Delivers a failure by calling onError and then onAfter, so onAfter runs after both failure and
     * success.
     */
    private class FailureDelivery implements Runnable {
        final JsonCallback callback;
        final Exception exception;
        final Request request;

        FailureDelivery(Exception exception, JsonCallback callback, Request request) {
            this.exception = exception;
            this.callback = callback;
            this.request = request;
        }

        public void run() {
            // Every delivered failure is also printed before onError is called.
            this.exception.printStackTrace();
            this.callback.onError(this.request, this.exception);
            this.callback.onAfter();
        }
    }

    /**
     * Delivers a parsed result by calling onResponse first and then onAfter.
     */
    private class ResultDelivery implements Runnable {
        final JsonCallback callback;
        final Object result;

        ResultDelivery(JsonCallback callback, Object result) {
            this.callback = callback;
            this.result = result;
        }

        public void run() {
            this.callback.onResponse(this.result);
            this.callback.onAfter();
        }
    }
}
