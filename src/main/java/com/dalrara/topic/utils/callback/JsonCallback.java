/*
 * Turns a reply into the callback's result type. parseNetworkResponse reads the body once as text
 * and chooses how to read it by resultType. resultType climbs from the runtime class up to
 * JsonCallback, recording each superclass's type arguments, so a T passed through aliases such as
 * BaseCallback<T> resolves to the type the concrete subclass gave.
 */
package com.dalrara.topic.utils.callback;

import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * Hears one request's outcome on the main thread: onResponse with the parsed reply or onError,
 * then onAfter. Unless a subclass parses the reply itself, the body is read as the type argument
 * T: the text for String, a JSONObject, or else Gson's reading of the JSON.
 */
public abstract class JsonCallback<T> {

    /** Called on the sending thread just before the request goes out. */
    public void onBefore(Request request) {
    }

    public abstract void onError(Request request, Exception e);

    public abstract void onResponse(T response);

    public void onAfter() {
    }

    public void inProgress(float progress) {
    }

    @SuppressWarnings("unchecked")
    public T parseNetworkResponse(Response response) throws Exception {
        // string() consumes the body, so it can be read only once per response.
        String body = response.body().string();
        Type type = resultType();
        if (type == String.class) {
            return (T) body;
        }
        if (type == JSONObject.class) {
            return (T) new JSONObject(body);
        }
        // JSON that does not fit the type makes Gson throw, and the exception leaves this method.
        return new Gson().fromJson(body, type);
    }

    /**
     * T as the subclass chain binds it, e.g. CommentBean for a CommentCallback.
     */
    private Type resultType() {
        Map<TypeVariable<?>, Type> bound = new HashMap<>();
        Class<?> c = getClass();
        while (true) {
            Type sup = c.getGenericSuperclass();
            Class<?> raw = c.getSuperclass();
            if (sup instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) sup).getActualTypeArguments();
                TypeVariable<?>[] vars = raw.getTypeParameters();
                for (int i = 0; i < args.length; i++) {
                    // An argument that is itself a type variable bound lower down is replaced by
                    // that binding: for class X extends BaseCallback<Foo>, BaseCallback's T maps
                    // to Foo, then JsonCallback's T maps through it to Foo.
                    bound.put(vars[i], bound.containsKey(args[i]) ? bound.get(args[i]) : args[i]);
                }
            }
            if (raw == JsonCallback.class) {
                Type t = bound.get(JsonCallback.class.getTypeParameters()[0]);
                // A raw subclass binds nothing and gets String.
                return t == null ? String.class : t;
            }
            c = raw;
        }
    }
}
