/*
 * The API stand-in's state, in memory: everything its replies are computed from.
 */
package com.dalrara.apistub;

import com.dalrara.topic.config.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    /** One release of the app, newest last. */
    public static class Version {
        public final String version, content, url, createTime;

        public Version(String version, String content, String url, String createTime) {
            this.version = version;
            this.content = content;
            this.url = url;
            this.createTime = createTime;
        }
    }

    /** headimg and background are paths under ApiConfig.HOST ("files/..."). */
    public static class User {
        public String id, mobile, passwd, nick = "", sex = "1", province = "", city = "", intro = "",
                headimg = "", background = "";
        public double money;
    }

    public static class TaskType {
        public final String id, name, img;

        TaskType(String id, String name, String img) {
            this.id = id;
            this.name = name;
            this.img = img;
        }
    }

    /** faceimg (the cover) is a path under ApiConfig.HOST; pwd is the password asked before its albums, "" for none. */
    public static class Task {
        public String id, ownerId, typeId = "", title, desc = "", isType = "0", award = "0",
                personNum = "0", awardType = "1", statePrivate = "0", timeEnd = "", faceimg = "", pwd = "";
        public long created;
        public int views;
    }

    /** img is a path under ApiConfig.HOST. */
    public static class Album {
        public String id, taskId, userId, desc = "", img = "", award = "0";
        public long created;
        public int views;
        public final Set<String> likes = new LinkedHashSet<>();
        /** Users who disliked it (402). */
        public final Set<String> nolikes = new LinkedHashSet<>();
        /** The paths of its pictures when it was made of several (203); img is the first. */
        public final List<String> imgs = new ArrayList<>();
    }

    public static class Comment {
        public String id, albumId, userId, content;
        public long created;
    }

    /** A money movement on one user's wallet; money is signed ("+5.00" in, "-5.00" out). */
    public static class Record {
        public String userId, kind, money;
        public long created;
    }

    public static class Message {
        public String id, from, to, content;
        public long created;
        /** hiddenForTo / hiddenForFrom: the recipient / the sender removed the conversation. */
        public boolean read, hiddenForTo, hiddenForFrom;
    }

    /** An award a user won; the app is told of it once (303). */
    public static class Prize {
        public String userId, taskId, title, money;
        public boolean told;
    }

    /** A report of a task or an album (210); the other id is empty. */
    public static class Report {
        public String userId, taskId = "", albumId = "", type, content;
        public long created;
    }

    /** A rule text (999): title, and msg with "@" between lines. */
    public static class Rule {
        public final String title, msg;

        Rule(String title, String msg) {
            this.title = title;
            this.msg = msg;
        }
    }

    /** An MV template (506) in a group; mvurl is a ready MV page, or empty when one must be made (502). */
    public static class MvTheme {
        public String id, group, name, faceimg, mvurl = "";
    }

    /** An MV made from photos (502); url is its page, served from files/. */
    public static class Mv {
        public String id, userId, themeId, taskId, url;
        public final List<String> albumIds = new ArrayList<>();
    }

    /** "on" while the service is open; anything else means maintenance. */
    public volatile String serviceState = "on";
    public final List<Version> versions = new ArrayList<>();
    public final List<TaskType> types = new ArrayList<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Task> tasks = new LinkedHashMap<>();
    public final Map<String, Album> albums = new LinkedHashMap<>();
    public final Map<String, Comment> comments = new LinkedHashMap<>();
    public final List<Record> records = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Prize> prizes = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    /** Every keyword searched (208) that found tasks, oldest first. */
    public final List<String> searches = new ArrayList<>();
    /** The rule texts by type: 1 publishing awards, 2 withdrawing. */
    public final Map<String, Rule> rules = new HashMap<>();
    public final List<MvTheme> mvThemes = new ArrayList<>();
    public final List<Mv> mvs = new ArrayList<>();
    /** The photos (album ids) uploaded through the queue (504) per mv_key. */
    public final Map<String, List<String>> mvUploads = new HashMap<>();
    /** "follower>followed" pairs. */
    public final Set<String> follows = new LinkedHashSet<>();
    /** The last SMS code issued per "mobile/type" (no SMS gateway: it is printed instead). */
    public final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int lastId;
    private long clock = System.currentTimeMillis();

    Store() {
        versions.add(new Version("1.0", "发布任务@上传照片@制作MV", saveFile("Tomo-1.0.apk", new byte[]{'P', 'K', 3, 4}), "2016-01-01 00:00:00"));
        String[][] seed = {{"风景", "#4CAF50"}, {"人像", "#E91E63"}, {"美食", "#FF9800"}, {"萌宠", "#795548"}};
        for (String[] t : seed) {
            String id = nextId();
            types.add(new TaskType(id, t[0], saveFile("type" + id + ".png", Png.solid(64, 64, t[1]))));
        }
        rules.put("1", new Rule("赏金规则", "1. 赏金从您的余额中扣除，余额不足时请先充值@2. 赏金按获奖人数平分，每人至少1元"
                + "@3. 闪抽：最先参加的获奖人数位参加者各得一份；指定：由发布者打赏指定的作品"));
        rules.put("2", new Rule("提现规则", "1. 提现金额不能超过余额@2. 提现从余额中扣除并记入收支明细"));
        AlbumActions.seedThemes(this);
    }

    public synchronized String nextId() {
        return String.valueOf(++lastId);
    }

    /** A strictly increasing time in milliseconds, so that "newest first" is well defined. */
    public synchronized long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    /** Keeps the bytes and gives the URL that serves them back. */
    public synchronized String saveFile(String name, byte[] data) {
        files.put(name, data);
        return ApiConfig.HOST + "files/" + name;
    }

    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** The full URL of a path the stand-in serves (user and task images are kept as such paths). */
    public static String url(String path) {
        return path == null || path.isEmpty() || path.startsWith("http") ? (path == null ? "" : path) : ApiConfig.HOST + path;
    }

    /** Keeps an uploaded image and gives its path. */
    public String saveImage(String prefix, byte[] data) {
        String name = prefix + nextId() + ".jpg";
        saveFile(name, data);
        return "files/" + name;
    }

    /** Moves money in (amount > 0) or out of a user's wallet and records it under kind. */
    public synchronized void addRecord(User u, String kind, double amount) {
        u.money += amount;
        Record r = new Record();
        r.userId = u.id;
        r.kind = kind;
        r.money = String.format("%+.2f", amount);
        r.created = now();
        records.add(r);
    }

    public User user(String id) {
        return id == null ? null : users.get(id);
    }

    public boolean follows(String follower, String followed) {
        return follows.contains(follower + ">" + followed);
    }

    public int fansOf(String userId) {
        int n = 0;
        for (String f : follows) {
            if (f.endsWith(">" + userId)) {
                n++;
            }
        }
        return n;
    }

    public int followsOf(String userId) {
        int n = 0;
        for (String f : follows) {
            if (f.startsWith(userId + ">")) {
                n++;
            }
        }
        return n;
    }

    public List<Album> albumsOfTask(String taskId) {
        List<Album> list = new ArrayList<>();
        for (Album a : albums.values()) {
            if (a.taskId.equals(taskId)) {
                list.add(a);
            }
        }
        return list;
    }
}
