/*
 * Shows the screen that follows a published album and lets the user share it or leave. The two
 * static launchers put the album id, image path, task title and description into the intent, and
 * only launchWithAward adds an award extra. onCreate rebuilds an Album from those extras and picks
 * the award or no-award layout by whether that extra is present; the share buttons pass that album
 * to WXEntryActivity.share.
 */
package com.dalrara.topic.activity.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalrara.topic.R;
import com.dalrara.topic.activity.BaseActivity;
import com.dalrara.topic.bean.Album;
import com.dalrara.topic.utils.AppUtils;
import com.dalrara.topic.wxapi.WXEntryActivity;

public class AlbumPublishDoneActivity extends BaseActivity{

    private Album album;

    /**
     * Leaving out the award extra is what makes onCreate choose the no-award layout.
     */
    public static void launchWithoutAward(Context context, String albumId, String remotePath, String taskTitle, String desc){
        Intent intent = new Intent(context, AlbumPublishDoneActivity.class);
        intent.putExtra("com.dalrara.topic.Constants.album_id", albumId);
        intent.putExtra("com.dalrara.topic.activity.task.AlbumPublishAwardActivity.path", remotePath);
        intent.putExtra("com.dalrara.topic.Constants.task_title", taskTitle);
        intent.putExtra("com.dalrara.topic.activity.task.AlbumPublishAwardActivity.desc", desc);
        context.startActivity(intent);
    }

    /**
     * The award string is shown as given with "元收益" appended, so an award of "5" reads "5元收益".
     */
    public static void launchWithAward(Context context, String albumId, String award, String remotePath, String taskTitle, String desc){
        Intent intent = new Intent(context, AlbumPublishDoneActivity.class);
        intent.putExtra("com.dalrara.topic.Constants.album_id", albumId);
        intent.putExtra("com.dalrara.topic.activity.task.AlbumPublishAwardActivity.award", award);
        intent.putExtra("com.dalrara.topic.activity.task.AlbumPublishAwardActivity.path", remotePath);
        intent.putExtra("com.dalrara.topic.Constants.task_title", taskTitle);
        intent.putExtra("com.dalrara.topic.activity.task.AlbumPublishAwardActivity.desc", desc);
        context.startActivity(intent);
    }

    //返回是否带有奖励金额
    private boolean loadAlbumFromIntent(){
        // A fresh Album is built on each call from the current intent only; any absent string
        // extra is read as null.
        album = new Album();
        Intent intent = getIntent();
        album.setId(intent.getStringExtra("com.dalrara.topic.Constants.album_id"));
        // The author name comes from the signed-in user, not from the intent, so
        // AppUtils.getCurrentUser() must return a user here.
        album.setReal_name(AppUtils.getCurrentUser().getNick());
        album.setTopic_name(intent.getStringExtra("com.dalrara.topic.Constants.task_title"));
        album.setDescription(intent.getStringExtra("com.dalrara.topic.activity.task.AlbumPublishAwardActivity.desc"));
        album.setSimg(intent.getStringExtra("com.dalrara.topic.activity.task.AlbumPublishAwardActivity.path"));
        // Only the key's presence counts: launchWithAward always puts it, even when the award
        // passed in is null.
        return intent.hasExtra("com.dalrara.topic.activity.task.AlbumPublishAwardActivity.award");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Both share cases hand the same album to WXEntryActivity.share and differ only in the
            // second argument.
            case R.id.share_wx:
                if(album != null)
                    WXEntryActivity.share(AlbumPublishDoneActivity.this,0,album);
                break;
            case R.id.share_circle:
                if(album != null)
                    WXEntryActivity.share(AlbumPublishDoneActivity.this,1,album);
                break;
            case R.id.go_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        // The album must be loaded first, because the value it returns is what selects the layout.
        if (loadAlbumFromIntent()) {
            setContentView(R.layout.activity_album_publish_award);
            ((TextView) findViewById(R.id.album_award)).setText(getIntent().getStringExtra("com.dalrara.topic.activity.task.AlbumPublishAwardActivity.award") + "元收益");
        } else {
            setContentView(R.layout.activity_album_publish_no_award);
        }
    }
}
