/*
 * Stand-in for xUtils 2's HttpUtils (no registry serves xUtils 2): sends a form request (multipart
 * when it has files) with OkHttp on OkHttp's background threads and tells the callback on the
 * main thread.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

public class HttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public <T> HttpHandler<T> send(HttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, null, callBack);
    }

    /** The stand-in keeps no reply cache: every GET reaches the server. */
    public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
        return this;
    }

    /**
     * Does nothing here, while xUtils 2 sets how long GET replies stay in its cache by default.
     */
    public static void configDefaultHttpCacheExpiry(long expiry) {
    }

    /**
     * Sends the params as a form body to url (a GET sends no body). A reply with a 2xx status
     * reaches onSuccess with the body text as result; any other status or a network error reaches
     * onFailure; a cancelled request reaches neither.
     */
    public <T> HttpHandler<T> send(HttpMethod method, String url, RequestParams params, final RequestCallBack<T> callBack) {
        final HttpHandler<T> handler = new HttpHandler<T>();
        FormEncodingBuilder form = new FormEncodingBuilder();
        MultipartBuilder multipart = new MultipartBuilder().type(MultipartBuilder.FORM);
        boolean hasFiles = params != null && !params.getFiles().isEmpty();
        if (params != null) {
            for (String[] p : params.getBodyParams()) {
                form.add(p[0], p[1] == null ? "" : p[1]);
                multipart.addFormDataPart(p[0], p[1] == null ? "" : p[1]);
            }
            for (Object[] f : params.getFiles()) {
                File file = (File) f[1];
                multipart.addFormDataPart((String) f[0], file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
        }
        Request request = new Request.Builder().url(url)
                .method(method.name(), method == HttpMethod.GET ? null : hasFiles ? multipart.build() : form.build()).build();
        callBack.onStart();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException e) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!handler.isCancelled()) {
                            handler.setState(HttpHandler.State.FAILURE);
                            callBack.onFailure(new HttpException(e), e.getMessage());
                        }
                    }
                });
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(final Response response) throws IOException {
                final String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    onFailure(response.request(), e);
                    return;
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (handler.isCancelled()) {
                            return;
                        }
                        if (response.isSuccessful()) {
                            handler.setState(HttpHandler.State.SUCCESS);
                            callBack.onSuccess(new ResponseInfo<T>((T) body));
                        } else {
                            handler.setState(HttpHandler.State.FAILURE);
                            callBack.onFailure(new HttpException(response.code(), response.message()), body);
                        }
                    }
                });
            }
        });
        return handler;
    }
}
