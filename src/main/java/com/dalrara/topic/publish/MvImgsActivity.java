/*
 * Copies the task id from the TomoUtil key to the "com.dalrara.topic.Constants.task_id" extra, so
 * CheckTaskImg4mvActivity starts with it in place.
 */
package com.dalrara.topic.publish;

import android.os.Bundle;

import com.dalrara.topic.activity.myCenter.CheckTaskImg4mvActivity;
import com.dalrara.util.TomoUtil;

/**
 * The task photo picker for an MV under the name the older screens start; they put the task id
 * under TomoUtil.intent_param_topicid.
 */
public class MvImgsActivity extends CheckTaskImg4mvActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The copy must come before super.onCreate, which runs on this same intent.
        getIntent().putExtra("com.dalrara.topic.Constants.task_id", getIntent().getStringExtra(TomoUtil.intent_param_topicid));
        super.onCreate(savedInstanceState);
    }
}
