/*
 * The API stand-in's small JSON helpers: objects from name/value pairs, and page slicing.
 */
package com.dalrara.apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

final class Json {
    private static final Gson GSON = new Gson();

    private Json() {
    }

    /** An object from name, value, name, value ...; values are strings, numbers, or JSON. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }

    /** Items of a 1-based page (page 0 counts as 1); num 0 or less means all. */
    static <T> List<T> page(List<T> all, int page, int num) {
        if (num <= 0) {
            return all;
        }
        int from = Math.max(0, (Math.max(page, 1) - 1) * num);
        return from >= all.size() ? all.subList(0, 0) : all.subList(from, Math.min(all.size(), from + num));
    }

    /** "y" when items lie beyond this page. */
    static String more(List<?> all, int page, int num) {
        return num > 0 && Math.max(page, 1) * num < all.size() ? "y" : "n";
    }
}
