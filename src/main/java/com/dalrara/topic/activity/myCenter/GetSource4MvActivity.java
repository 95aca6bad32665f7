package com.dalrara.topic.activity.myCenter;

import com.dalrara.topic.activity11.GetMvActivity;

/**
 * The "make an MV" chooser (from a task's photos or from local pictures) under the name the
 * profile page starts.
 */
public class GetSource4MvActivity extends GetMvActivity {
}
