/*
 * The API stand-in's private messages: 123 (my conversations, one row per partner, newest first),
 * 124 (remove conversations from my list), 125 (one conversation's history: groups of messages by
 * minute, newest first, or only those after a time for polling) and 126 (send a message).
 */
package com.dalrara.apistub;

import com.google.gson.JsonElement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class MessageActions {

    static void register(ApiServer api) {
        Store store = api.store;
        api.on(123, call -> {
            String me = call.str("userid");
            // The newest message of each partner, partners by their newest message.
            Map<String, Store.Message> latest = new LinkedHashMap<>();
            int unread = 0;
            for (int i = store.messages.size() - 1; i >= 0; i--) {
                Store.Message m = store.messages.get(i);
                if (m.from.equals(me) || m.to.equals(me)) {
                    latest.putIfAbsent(m.from.equals(me) ? m.to : m.from, m);
                }
                if (m.to.equals(me) && !m.read && !m.hiddenForTo) {
                    unread++;
                }
            }
            List<String> partners = new ArrayList<>(latest.keySet());
            int page = call.num("page", 1), num = call.num("num", 10);
            List<JsonElement> list = new ArrayList<>();
            for (String partner : Json.page(partners, page, num)) {
                Store.User u = store.user(partner);
                boolean shown = false, read = true;
                for (Store.Message m : between(store, me, partner)) {
                    shown |= !hiddenFor(m, me);
                    read &= !m.to.equals(me) || m.read;
                }
                list.add(Json.obj("user_id", partner, "real_name", u == null ? "" : u.nick,
                        "headimg", u == null ? "" : Store.url(u.headimg), "is_show", shown ? "0" : "1",
                        "read", read ? "1" : "0", "create_time", minute(latest.get(partner).created)));
            }
            return Json.obj("number", unread, "has_more", Json.more(partners, page, num), "list", Json.array(list));
        });
        api.on(124, call -> {
            String me = call.str("userid");
            List<String> partners = Arrays.asList(call.str("userid_send").split(","));
            for (Store.Message m : store.messages) {
                if (m.to.equals(me) && partners.contains(m.from)) {
                    m.hiddenForTo = true;
                } else if (m.from.equals(me) && partners.contains(m.to)) {
                    m.hiddenForFrom = true;
                }
            }
            return Json.obj("code", "1", "msg", "删除成功");
        });
        api.on(125, call -> {
            String me = call.str("userid_recieve"), partner = call.str("userid_send");
            long after = -1;
            if (!call.str("time").isEmpty()) {
                after = Math.round(Double.parseDouble(call.str("time")) * 1000);
            }
            // Groups of the messages I see, newest first, each group newest first.
            Map<String, List<JsonElement>> groups = new LinkedHashMap<>();
            List<Store.Message> all = between(store, me, partner);
            for (int i = all.size() - 1; i >= 0; i--) {
                Store.Message m = all.get(i);
                if (hiddenFor(m, me) || m.created <= after) {
                    continue;
                }
                if (m.to.equals(me)) {
                    m.read = true;
                }
                Store.User sender = store.user(m.from);
                groups.computeIfAbsent(minute(m.created), k -> new ArrayList<>()).add(Json.obj(
                        "userid_send", m.from, "userid_recieve", m.to, "content", m.content,
                        "img", sender == null ? "" : Store.url(sender.headimg), "create_time", minute(m.created),
                        "time", String.format(Locale.ROOT, "%.3f", m.created / 1000.0)));
            }
            List<String> times = new ArrayList<>(groups.keySet());
            int page = call.num("page", 1), num = call.num("num", 5);
            List<JsonElement> list = new ArrayList<>();
            for (String time : Json.page(times, page, num)) {
                list.add(Json.obj("time", time, "msg", Json.array(groups.get(time))));
            }
            return Json.obj("has_more", Json.more(times, page, num), "list", Json.array(list));
        });
        api.on(126, call -> {
            Store.User from = store.user(call.str("userid")), to = store.user(call.str("user_sendee"));
            if (from == null || to == null) {
                return Json.obj("code", "0", "msg", "用户不存在");
            }
            if (call.str("content").trim().isEmpty()) {
                return Json.obj("code", "0", "msg", "消息不能为空");
            }
            Store.Message m = new Store.Message();
            m.id = store.nextId();
            m.from = from.id;
            m.to = to.id;
            m.content = call.str("content");
            m.created = store.now();
            store.messages.add(m);
            return Json.obj("code", "1", "msg", "发送成功");
        });
    }

    /** The messages between two users, oldest first. */
    private static List<Store.Message> between(Store store, String a, String b) {
        List<Store.Message> list = new ArrayList<>();
        for (Store.Message m : store.messages) {
            if (m.from.equals(a) && m.to.equals(b) || m.from.equals(b) && m.to.equals(a)) {
                list.add(m);
            }
        }
        return list;
    }

    private static boolean hiddenFor(Store.Message m, String user) {
        return m.to.equals(user) ? m.hiddenForTo : m.hiddenForFrom;
    }

    private static String minute(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }
}
