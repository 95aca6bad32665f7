/*
 * newRequest returns a new GetBuilder on every call, as OkHttpUtils.get does.
 */
package com.dalrara.topic.utils;

import com.dalrara.topic.utils.builder.GetBuilder;

/**
 * OkHttpUtils under the name some screens use.
 */
public class HttpUtils extends OkHttpUtils {

    public static GetBuilder newRequest() {
        return get();
    }
}
