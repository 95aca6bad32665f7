/*
 * The API stand-in's wallet: 300 (the balance and a page of the money records, newest first, each
 * with the balance it left) and 302 (a withdrawal: out of the balance, refused above it).
 */
package com.dalrara.apistub;

import com.google.gson.JsonElement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class WalletActions {

    static void register(ApiServer api) {
        Store store = api.store;
        api.on(300, call -> {
            Store.User me = store.user(call.str("userid"));
            if (me == null) {
                return Json.obj("code", "0", "msg", "用户不存在");
            }
            // Newest first; each record's balance is worked back from the current one.
            List<JsonElement> all = new ArrayList<>();
            double balance = me.money;
            for (int i = store.records.size() - 1; i >= 0; i--) {
                Store.Record r = store.records.get(i);
                if (!r.userId.equals(me.id)) {
                    continue;
                }
                all.add(Json.obj("action", r.kind, "money", r.money, "balance", String.format("%.2f", balance),
                        "create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(r.created))));
                balance -= Double.parseDouble(r.money);
            }
            int page = call.num("page", 1), num = call.num("num", 10);
            return Json.obj("money", String.format("%.2f", me.money), "hasmore", Json.more(all, page, num),
                    "list", Json.array(Json.page(all, page, num)));
        });
        api.on(302, call -> {
            Store.User me = store.user(call.str("userid"));
            if (me == null) {
                return Json.obj("code", 0, "msg", "请先登录");
            }
            double money;
            try {
                money = Double.parseDouble(call.str("money"));
            } catch (NumberFormatException e) {
                money = 0;
            }
            if (!(money > 0)) {
                return Json.obj("code", 0, "msg", "金额不正确");
            }
            if (money > me.money) {
                return Json.obj("code", 0, "msg", "余额不足");
            }
            store.addRecord(me, "提现", -money);
            return Json.obj("code", 1, "msg", "提现成功");
        });
    }
}
