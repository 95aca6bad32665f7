/*
 * Builds a GET RequestCall by appending params to url in insertion order, and carries tag onto the
 * OkHttp Request.
 */
package com.dalrara.topic.utils.builder;

import com.dalrara.topic.utils.request.RequestCall;
import com.squareup.okhttp.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A GET request: the parameters are appended to the URL's query.
 */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    @Override
    public RequestCall build() {
        StringBuilder sb = new StringBuilder(url);
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Uses '?' only when the URL so far has none: url a?x=1 with p=v gives a?x=1&p=v.
            sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(e.getKey()).append('=');
            try {
                sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                // UTF-8 is always supported, so this is not expected.
                throw new IllegalStateException(ex);
            }
        }
        return new RequestCall(new Request.Builder().url(sb.toString()).tag(tag).build());
    }
}
