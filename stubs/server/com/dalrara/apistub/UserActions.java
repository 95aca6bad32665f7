/*
 * The API stand-in's profiles: 113 (my profile and my photos, tasks by type).
 */
package com.dalrara.apistub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class UserActions {

    static void register(ApiServer api) {
        Store store = api.store;
        api.on(113, call -> {
            Store.User me = store.user(call.str("userid"));
            if (me == null) {
                return Json.obj("code", "0", "msg", "用户不存在");
            }
            List<Store.Album> mine = new ArrayList<>();
            for (Store.Album a : store.albums.values()) {
                if (a.userId.equals(me.id)) {
                    mine.add(a);
                }
            }
            mine.sort(Comparator.comparingLong(a -> -a.created));
            int page = call.num("page", 1), num = call.num("num", 10);
            List<JsonElement> list = new ArrayList<>();
            for (Store.Album a : Json.page(mine, page, num)) {
                list.add(AlbumRows.row(store, a, me.id));
            }
            return Json.obj("basic", basic(store, me, null), "has_more", Json.more(mine, page, num),
                    "list", Json.array(list));
        });
    }

    /** A user's profile as another user (viewer, or nobody) sees it. */
    static JsonObject basic(Store store, Store.User u, String viewer) {
        int unread = 0;
        for (Store.Message m : store.messages) {
            if (m.to.equals(u.id) && !m.read) {
                unread++;
            }
        }
        return Json.obj("user_id", u.id, "real_name", u.nick, "sex", u.sex, "headimgurl", Store.url(u.headimg),
                "background", Store.url(u.background), "intro", u.intro, "province", u.province, "city", u.city,
                "fans", String.valueOf(store.fansOf(u.id)), "follow", String.valueOf(store.followsOf(u.id)),
                "is_follow", viewer != null && store.follows(viewer, u.id) ? "y" : "n",
                "money", String.format("%.2f", u.money), "private", String.valueOf(unread));
    }
}
