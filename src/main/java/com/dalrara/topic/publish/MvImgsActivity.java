package com.dalrara.topic.publish;

import com.dalrara.topic.activity.myCenter.CheckTaskImg4mvActivity;

/**
 * The task photo picker for an MV under the name the task list starts; it reads the task id put
 * under TomoUtil.intent_param_topicid.
 */
public class MvImgsActivity extends CheckTaskImg4mvActivity {
}
