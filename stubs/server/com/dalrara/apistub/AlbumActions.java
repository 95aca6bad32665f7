/*
 * The API stand-in's albums and MVs: 204 (join a task with a photo the OSS stand-in already
 * stores; the first person_num joiners of a 闪抽 task with an award win a share of it), 203 (the
 * same with an album of several pictures from the user's library), 209 (the
 * owner of a 指定 task awards another's album a share), 400 / 402 (like / dislike), 401 (an album,
 * type 1, or a page of its comments, type 2), 403 (comment), 404 (delete my album, type 1, or my
 * comment, type 2), 500 (a task's photos for an MV), 502 (make an MV page from photos and a
 * template), 504 / 505 (a photo of the upload queue is up / the photos uploaded under an mv_key)
 * and 506 (the MV templates, seeded reference data). 401 sent without album_id (the older album
 * page) answers the newest album.
 * A share is award / person_num. The award left the owner's wallet when the task was published
 * (205); each share paid out of it goes into the winner's wallet and is kept as a Prize of the
 * task, and no more is paid than the award holds.
 */
package com.dalrara.apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class AlbumActions {

    /** The most photos one MV takes. */
    static final int MV_MAX = 10;

    static void register(ApiServer api) {
        Store store = api.store;
        api.on(204, call -> {
            Store.User me = store.user(call.str("userid"));
            Store.Task task = store.tasks.get(call.str("topic_id"));
            String key = call.str("album_img");
            if (me == null) {
                return Json.obj("code", "0", "msg", "请先登录");
            }
            if (task == null) {
                return Json.obj("code", "0", "msg", "任务不存在");
            }
            if (key.isEmpty() || key.contains("/") || store.file(key) == null) {
                return Json.obj("code", "0", "msg", "图片未上传");
            }
            Store.Album a = new Store.Album();
            a.img = "files/" + key;
            return enter(store, task, me, a, call.str("desc"));
        });
        api.on(203, call -> {
            // The older join: one album of pictures from the user's library (207), by their ids.
            Store.User me = store.user(call.str("userid"));
            Store.Task task = store.tasks.get(call.str("topic_id"));
            if (me == null || task == null) {
                return Json.obj("code", "0", "msg", me == null ? "请先登录" : "任务不存在");
            }
            Store.Album a = new Store.Album();
            for (String id : call.str("album_img").split(",")) {
                Store.Album picture = store.albums.get(id.trim());
                if (picture != null && picture.userId.equals(me.id)) {
                    a.imgs.add(picture.img);
                }
            }
            if (a.imgs.isEmpty()) {
                return Json.obj("code", "0", "msg", "请选择照片");
            }
            a.img = a.imgs.get(0);
            return enter(store, task, me, a, call.str("desc"));
        });
        api.on(209, call -> {
            Store.User me = store.user(call.str("userid"));
            Store.Album a = store.albums.get(call.str("album_id"));
            if (me == null) {
                return Json.obj("code", "0", "msg", "请先登录");
            }
            if (a == null || !a.userId.equals(call.str("mid"))) {
                return Json.obj("code", "0", "msg", "作品不存在");
            }
            Store.Task task = store.tasks.get(a.taskId);
            if (!mayAward(task, a, me.id)) {
                return Json.obj("code", "0", "msg", "不能打赏该作品");
            }
            if (left(store, task) < share(task)) {
                return Json.obj("code", "0", "msg", "赏金已发完");
            }
            return Json.obj("code", "1", "msg", "打赏成功", "money", pay(store, task, a, false));
        });
        api.on(400, call -> {
            Store.User me = store.user(call.str("userid"));
            Store.Album a = store.albums.get(call.str("album_id"));
            if (me == null || a == null) {
                return Json.obj("code", "0", "msg", me == null ? "请先登录" : "作品不存在");
            }
            if (a.likes.contains(me.id)) {
                return Json.obj("code", "0", "msg", "已经赞过啦,不能再赞了");
            }
            if (a.nolikes.contains(me.id)) {
                return Json.obj("code", "0", "msg", "您踩过该作品哦，就不能赞了");
            }
            a.likes.add(me.id);
            return Json.obj("code", done(call), "msg", "点赞成功");
        });
        api.on(402, call -> {
            Store.User me = store.user(call.str("userid"));
            Store.Album a = store.albums.get(call.str("album_id"));
            if (me == null || a == null) {
                return Json.obj("code", "0", "msg", me == null ? "请先登录" : "作品不存在");
            }
            if (a.nolikes.contains(me.id)) {
                return Json.obj("code", "0", "msg", "已经踩过啦，不能再踩了");
            }
            if (a.likes.contains(me.id)) {
                return Json.obj("code", "0", "msg", "您赞过该作品哦，就不能踩了");
            }
            a.nolikes.add(me.id);
            return Json.obj("code", done(call), "msg", "鄙视成功");
        });
        api.on(401, call -> {
            String viewer = call.str("userid");
            if (!call.params.containsKey("album_id")) {
                // The older album page asks with no parameters: the newest album, its pictures in an array.
                Store.Album newest = null;
                for (Store.Album a : store.albums.values()) {
                    newest = newest == null || a.created > newest.created ? a : newest;
                }
                if (newest == null) {
                    return Json.obj("code", "0", "msg", "作品不存在");
                }
                JsonObject row = AlbumRows.row(store, newest, null);
                return Json.obj("id", newest.id, "title", row.get("topic_name"), "award", newest.award,
                        "comment_num", row.get("comment_count"), "like_num", row.get("like_num"),
                        "img", new String[]{Store.url(newest.img)});
            }
            Store.Album a = store.albums.get(call.str("album_id"));
            if (a == null) {
                return Json.obj("code", "0", "msg", "作品不存在");
            }
            if (call.num("type", 1) == 2) {
                List<Store.Comment> all = commentsOf(store, a.id);
                int page = call.num("page", 1), num = call.num("num", 10);
                List<JsonElement> list = new ArrayList<>();
                for (Store.Comment c : Json.page(all, page, num)) {
                    Store.User u = store.user(c.userId);
                    list.add(Json.obj("id", c.id, "uid", c.userId, "content", c.content,
                            "create_time", time(c.created), "time", time(c.created),
                            "headimgurl", u == null ? "" : Store.url(u.headimg),
                            "real_name", u == null ? "" : u.nick, "user_name", u == null ? "" : u.nick,
                            "is_delete", c.userId.equals(viewer) ? "y" : "n"));
                }
                return Json.obj("hasmore", Json.more(all, page, num), "list", Json.array(list));
            }
            a.views++;
            return album(store, a, viewer, call.before("album_id", "type"));
        });
        api.on(403, call -> {
            Store.User me = store.user(call.str("userid"));
            Store.Album a = store.albums.get(call.str("album_id"));
            if (me == null || a == null) {
                return Json.obj("code", "0", "msg", me == null ? "请先登录" : "作品不存在");
            }
            if (call.str("content").trim().isEmpty()) {
                return Json.obj("code", "0", "msg", "您还没写评论呢");
            }
            Store.Comment c = new Store.Comment();
            c.id = store.nextId();
            c.albumId = a.id;
            c.userId = me.id;
            c.content = call.str("content").trim();
            c.created = store.now();
            store.comments.put(c.id, c);
            return Json.obj("code", "200", "msg", "评论成功", "cid", c.id);
        });
        api.on(404, call -> {
            String me = call.str("userid");
            if (call.num("type", 0) == 1) {
                Store.Album a = store.albums.get(call.str("album_id"));
                if (a == null || !a.userId.equals(me)) {
                    return Json.obj("code", "0", "msg", a == null ? "作品不存在" : "只能删除自己的作品");
                }
                store.albums.remove(a.id);
                store.comments.values().removeIf(c -> c.albumId.equals(a.id));
                return Json.obj("code", "200", "msg", "删除成功");
            }
            Store.Comment c = store.comments.get(call.str("comment_id"));
            if (c == null || !c.userId.equals(me)) {
                return Json.obj("code", "0", "msg", c == null ? "评论不存在" : "只能删除自己的评论");
            }
            store.comments.remove(c.id);
            return Json.obj("code", "200", "msg", "删除成功");
        });
        api.on(500, call -> {
            List<Store.Album> all = store.albumsOfTask(call.str("tid"));
            all.sort(Comparator.comparingLong(a -> -a.created));
            List<JsonElement> list = new ArrayList<>();
            for (Store.Album a : all) {
                list.add(Json.obj("id", a.id, "img_small", Store.url(a.img)));
            }
            return Json.array(list);
        });
        api.on(502, call -> {
            Store.User me = store.user(call.str("userid"));
            Store.MvTheme theme = null;
            for (Store.MvTheme t : store.mvThemes) {
                if (t.id.equals(call.str("themeid"))) {
                    theme = t;
                }
            }
            if (me == null || theme == null) {
                return Json.obj("code", "0", "msg", me == null ? "请先登录" : "模板不存在");
            }
            String tid = call.str("tid").isEmpty() ? "0" : call.str("tid");
            Store.Mv mv = new Store.Mv();
            List<String> images = new ArrayList<>();
            for (String id : call.str("img").split(",")) {
                if (id.trim().isEmpty()) {
                    continue;
                }
                Store.Album a = store.albums.get(id.trim());
                if (a == null || !("0".equals(tid) ? a.userId.equals(me.id) : a.taskId.equals(tid))) {
                    return Json.obj("code", "0", "msg", "照片不存在");
                }
                mv.albumIds.add(a.id);
                images.add(Store.url(a.img));
            }
            if (images.isEmpty() || images.size() > MV_MAX) {
                return Json.obj("code", "0", "msg", "请选择1到" + MV_MAX + "张照片");
            }
            Store.Task task = store.tasks.get(tid);
            mv.id = store.nextId();
            mv.userId = me.id;
            mv.themeId = theme.id;
            mv.taskId = tid;
            mv.url = store.saveFile("mv" + mv.id + ".html", page(task == null ? theme.name : task.title, theme.name, images));
            store.mvs.add(mv);
            return Json.obj("code", "1", "msg", mv.url);
        });
        api.on(504, call -> {
            Store.User me = store.user(call.str("userid"));
            String key = call.str("image");
            if (me == null) {
                return Json.obj("code", "0", "msg", "请先登录");
            }
            if (key.isEmpty() || key.contains("/") || store.file(key) == null) {
                return Json.obj("code", "0", "msg", "图片未上传");
            }
            Store.Album a = null;
            for (Store.Album x : store.albums.values()) {
                if (x.img.equals("files/" + key)) {
                    a = x;
                }
            }
            if (a == null) {
                a = new Store.Album();
                a.id = store.nextId();
                a.taskId = "";
                a.userId = me.id;
                a.img = "files/" + key;
                a.created = store.now();
                store.albums.put(a.id, a);
            }
            String mvKey = call.str("mv_key");
            if (!mvKey.isEmpty() && !"null".equals(mvKey)) {
                List<String> ids = store.mvUploads.computeIfAbsent(me.id + "/" + mvKey, k -> new ArrayList<>());
                if (!ids.contains(a.id)) {
                    ids.add(a.id);
                }
            }
            return Json.obj("code", "200", "msg", "上传成功");
        });
        api.on(505, call -> {
            List<String> ids = store.mvUploads.get(call.str("userid") + "/" + call.str("mv_key"));
            if (ids == null || ids.isEmpty()) {
                return Json.obj("code", "0", "msg", "没有上传的照片");
            }
            return Json.obj("code", "200", "photos_ids", String.join(",", ids));
        });
        api.on(506, call -> {
            Map<String, List<JsonElement>> groups = new LinkedHashMap<>();
            for (Store.MvTheme t : store.mvThemes) {
                groups.computeIfAbsent(t.group, g -> new ArrayList<>()).add(Json.obj("id", t.id, "name", t.name,
                        "faceimg", Store.url(t.faceimg), "mvurl", t.mvurl));
            }
            List<JsonElement> all = new ArrayList<>();
            for (Map.Entry<String, List<JsonElement>> g : groups.entrySet()) {
                all.add(Json.obj("name", g.getKey(), "list", Json.array(g.getValue())));
            }
            int page = call.num("page", 1), num = call.num("num", 10);
            return Json.obj("hasmore", Json.more(all, page, num), "list", Json.array(Json.page(all, page, num)));
        });
    }

    /** The MV templates: groups of themes; some come with a ready sample MV, the rest are made on demand. */
    static void seedThemes(Store store) {
        String[][] seed = {{"经典", "回忆", "#607D8B", "y"}, {"经典", "青春", "#03A9F4", ""}, {"经典", "旅行", "#8BC34A", ""},
                {"节日", "生日", "#FF5722", "y"}, {"节日", "春节", "#F44336", ""}};
        for (String[] s : seed) {
            Store.MvTheme t = new Store.MvTheme();
            t.id = store.nextId();
            t.group = s[0];
            t.name = s[1];
            t.faceimg = "files/mvtheme" + t.id + ".png";
            store.saveFile("mvtheme" + t.id + ".png", Png.solid(90, 146, s[2]));
            if (!s[3].isEmpty()) {
                List<String> sample = new ArrayList<>();
                sample.add(Store.url(t.faceimg));
                t.mvurl = store.saveFile("mvtheme" + t.id + ".html", page(t.name, t.name, sample));
            }
            store.mvThemes.add(t);
        }
    }

    /** Success of a like or dislike: "1" to the older album pages, which send no topic_id, "200" to the others. */
    private static String done(ApiServer.Call call) {
        return call.str("topic_id").isEmpty() ? "1" : "200";
    }

    /**
     * An album page as 401 type 1 gives it to the viewer. The older album page (publish.
     * AlbumDetailActivity, which asks "album_id=..&type=1" where the others ask "type=1&album_id=..")
     * reads album_img as the list of all its pictures, the others as its one picture.
     */
    private static JsonObject album(Store store, Store.Album a, String viewer, boolean older) {
        Store.User owner = store.user(a.userId);
        Store.Task task = store.tasks.get(a.taskId);
        String img = Store.url(a.img);
        List<JsonElement> pictures = new ArrayList<>();
        for (String path : TopicActions.pictures(a)) {
            pictures.add(Json.obj("id", a.id, "img_small", Store.url(path), "img_middle", Store.url(path)));
        }
        return Json.obj("id", a.id, "user_id", a.userId, "topic_tid", a.taskId, "topic_name", task == null ? "" : task.title,
                "real_name", owner == null ? "" : owner.nick, "headimgurl", owner == null ? "" : Store.url(owner.headimg),
                "user_name", owner == null ? "" : owner.nick, "province", owner == null ? "" : owner.province,
                "album_img", older ? Json.array(pictures) : pictures.get(0), "simg", img, "bimg", img,
                "like_list", heads(store, a.likes), "nolike_list", heads(store, a.nolikes),
                "is_followed", store.follows(a.userId, viewer) ? "y" : "n",
                "description", a.desc, "time", time(a.created), "create_time", time(a.created),
                "like_num", String.valueOf(a.likes.size()), "nolike_num", String.valueOf(a.nolikes.size()),
                // "n": this viewer has done it already, so it cannot be done again.
                "is_like", a.likes.contains(viewer) ? "n" : "y", "is_nolike", a.nolikes.contains(viewer) ? "n" : "y",
                "comment_count", String.valueOf(commentsOf(store, a.id).size()), "award", a.award,
                "is_award", mayAward(task, a, viewer) && left(store, task) >= share(task) ? "y" : "n",
                "is_delete", a.userId.equals(viewer) ? "y" : "n", "is_follow", store.follows(viewer, a.userId) ? "y" : "n",
                "is_followed", store.follows(viewer, a.userId) ? "y" : "n");
    }

    /** The users' ids and head images, the latest first. */
    private static JsonArray heads(Store store, Set<String> users) {
        List<JsonElement> list = new ArrayList<>();
        for (String id : users) {
            Store.User u = store.user(id);
            list.add(0, Json.obj("user_id", id, "headimgurl", u == null ? "" : Store.url(u.headimg)));
        }
        return Json.array(list);
    }

    /**
     * Adds the user's album (its pictures set) to the task, paying the task's award share to a
     * first entry while the award lasts; the reply gives the album id and the money.
     */
    private static JsonObject enter(Store store, Store.Task task, Store.User me, Store.Album a, String desc) {
        a.id = store.nextId();
        a.taskId = task.id;
        a.userId = me.id;
        a.desc = desc;
        a.created = store.now();
        String money = "0";
        if ("1".equals(task.awardType) && !me.id.equals(task.ownerId) && share(task) > 0
                && left(store, task) >= share(task) && !winners(store, task).contains(me.id)) {
            // Shown on the done screen, so the prize notice (303) need not tell it again.
            money = pay(store, task, a, true);
        }
        store.albums.put(a.id, a);
        return Json.obj("code", "1", "msg", a.id, "money", money);
    }

    /** The owner of a 指定 task with an award may award another's album its share, once. */
    private static boolean mayAward(Store.Task task, Store.Album a, String viewer) {
        return task != null && task.ownerId.equals(viewer) && !a.userId.equals(viewer) && "2".equals(task.awardType)
                && share(task) > 0 && "0".equals(a.award);
    }

    /** Pays the album's author a share of the task's award: the author's wallet, the album and a Prize. */
    private static String pay(Store store, Store.Task task, Store.Album a, boolean told) {
        a.award = yuan(share(task));
        store.addRecord(store.user(a.userId), "赏金", share(task));
        Store.Prize p = new Store.Prize();
        p.userId = a.userId;
        p.taskId = task.id;
        p.title = task.title;
        p.money = a.award;
        p.told = told;
        store.prizes.add(p);
        return a.award;
    }

    /** The users who won a share of the task's award. */
    private static Set<String> winners(Store store, Store.Task task) {
        Set<String> users = new HashSet<>();
        for (Store.Prize p : store.prizes) {
            if (task.id.equals(p.taskId)) {
                users.add(p.userId);
            }
        }
        return users;
    }

    /** What is left of the task's award after the shares paid from it. */
    private static double left(Store store, Store.Task task) {
        BigDecimal left;
        try {
            left = new BigDecimal(task.award.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
        for (Store.Prize p : store.prizes) {
            if (task.id.equals(p.taskId)) {
                try {
                    left = left.subtract(new BigDecimal(p.money));
                } catch (NumberFormatException e) {
                    // not an amount: nothing was paid
                }
            }
        }
        return left.doubleValue();
    }

    private static int persons(Store.Task task) {
        try {
            return Math.max(1, Integer.parseInt(task.personNum.trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** One winner's share of the task's award, down to the cent; 0 when it has none. */
    private static double share(Store.Task task) {
        try {
            return new BigDecimal(task.award.trim()).divide(BigDecimal.valueOf(persons(task)), 2, RoundingMode.DOWN).doubleValue();
        } catch (NumberFormatException | ArithmeticException e) {
            return 0;
        }
    }

    /** An amount as the app shows it before "元": "5", "3.33". */
    private static String yuan(double amount) {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
    }

    private static List<Store.Comment> commentsOf(Store store, String albumId) {
        List<Store.Comment> list = new ArrayList<>();
        for (Store.Comment c : store.comments.values()) {
            if (c.albumId.equals(albumId)) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingLong(c -> -c.created));
        return list;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    /** An MV page: the title, the template's name and the photos one after another. */
    private static byte[] page(String title, String theme, List<String> images) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>").append(escape(title))
                .append("</title><style>img{width:100%;display:block;margin:0 0 4px}</style></head><body><h3>")
                .append(escape(title)).append("</h3><p>").append(escape(theme)).append("</p>");
        for (String img : images) {
            html.append("<img src=\"").append(escape(img)).append("\">");
        }
        return html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
