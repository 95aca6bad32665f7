/*
 * The API stand-in's album rows: one photo as the grids and pages read it.
 */
package com.dalrara.apistub;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

final class AlbumRows {
    private AlbumRows() {
    }

    static JsonObject row(Store store, Store.Album a, String viewer) {
        Store.User owner = store.user(a.userId);
        Store.Task task = store.tasks.get(a.taskId);
        int comments = 0;
        for (Store.Comment c : store.comments.values()) {
            if (c.albumId.equals(a.id)) {
                comments++;
            }
        }
        return Json.obj("id", a.id, "album_id", a.id, "user_id", a.userId, "topic_tid", a.taskId,
                "topic_name", task == null ? "" : task.title, "description", a.desc,
                "simg", Store.url(a.img), "bimg", Store.url(a.img), "img_small", Store.url(a.img), "img_middle", Store.url(a.img),
                "real_name", owner == null ? "" : owner.nick, "user_name", owner == null ? "" : owner.nick,
                "headimgurl", owner == null ? "" : Store.url(owner.headimg), "award", a.award,
                "like", String.valueOf(a.likes.size()), "like_num", String.valueOf(a.likes.size()),
                "is_like", viewer != null && a.likes.contains(viewer) ? "y" : "n",
                "comment_count", String.valueOf(comments), "visit", String.valueOf(a.views),
                "create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(a.created)));
    }
}
