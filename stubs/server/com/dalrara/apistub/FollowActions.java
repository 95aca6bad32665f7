/*
 * The API stand-in's follows: 106 (userid follows followed_id) and 107 (userid stops following
 * followed_id). Both answer code "1" on success and a msg the callers show either way.
 */
package com.dalrara.apistub;

class FollowActions {

    static void register(ApiServer api) {
        Store store = api.store;
        api.on(106, call -> {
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
