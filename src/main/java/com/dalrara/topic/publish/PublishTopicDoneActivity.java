/*
 * Builds a Task from the older screen's separate string extras and puts it as one extra under the
 * task_id key before the superclass's onCreate runs.
 */
package com.dalrara.topic.publish;

import android.os.Bundle;

import com.dalrara.topic.activity.task.PublishTaskDoneActivity;
import com.dalrara.topic.bean.Task;
import com.dalrara.util.TomoUtil;

/**
 * The publish-done screen (activity.task.PublishTaskDoneActivity) under the name the older publish
 * screen starts: the task is built from its extras (id, "TASK_NAME", "DESC", "award").
 */
public class PublishTopicDoneActivity extends PublishTaskDoneActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Task task = new Task();
        task.setId(getIntent().getStringExtra(TomoUtil.intent_param_topicid));
        task.setTitle(getIntent().getStringExtra("TASK_NAME"));
        task.setDescription(getIntent().getStringExtra("DESC"));
        task.setAward(getIntent().getStringExtra("award"));
        // This key holds the whole Task object, not just the id string; any missing extra leaves
        // that Task field null.
        getIntent().putExtra("com.dalrara.topic.Constants.task_id", task);
        super.onCreate(savedInstanceState);
    }
}
