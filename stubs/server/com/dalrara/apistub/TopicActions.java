/*
 * The API stand-in's topics, as the older screens call tasks: 202 (the topic tab: type 1
 * recommended, 2 hottest, 3 newest, each row with its first album pictures and its password's MD5),
 * 201 (a city's topics and the types, for a POST with a city; the types alone otherwise), 206 (a
 * topic, type 1, and a page of its albums, type 2; without a tid the newest topic), 207 (my picture
 * library: my one-picture albums), 501 (the MV templates) and the photo pages of 900 (with a page,
 * counted from 0).
 */
package com.dalrara.apistub;

import com.google.gson.JsonElement;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

class TopicActions {

    static void register(ApiServer api) {
        Store store = api.store;
        api.on(202, call -> {
            List<Store.Task> all = topics(store, call.str("topictypeid"));
            int type = call.num("type", 1);
            if (type == 1) {
                all.sort(Comparator.comparingInt(t -> -store.albumsOfTask(t.id).size()));
            } else if (type == 2) {
                all.sort(Comparator.comparingInt(t -> -t.views));
            }
            int page = call.num("page", 1), num = call.num("num", 10);
            List<JsonElement> list = new ArrayList<>();
            for (Store.Task t : Json.page(all, page, num)) {
                List<Store.Album> albums = newest(store.albumsOfTask(t.id));
                List<JsonElement> firsts = new ArrayList<>();
                for (Store.Album a : albums.subList(0, Math.min(3, albums.size()))) {
                    firsts.add(Json.obj("id", a.id, "faceimg", Store.url(a.img)));
                }
                list.add(Json.obj("id", t.id, "title", t.title, "award", t.award, "album_num", String.valueOf(albums.size()),
                        "visit_num", String.valueOf(t.views), "state_expire", "已过期".equals(TaskActions.endText(t.timeEnd)) ? "y" : "n",
                        "password", t.pwd.isEmpty() ? "" : md5(t.pwd), "albums", Json.array(firsts)));
            }
            return Json.obj("hasmore", Json.more(all, page, num), "list", Json.array(list));
        });
        api.on(201, call -> {
            if (!call.params.containsKey("city")) {
                List<JsonElement> types = new ArrayList<>();
                for (Store.TaskType t : store.types) {
                    types.add(Json.obj("id", t.id, "name", t.name));
                }
                return Json.array(types);
            }
            List<JsonElement> around = new ArrayList<>();
            for (Store.Task t : topics(store, "")) {
                Store.User owner = store.user(t.ownerId);
                if (owner != null && owner.city.equals(call.str("city"))) {
                    around.add(Json.obj("id", t.id, "faceimg", Store.url(t.faceimg)));
                }
            }
            return Json.obj("around", Json.array(around), "topType", TaskActions.types(store));
        });
        api.on(206, call -> {
            Store.Task t = store.tasks.get(call.str("tid"));
            if (!call.params.containsKey("tid") && !topics(store, "").isEmpty()) {
                t = topics(store, "").get(0);
            }
            if (t == null) {
                return Json.obj("code", "0", "msg", "任务不存在");
            }
            List<Store.Album> all = newest(store.albumsOfTask(t.id));
            if (call.num("type", 1) == 1) {
                t.views++;
                Store.User owner = store.user(t.ownerId);
                return Json.obj("basic", Json.obj("user_id", t.ownerId, "real_name", owner == null ? "" : owner.nick,
                                "title", t.title, "description", t.desc, "award", t.award, "award_type", t.awardType,
                                "visit_num", String.valueOf(t.views), "album_num", String.valueOf(all.size())),
                        "title", t.title, "description", t.desc, "img", Store.url(t.faceimg),
                        "expire", "已过期".equals(TaskActions.endText(t.timeEnd)) ? "y" : "n");
            }
            String viewer = call.str("userid");
            int page = call.num("page", 1), num = call.num("num", 10);
            List<JsonElement> list = new ArrayList<>();
            for (Store.Album a : Json.page(all, page, num)) {
                Store.User u = store.user(a.userId);
                String nick = u == null ? "" : u.nick, head = u == null ? "" : Store.url(u.headimg);
                String province = u == null ? "" : u.province, date = time(a.created);
                List<JsonElement> imgs = new ArrayList<>();
                for (String path : pictures(a)) {
                    imgs.add(Json.obj("id", a.id, "img_small", Store.url(path), "img_middle", Store.url(path), "img", Store.url(path)));
                }
                int comments = 0;
                for (Store.Comment c : store.comments.values()) {
                    comments += c.albumId.equals(a.id) ? 1 : 0;
                }
                list.add(Json.obj("id", a.id, "user_id", a.userId,
                        "user", Json.obj("real_name", nick, "headimgurl", head, "province", province),
                        "nick", nick, "headimg", head, "addr", province, "award", a.award, "create_time", date, "date", date,
                        "followed", store.follows(viewer, a.userId) ? "y" : "n", "description", a.desc, "desc", a.desc,
                        "comment_num", String.valueOf(comments), "like_num", String.valueOf(a.likes.size()),
                        "nolike_num", String.valueOf(a.nolikes.size()),
                        // "n": this viewer has done it already, so it cannot be done again.
                        "is_like", a.likes.contains(viewer) ? "n" : "y", "is_nolike", a.nolikes.contains(viewer) ? "n" : "y",
                        "is_award_type", "2".equals(t.awardType) ? "1" : "0", "imglist", Json.array(imgs)));
            }
            return Json.obj("hasmore", Json.more(all, page, num), "list", Json.array(list));
        });
        api.on(207, call -> {
            List<JsonElement> list = new ArrayList<>();
            for (Store.Album a : UserActions.photos(store, call.str("userid"))) {
                if (a.imgs.isEmpty()) {
                    list.add(Json.obj("pid", a.id, "img_small", Store.url(a.img)));
                }
            }
            return Json.array(list);
        });
        api.on(501, call -> {
            List<JsonElement> list = new ArrayList<>();
            for (Store.MvTheme t : store.mvThemes) {
                list.add(Json.obj("id", t.id, "name", t.name, "faceimg", Store.url(t.faceimg),
                        "order_num", String.valueOf(list.size() + 1)));
            }
            return Json.array(list);
        });
    }

    /** 900 with a page: every photo, newest first, {id, photo_small}; the first page is 0. */
    static Object photos(Store store, ApiServer.Call call) {
        List<JsonElement> list = new ArrayList<>();
        int num = call.num("num", 10);
        for (Store.Album a : Json.page(newest(new ArrayList<>(store.albums.values())), call.num("page", 0) + 1, num)) {
            list.add(Json.obj("id", a.id, "photo_small", Store.url(a.img)));
        }
        return Json.array(list);
    }

    /** An album's pictures: its several (203), or its one. */
    static List<String> pictures(Store.Album a) {
        return a.imgs.isEmpty() ? Collections.singletonList(a.img) : a.imgs;
    }

    /** The public topics of the type ("" for all), newest first. */
    private static List<Store.Task> topics(Store store, String typeId) {
        List<Store.Task> all = new ArrayList<>();
        for (Store.Task t : store.tasks.values()) {
            if (!"1".equals(t.statePrivate) && (typeId.isEmpty() || typeId.equals(t.typeId))) {
                all.add(t);
            }
        }
        all.sort(Comparator.comparingLong(t -> -t.created));
        return all;
    }

    private static List<Store.Album> newest(List<Store.Album> albums) {
        albums.sort(Comparator.comparingLong(a -> -a.created));
        return albums;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    /** The password's MD5 in lower-case hex, as the topic list hands it to the password check. */
    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
