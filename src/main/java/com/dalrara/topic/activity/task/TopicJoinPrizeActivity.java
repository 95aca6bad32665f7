/*
 * Shows a reward notice for a task the user joined: the title and award amount come from intent
 * extras set by start and are written into two injected TextViews. cancel closes the screen and
 * go2mo opens MoneyActivity; both take a View, the shape used by layout click handlers, while
 * onClick does nothing.
 */
package com.dalrara.topic.activity.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.BaseActivity;
import com.dalrara.topic.activity.myCenter.MoneyActivity;

public class TopicJoinPrizeActivity extends BaseActivity{
    
    /**
     * The task id and title use the same extra keys as TaskDetilActivity; awardInfo is displayed
     * as given, with a currency suffix.
     */
    public static void start(Context context, String topicId, String topicTitle, String awardInfo){
        Intent intent = new Intent(context, TopicJoinPrizeActivity.class);
        intent.putExtra("com.dalrara.topic.Constants.task_id", topicId);
        intent.putExtra("com.dalrara.topic.Constants.task_title", topicTitle);
        intent.putExtra("com.dalrara.topic.activity.task.TopicJoinPrizeActivity.award_info", awardInfo);
        context.startActivity(intent);
    }
    
    @ViewInject(R.id.album_title)
    TextView titleView;
    
    @ViewInject(R.id.money)
    TextView moneyView;
    
    String taskId;
    
    String taskTitle;
    
    String awardInfo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_join_prize);
        ViewUtils.inject(this);
        // Keep this after setContentView and ViewUtils.inject(this): readExtras writes into
        // titleView and moneyView.
        readExtras(getIntent());
    }

    /**
     * Missing extras are concatenated as the text "null"; for example, with no award extra the
     * amount line shows that word between the prefix and the suffix.
     */
    private void readExtras(Intent intent) {
        taskId = intent.getStringExtra("com.dalrara.topic.Constants.task_id");
        taskTitle = intent.getStringExtra("com.dalrara.topic.Constants.task_title");
        awardInfo = intent.getStringExtra("com.dalrara.topic.activity.task.TopicJoinPrizeActivity.award_info");
        titleView.setText("恭喜！您在《" + taskTitle + "》任务中获得收益奖励");
        moneyView.setText("收益：" + awardInfo + "元");
    }

    @Override
    public void onClick(View v) {
        
    }
    
    public void cancel(View v){
        finish();
    }
    
    public void go2mo(View v){
        MoneyActivity.start(this);
    }
}
