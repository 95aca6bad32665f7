/*
 * Shows the users who joined one task, with a menu to re-sort them. The task id and title arrive
 * as extras in handleIntent. The list itself lives in a FragmentTaskActor created once with the
 * current sort order. Later sort choices are pushed to that fragment through setType, while
 * descView shows the chosen order.
 */
package com.dalrara.topic.activity.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dalrara.topic.R;
import com.dalrara.topic.activity.BaseListActivity;
import com.dalrara.topic.activity.UserInfoActivity;
import com.dalrara.topic.fragment.listIm.FragmentTaskActor;
import com.dalrara.topic.utils.LeadMask;

/**
 * @Description: 任务参与者列表
 */
public class TaskActorActivity extends BaseListActivity{
    /**
     * Filled from the intent extras; taskTitle is stored but not displayed on this screen.
     */
    private String taskId,taskTitle;
    private TextView descView;
    private FragmentTaskActor actorFragment;
    private LeadMask typeMenu;
    /**
     * The values 1, 2 and 3 pair with the time, like and hit menu items; it starts at 1 to match
     * the time order.
     */
    private int sortType = 1;//排序方式

    public static void start(Context context,String taskId,String taskTitle){
        Intent intent = new Intent(context,TaskActorActivity.class);
        intent.putExtra("com.dalrara.topic.Constants.task_id",taskId);
        intent.putExtra("com.dalrara.topic.Constants.task_title",taskTitle);
        context.startActivity(intent);
    }

    @Override
    protected void handleIntent(Intent intent) {
        taskId = intent.getStringExtra("com.dalrara.topic.Constants.task_id");
        taskTitle = intent.getStringExtra("com.dalrara.topic.Constants.task_title");
    }

    @Override
    protected void initHead(View header) {
        header.setVisibility(View.VISIBLE);
        findViewById(R.id.type).setVisibility(View.VISIBLE);
        descView = (TextView) findViewById(R.id.desc);
        ((TextView)findViewById(R.id.title)).setText("参加任务的小伙伴");
    }

    @Override
    protected Fragment createFragment() {
        // Cached so every call returns the same fragment that onClick later calls setType on; its
        // arguments hold the sort order and task id as they stood when it was first created.
        if (actorFragment == null){
            actorFragment = new FragmentTaskActor();
            Bundle bundle = new Bundle();
            bundle.putInt("type",sortType);
            bundle.putString("com.dalrara.topic.Constants.task_id",taskId);
            actorFragment.setArguments(bundle);
        }

        return actorFragment;
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first; this switch covers only this screen's ids.
        super.onClick(v);
        switch (v.getId()){
            case R.id.type:
                // The menu view is inflated once and reused, shown anchored to descView.
                if (typeMenu == null){
                    typeMenu = new LeadMask(View.inflate(this,R.layout.task_actor_desc_type,null));
                }
                typeMenu.show(descView);
                break;
            case R.id.time:
                // Picking the order already in use skips setType and only closes the menu.
                if (sortType != 1) {
                    sortType = 1;
                    actorFragment.setType(sortType);
                    descView.setText("时间");
                }
                typeMenu.dismiss();
                break;
            case R.id.like:
                if (sortType != 2) {
                    sortType = 2;
                    actorFragment.setType(sortType);
                    descView.setText("点赞");
                }
                typeMenu.dismiss();
                break;
            case R.id.hit:
                if (sortType != 3) {
                    sortType = 3;
                    actorFragment.setType(sortType);
                    descView.setText("鄙视");
                }
                typeMenu.dismiss();
                break;
            case R.id.join_head:
                // The clicked head view's tag holds the user id passed to UserInfoActivity.
                UserInfoActivity.start(this, (String) v.getTag());
                break;
        }
    }
}
