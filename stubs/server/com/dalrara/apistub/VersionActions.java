/*
 * The API stand-in's service state and app versions: 998 (is the service open), 1000 (the newest
 * version) and 997 (every version, newest first).
 */
package com.dalrara.apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class VersionActions {

    static void register(ApiServer api) {
        Store store = api.store;
        api.on(998, call -> {
            JsonObject o = new JsonObject();
            o.addProperty("code", store.serviceState);
            return o;
        });
        api.on(1000, call -> {
            JsonObject o = new JsonObject();
            if (store.versions.isEmpty()) {
                o.addProperty("retcode", "404");
                return o;
            }
            Store.Version v = store.versions.get(store.versions.size() - 1);
            JsonObject data = new JsonObject();
            data.addProperty("version", v.version);
            data.addProperty("content", v.content);
            data.addProperty("url", v.url);
            o.addProperty("retcode", "200");
            o.add("data", data);
            return o;
        });
        api.on(997, call -> {
            JsonArray list = new JsonArray();
            for (int i = store.versions.size() - 1; i >= 0; i--) {
                Store.Version v = store.versions.get(i);
                JsonObject item = new JsonObject();
                item.addProperty("title", v.version);
                item.addProperty("create_time", v.createTime);
                item.addProperty("content", v.content);
                list.add(item);
            }
            JsonObject o = new JsonObject();
            o.add("list", list);
            return o;
        });
    }
}
