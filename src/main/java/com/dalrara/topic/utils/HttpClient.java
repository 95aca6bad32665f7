/*
 * Static aliases over OkHttpUtils: getInstance returns a new GetBuilder on each call, postFile
 * returns a new PostFormBuilder, and cancelTag cancels by tag on the shared client.
 */
package com.dalrara.topic.utils;

import com.dalrara.topic.utils.builder.GetBuilder;
import com.dalrara.topic.utils.builder.PostFormBuilder;

/**
 * OkHttpUtils under the name most screens use, with the other names they call it by.
 */
public class HttpClient extends OkHttpUtils {

    public static GetBuilder getInstance() {
        return get();
    }

    public static PostFormBuilder postFile() {
        return post();
    }

    public static void cancelTag(Object tag) {
        cancel(tag);
    }
}
