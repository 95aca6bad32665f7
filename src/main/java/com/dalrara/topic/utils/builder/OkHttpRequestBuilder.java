/*
 * Holds the state all request builders share. Every setter returns self(), typed as the subclass
 * T, so a chain keeps reaching subclass methods such as addFile.
 */
package com.dalrara.topic.utils.builder;

import com.dalrara.topic.utils.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What every request builder takes: the URL, a tag for cancelling, and named parameters.
 */
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {
    protected String url;
    protected Object tag;
    /**
     * Insertion order is kept; a repeated key replaces the value in its first place.
     */
    protected final Map<String, String> params = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T url(String url) {
        this.url = url;
        return self();
    }

    public T tag(Object tag) {
        this.tag = tag;
        return self();
    }

    public T addParams(String key, String value) {
        // Null becomes an empty string, so build never sees null values.
        params.put(key, value == null ? "" : value);
        return self();
    }

    public T param(String key, String value) {
        return addParams(key, value);
    }

    public abstract RequestCall build();
}
