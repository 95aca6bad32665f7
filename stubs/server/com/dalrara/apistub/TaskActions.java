/*
 * The API stand-in's tasks: 200 (task types), 299 (the task tab: type 0 recommended, 1 newest,
 * 2 the banner and company strip), 303 (an award the user has not yet been told of), 205 (publish),
 * 208 (search), 211 (hot keywords), 212 (a task's page with its photos), 213 (the owner sets the
 * cover), 214 (a task's participants, i.e. its albums, by time, likes, or dislikes then views), 210
 * (report a task or an album) and 999 (rule texts). 299's lists carry the types to filter by; a
 * task published with a password (205 "pwd") keeps it.
 */
package com.dalrara.apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class TaskActions {

    static void register(ApiServer api) {
        Store store = api.store;
        api.on(200, call -> {
            List<JsonElement> list = new ArrayList<>();
            for (Store.TaskType t : store.types) {
                list.add(Json.obj("id", t.id, "img", t.img, "name", t.name));
            }
            return Json.array(list);
        });
        api.on(299, call -> {
            if (call.num("type", 0) == 2) {
                return header(store);
            }
            List<Store.Task> all = new ArrayList<>();
            String typeId = call.str("toptype");
            for (Store.Task t : store.tasks.values()) {
                if (!"1".equals(t.statePrivate) && (typeId.isEmpty() || typeId.equals(t.typeId))) {
                    all.add(t);
                }
            }
            Comparator<Store.Task> newest = Comparator.comparingLong(t -> -t.created);
            if (call.num("type", 0) == 0) {
                Map<String, Integer> albums = new HashMap<>();
                for (Store.Task t : all) {
                    albums.put(t.id, store.albumsOfTask(t.id).size());
                }
                all.sort(Comparator.<Store.Task>comparingInt(t -> -albums.get(t.id)).thenComparing(newest));
            } else {
                all.sort(newest);
            }
            int page = call.num("page", 1), num = call.num("num", 10);
            List<JsonElement> list = new ArrayList<>();
            for (Store.Task t : Json.page(all, page, num)) {
                list.add(call.num("type", 0) == 0 ? row(store, t) : headRow(store, t));
            }
            return Json.obj("has_more", Json.more(all, page, num), "list", Json.array(list), "type", types(store));
        });
        api.on(303, call -> {
            for (Store.Prize p : store.prizes) {
                if (!p.told && p.userId.equals(call.str("userid"))) {
                    p.told = true;
                    return Json.obj("code", "1", "list", Json.obj("id", p.taskId, "title", p.title, "money", p.money));
                }
            }
            return Json.obj("code", "0", "msg", "没有新的奖励");
        });
        api.on(205, call -> publish(store, call));
        api.on(208, call -> {
            String key = call.str("content").trim();
            List<Store.Task> found = new ArrayList<>();
            for (Store.Task t : store.tasks.values()) {
                if (!key.isEmpty() && !"1".equals(t.statePrivate)
                        && (t.title.toLowerCase().contains(key.toLowerCase()) || t.desc.toLowerCase().contains(key.toLowerCase()))) {
                    found.add(t);
                }
            }
            found.sort(Comparator.comparingLong(t -> -t.created));
            int page = call.num("page", 1), num = call.num("num", 10);
            if (page <= 1 && !found.isEmpty()) {
                store.searches.add(key);
            }
            List<JsonElement> list = new ArrayList<>();
            for (Store.Task t : Json.page(found, page, num)) {
                list.add(headRow(store, t));
            }
            return Json.obj("hasmore", Json.more(found, page, num), "list", Json.array(list));
        });
        api.on(211, call -> {
            List<JsonElement> list = new ArrayList<>();
            for (String key : hotKeys(store)) {
                list.add(Json.obj("key", key));
            }
            return Json.obj("list", Json.array(list));
        });
        api.on(212, call -> taskPage(store, call));
        api.on(213, call -> {
            Store.Task t = store.tasks.get(call.str("tid"));
            if (t == null) {
                return Json.obj("code", "0", "msg", "任务不存在");
            }
            if (!t.ownerId.equals(call.str("userid"))) {
                return Json.obj("code", "0", "msg", "只有任务的发布者可以设置封面");
            }
            byte[] img = call.files.get("img");
            if (img == null || img.length == 0) {
                return Json.obj("code", "0", "msg", "没有收到图片");
            }
            t.faceimg = store.saveImage("cover", img);
            return Json.obj("code", "200", "msg", "封面已设置", "faceimg", Store.url(t.faceimg));
        });
        api.on(214, call -> {
            List<Store.Album> albums = store.albumsOfTask(call.str("tid"));
            Comparator<Store.Album> newest = Comparator.comparingLong(a -> -a.created);
            int type = call.num("type", 1);
            if (type == 2) {
                albums.sort(Comparator.<Store.Album>comparingInt(a -> -a.likes.size()).thenComparing(newest));
            } else if (type == 3) {
                albums.sort(Comparator.<Store.Album>comparingInt(a -> -a.nolikes.size())
                        .thenComparing(Comparator.comparingInt(a -> -a.views)).thenComparing(newest));
            } else {
                albums.sort(newest);
            }
            int page = call.num("page", 1), num = call.num("num", 20);
            List<JsonElement> results = new ArrayList<>();
            for (Store.Album a : Json.page(albums, page, num)) {
                JsonObject row = AlbumRows.row(store, a, call.str("userid"));
                row.addProperty("nolike", String.valueOf(a.nolikes.size()));
                results.add(row);
            }
            return Json.obj("has_more", Json.more(albums, page, num), "results", Json.array(results));
        });
        api.on(210, call -> {
            if (store.user(call.str("userid")) == null) {
                return Json.obj("code", "0", "msg", "请先登录");
            }
            Store.Report r = new Store.Report();
            r.userId = call.str("userid");
            r.taskId = call.str("topic_id");
            r.albumId = call.str("album_id");
            if (store.tasks.get(r.taskId) == null && store.albums.get(r.albumId) == null) {
                return Json.obj("code", "0", "msg", "举报的内容不存在");
            }
            r.type = call.str("type");
            r.content = call.str("content");
            r.created = store.now();
            store.reports.add(r);
            return Json.obj("code", "1", "msg", "举报成功，我们会尽快处理");
        });
        api.on(999, call -> {
            Store.Rule rule = store.rules.get(call.str("type"));
            if (rule == null) {
                return Json.obj("code", "0", "msg", "没有这项规则");
            }
            return Json.obj("code", "1", "title", rule.title, "msg", rule.msg);
        });
    }

    /**
     * 205: a new task from the form. An award is taken from the owner's balance (a record is kept);
     * a balance too small answers code "2", which the app shows as the top-up offer.
     */
    private static JsonObject publish(Store store, ApiServer.Call call) {
        Store.User owner = store.user(call.str("userid"));
        if (owner == null) {
            return Json.obj("code", "0", "msg", "请先登录");
        }
        String title = call.str("title").trim();
        int award = call.str("award").trim().isEmpty() ? 0 : call.num("award", -1);
        int persons = call.str("person_num").trim().isEmpty() ? 0 : call.num("person_num", -1);
        if (title.isEmpty() || award < 0 || persons < 0 || (award > 0 && (persons < 1 || persons > award))) {
            return Json.obj("code", "0", "msg", "任务信息有误");
        }
        if (award > owner.money) {
            return Json.obj("code", "2", "msg", "余额不足");
        }
        Store.Task t = new Store.Task();
        t.id = store.nextId();
        t.ownerId = owner.id;
        t.title = title;
        t.desc = call.str("desc");
        t.typeId = call.str("is_type");
        t.isType = call.str("is_type");
        t.award = String.valueOf(award);
        t.personNum = String.valueOf(persons);
        t.awardType = "2".equals(call.str("award_type")) ? "2" : "1";
        t.statePrivate = "y".equals(call.str("state_private")) ? "1" : "0";
        t.timeEnd = dayOf(call.str("time_end"));
        t.pwd = call.str("pwd").trim();
        t.created = store.now();
        store.tasks.put(t.id, t);
        if (award > 0) {
            store.addRecord(owner, "发布任务", -award);
        }
        return Json.obj("code", "1", "msg", t.id);
    }

    /** 212: the task's header fields, its participants' heads and a page of its photos. */
    private static JsonObject taskPage(Store store, ApiServer.Call call) {
        Store.Task t = store.tasks.get(call.str("tid"));
        if (t == null) {
            return Json.obj("code", "0", "msg", "任务不存在");
        }
        int page = call.num("page", 1), num = call.num("num", 18);
        if (page <= 1) {
            t.views++;
        }
        List<Store.Album> albums = store.albumsOfTask(t.id);
        albums.sort(Comparator.comparingLong(a -> -a.created));
        List<JsonElement> photos = new ArrayList<>();
        for (Store.Album a : Json.page(albums, page, num)) {
            photos.add(Json.obj("id", a.id, "album_id", a.id, "user_id", a.userId, "img_small", Store.url(a.img)));
        }
        Map<String, Boolean> joined = new LinkedHashMap<>();
        for (Store.Album a : albums) {
            joined.put(a.userId, Boolean.TRUE.equals(joined.get(a.userId)) || (!"0".equals(a.award) && !a.award.isEmpty()));
        }
        List<JsonElement> heads = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : joined.entrySet()) {
            Store.User u = store.user(e.getKey());
            if (heads.size() < 6) {
                heads.add(Json.obj("user_id", e.getKey(), "headimgurl", u == null ? "" : Store.url(u.headimg),
                        "award", e.getValue() ? "y" : "n"));
            }
        }
        Store.User owner = store.user(t.ownerId);
        String end = endText(t.timeEnd);
        return Json.obj("id", t.id, "title", t.title, "description", t.desc, "award", t.award,
                "award_type", t.awardType, "user_id", t.ownerId, "username", owner == null ? "" : owner.nick,
                "tduserimg", owner == null ? "" : Store.url(owner.headimg), "faceimg", Store.url(t.faceimg),
                "is_follow", store.follows(call.str("userid"), t.ownerId) ? "y" : "n",
                "lasttime", end, "photocount", String.valueOf(albums.size()),
                "btn_show", "已过期".equals(end) ? "n" : "y", "user_more", joined.size() > 6 ? "y" : "n",
                "has_more", Json.more(albums, page, num), "userphoto", Json.array(heads), "photoImg", Json.array(photos));
    }

    /** The task types as 299's filter lists them. */
    static JsonArray types(Store store) {
        List<JsonElement> list = new ArrayList<>();
        for (Store.TaskType t : store.types) {
            list.add(Json.obj("id", t.id, "img", t.img, "name", t.name));
        }
        return Json.array(list);
    }

    /** Hot keywords: past searches that found tasks (most often first), then the newest task titles. */
    private static List<String> hotKeys(Store store) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int i = store.searches.size() - 1; i >= 0; i--) {
            counts.merge(store.searches.get(i), 1, Integer::sum);
        }
        List<String> searched = new ArrayList<>(counts.keySet());
        searched.sort(Comparator.comparingInt(k -> -counts.get(k)));
        Set<String> keys = new LinkedHashSet<>(searched);
        List<Store.Task> tasks = new ArrayList<>(store.tasks.values());
        Collections.reverse(tasks);
        for (Store.Task t : tasks) {
            if (!"1".equals(t.statePrivate)) {
                keys.add(t.title);
            }
        }
        List<String> hot = new ArrayList<>(keys);
        return hot.subList(0, Math.min(10, hot.size()));
    }

    /** The form's "2030-3-5" as "2030-03-05" ("" when no end date was given or it is unreadable). */
    static String dayOf(String date) {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d");
        in.setLenient(false);
        try {
            return new SimpleDateFormat("yyyy-MM-dd").format(in.parse(date.trim()));
        } catch (ParseException e) {
            return "";
        }
    }

    /** A task as the lists show it: cover, author, end, award, number of albums. */
    static JsonObject row(Store store, Store.Task t) {
        Store.User owner = store.user(t.ownerId);
        String albums = String.valueOf(store.albumsOfTask(t.id).size());
        return Json.obj("id", t.id, "title", t.title, "description", t.desc, "award", t.award,
                "award_type", t.awardType, "is_type", t.isType, "time_end", endText(t.timeEnd),
                "name", owner == null ? "" : owner.nick, "faceimg", owner == null ? "" : Store.url(owner.headimg),
                "faceimg_small", Store.url(t.faceimg), "user_id", t.ownerId,
                "album_num", albums, "num", albums);
    }

    /** A task as the newest list and search show it: the small image is the author's head. */
    static JsonObject headRow(Store store, Store.Task t) {
        JsonObject row = row(store, t);
        Store.User owner = store.user(t.ownerId);
        row.addProperty("faceimg_small", owner == null ? "" : Store.url(owner.headimg));
        return row;
    }

    /** The end date as the lists print it, or 已过期 once it has passed. */
    static String endText(String timeEnd) {
        return !timeEnd.isEmpty() && timeEnd.compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0
                ? "已过期" : timeEnd;
    }

    /**
     * The banner (the newest MVs: each shows its first photo and opens its page, MV.open) and the
     * company strip (awarded tasks).
     */
    private static JsonObject header(Store store) {
        List<JsonElement> slides = new ArrayList<>(), company = new ArrayList<>();
        for (int i = store.mvs.size() - 1; i >= 0 && slides.size() < 5; i--) {
            Store.Mv mv = store.mvs.get(i);
            slides.add(Json.obj("name", Store.url(store.albums.get(mv.albumIds.get(0)).img), "title", mv.url));
        }
        List<Store.Task> tasks = new ArrayList<>(store.tasks.values());
        tasks.sort(Comparator.comparingLong(t -> -t.created));
        for (Store.Task t : tasks) {
            if ("1".equals(t.statePrivate)) {
                continue;
            }
            if (!"0".equals(t.award) && !t.award.isEmpty()) {
                company.add(Json.obj("id", t.id, "title", t.title, "faceimg", Store.url(t.faceimg), "faceimg_small", Store.url(t.faceimg)));
            }
        }
        return Json.obj("code", "1", "slide", Json.array(slides), "company", Json.array(company));
    }
}
