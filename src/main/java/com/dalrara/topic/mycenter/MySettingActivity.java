package com.dalrara.topic.mycenter;

/**
 * The profile editor (activity.myCenter.MySettingActivity) under the name the older screens start.
 */
public class MySettingActivity extends com.dalrara.topic.activity.myCenter.MySettingActivity {
}
