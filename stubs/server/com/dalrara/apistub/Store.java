/*
 * The API stand-in's state, in memory: everything its replies are computed from.
 */
package com.dalrara.apistub;

import com.dalrara.topic.config.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    /** "on" while the service is open; anything else means maintenance. */
    public volatile String serviceState = "on";
    public final List<Version> versions = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();

    Store() {
        versions.add(new Version("1.0", "发布任务@上传照片@制作MV", saveFile("Tomo-1.0.apk", new byte[]{'P', 'K', 3, 4}), "2016-01-01 00:00:00"));
    }

    /** Keeps the bytes and gives the URL that serves them back. */
    public synchronized String saveFile(String name, byte[] data) {
        files.put(name, data);
        return ApiConfig.HOST + "files/" + name;
    }

    public synchronized byte[] file(String name) {
        return files.get(name);
    }
}
