/*
 * Confirmation screen shown after a task is published: it receives the Task built by
 * PublishTaskActivity, adds the poster's nickname, and offers to open the task's detail page or
 * share it through WXEntryActivity.
 */
package com.dalrara.topic.activity.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrara.topic.R;
import com.dalrara.topic.activity.BaseActivity;
import com.dalrara.topic.bean.Task;
import com.dalrara.topic.utils.CommonUtils;
import com.dalrara.topic.wxapi.WXEntryActivity;

/**
 * @Description: 发布任务完成页面
 */
public class PublishTaskDoneActivity extends BaseActivity{
    /**
     * Set in onCreate by loadTask; go2task and both share handlers read it.
     */
    private Task task;

    /**
     * The key must match loadTask. The Task travels as a Serializable extra.
     */
    public static void start(Context context,Task task){
        Intent intent = new Intent(context,PublishTaskDoneActivity.class);
        intent.putExtra("com.dalrara.topic.Constants.task_id",task);
        context.startActivity(intent);
    }

    /**
     * 加载任务信息
     */
    private void loadTask(){
        task = (Task) getIntent().getSerializableExtra("com.dalrara.topic.Constants.task_id");
        // The nickname comes from the logged-in user, because publishTask never sets a username on
        // the Task.
        task.setUsername(CommonUtils.getUser().getNick());
    }

    public void go2task(View view){
        // Uses the id the server returned on publish; finishing keeps this screen off the back
        // stack.
        TaskDetilActivity.start(this,task.getId(),task.getTitle());
        this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.go_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_task_done);

        loadTask();
    }

    /**
     * 分享到朋友圈
     */
    public void share2pengyouquan(View view){
        // The two share handlers differ only in the int passed to WXEntryActivity.share: 1 here
        // and 0 in share2weixin.
        WXEntryActivity.share(this,1,task);
    }

    /**
     * 分享到微信
     */
    public void share2weixin(View view){
        WXEntryActivity.share(this,0,task);
    }
}
