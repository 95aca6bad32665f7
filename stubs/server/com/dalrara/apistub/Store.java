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

    /** faceimg (the cover) is a path under ApiConfig.HOST. */
    public static class Task {
        public String id, ownerId, typeId = "", title, desc = "", isType = "0", award = "0",
                personNum = "0", awardType = "1", statePrivate = "0", timeEnd = "", faceimg = "";
        public long created;
        public int views;
    }

    /** img is a path under ApiConfig.HOST. */
    public static class Album {
        public String id, taskId, userId, desc = "", img = "", award = "0";
        public long created;
        public int views;
        public final Set<String> likes = new LinkedHashSet<>();
    }

    public static class Comment {
        public String id, albumId, userId, content;
        public long created;
    }

    /** A money movement on one user's wallet. */
    public static class Record {
        public String userId, kind, money;
        public long created;
    }

    public static class Message {
        public String id, from, to, content;
        public long created;
        public boolean read, hiddenForTo;
    }

    /** An award a user won; the app is told of it once (303). */
    public static class Prize {
        public String userId, taskId, title, money;
        public boolean told;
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
