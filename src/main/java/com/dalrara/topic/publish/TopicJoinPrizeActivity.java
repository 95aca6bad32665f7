/*
 * Maps either caller's extras onto the three keys the activity.task screen takes, before its
 * onCreate runs. The separate TomoUtil extras are read first, and a parsable "award_info" JSON
 * then overrides them.
 */
package com.dalrara.topic.publish;

import android.os.Bundle;

import com.dalrara.util.TomoUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The prize notice (activity.task.TopicJoinPrizeActivity) under the name the older screens start:
 * the main screen puts the prize check's "list" ({id, title, money}) as "award_info", the join
 * screen puts the topic id, title and money under TomoUtil's keys.
 */
public class TopicJoinPrizeActivity extends com.dalrara.topic.activity.task.TopicJoinPrizeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String id = getIntent().getStringExtra(TomoUtil.intent_param_topicid);
        String title = getIntent().getStringExtra(TomoUtil.intent_param_topic_title);
        String money = getIntent().getStringExtra(TomoUtil.intent_param_money);
        // If the JSON fails to parse or lacks a key, the fields read before the failure are
        // already replaced and the rest keep their TomoUtil values. For example, a missing "title"
        // keeps the JSON id with the TomoUtil title and money.
        if (getIntent().hasExtra("award_info")) {
            try {
                JSONObject award = new JSONObject(getIntent().getStringExtra("award_info"));
                id = award.getString("id");
                title = award.getString("title");
                money = award.getString("money");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The money goes under the superclass's award_info key, not under a money key.
        getIntent().putExtra("com.dalrara.topic.Constants.task_id", id)
                .putExtra("com.dalrara.topic.Constants.task_title", title)
                .putExtra("com.dalrara.topic.activity.task.TopicJoinPrizeActivity.award_info", money);
        super.onCreate(savedInstanceState);
    }
}
