/*
 * The API stand-in's tasks: 200 (task types), 299 (the task tab: type 0 recommended, 1 newest,
 * 2 the banner and company strip) and 303 (an award the user has not yet been told of).
 */
package com.dalrara.apistub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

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
                all.sort(Comparator.<Store.Task>comparingInt(t -> -store.albumsOfTask(t.id).size()).thenComparing(newest));
            } else {
                all.sort(newest);
            }
            int page = call.num("page", 1), num = call.num("num", 10);
            List<JsonElement> list = new ArrayList<>();
            for (Store.Task t : Json.page(all, page, num)) {
                list.add(row(store, t));
            }
            return Json.obj("has_more", Json.more(all, page, num), "list", Json.array(list));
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
    }

    /** A task as the lists show it: cover, author, end, award, number of albums. */
    static JsonObject row(Store store, Store.Task t) {
        Store.User owner = store.user(t.ownerId);
        return Json.obj("id", t.id, "title", t.title, "description", t.desc, "award", t.award,
                "award_type", t.awardType, "is_type", t.isType, "time_end", endText(t.timeEnd),
                "name", owner == null ? "" : owner.nick, "faceimg", owner == null ? "" : Store.url(owner.headimg),
                "faceimg_small", Store.url(t.faceimg), "user_id", t.ownerId,
                "album_num", String.valueOf(store.albumsOfTask(t.id).size()),
                "num", String.valueOf(store.albumsOfTask(t.id).size()));
    }

    /** The end date as the lists print it, or 已过期 once it has passed. */
    static String endText(String timeEnd) {
        return !timeEnd.isEmpty() && timeEnd.compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0
                ? "已过期" : timeEnd;
    }

    /** The banner (the newest task covers) and the company strip (the tasks with awards). */
    private static JsonObject header(Store store) {
        List<Store.Task> tasks = new ArrayList<>(store.tasks.values());
        tasks.sort(Comparator.comparingLong(t -> -t.created));
        List<JsonElement> slides = new ArrayList<>(), company = new ArrayList<>();
        for (Store.Task t : tasks) {
            if ("1".equals(t.statePrivate)) {
                continue;
            }
            if (!t.faceimg.isEmpty() && slides.size() < 5) {
                slides.add(Json.obj("name", Store.url(t.faceimg), "title", t.title));
            }
            if (!"0".equals(t.award) && !t.award.isEmpty()) {
                company.add(Json.obj("id", t.id, "title", t.title, "faceimg", Store.url(t.faceimg), "faceimg_small", Store.url(t.faceimg)));
            }
        }
        return Json.obj("code", "1", "slide", Json.array(slides), "company", Json.array(company));
    }
}
