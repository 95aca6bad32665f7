/*
 * The API stand-in's follows: 106 (userid follows followed_id) and 107 (userid stops following
 * followed_id). Both answer code "1" on success and a msg the callers show either way. 106 sent
 * without followed_id (the older circle screen) answers the newest photos with their authors.
 */
package com.dalrara.apistub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class FollowActions {

    static void register(ApiServer api) {
        Store store = api.store;
        api.on(106, call -> {
            if (!call.params.containsKey("followed_id")) {
                List<Store.Album> all = new ArrayList<>(store.albums.values());
                all.sort(Comparator.comparingLong(a -> -a.created));
                List<JsonElement> feed = new ArrayList<>();
                for (Store.Album a : Json.page(all, 1, 10)) {
                    JsonObject row = AlbumRows.row(store, a, null);
                    feed.add(Json.obj("userinfo", Json.obj("headimg", row.get("headimgurl")),
                            "albuminfo", Json.obj("create_time", row.get("create_time"), "img", row.get("simg"),
                                    "title", row.get("topic_name"), "award_money", row.get("award"),
                                    "like_num", row.get("like_num"), "comment_num", row.get("comment_count"))));
                }
                return Json.array(feed);
            }
            String me = call.str("userid"), other = call.str("followed_id");
            String refused = refusal(store, me, other);
            if (refused != null) {
                return Json.obj("code", "0", "msg", refused);
            }
            if (!store.follows.add(me + ">" + other)) {
                return Json.obj("code", "0", "msg", "您已经关注过TA了");
            }
            return Json.obj("code", "1", "msg", "关注成功");
        });
        api.on(107, call -> {
            String me = call.str("userid"), other = call.str("followed_id");
            String refused = refusal(store, me, other);
            if (refused != null) {
                return Json.obj("code", "0", "msg", refused);
            }
            if (!store.follows.remove(me + ">" + other)) {
                return Json.obj("code", "0", "msg", "您还没有关注TA");
            }
            return Json.obj("code", "1", "msg", "已取消关注");
        });
    }

    /** Why the pair cannot follow or unfollow, or null when it can. */
    private static String refusal(Store store, String me, String other) {
        if (store.user(me) == null) {
            return "请先登录";
        }
        if (store.user(other) == null) {
            return "用户不存在";
        }
        if (me.equals(other)) {
            return "不能关注自己";
        }
        return null;
    }
}
