/*
 * Shows the screen for a published album that earned no award and lets the user share it. It
 * matches the award screen except that no amount is read or shown. Each share button calls
 * TomoUtil.goLoginReg first: true closes the screen, false starts WXEntryActivity with the share
 * action and the album's URL, then closes.
 */
package com.dalrara.topic.activity11;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dalrara.topic.R;
import com.dalrara.topic.wxapi.WXEntryActivity;
import com.dalrara.util.TomoUtil;

public class AlbumPublishNoAwardActivity extends Activity {
    String taskid;
    String albumid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_publish_no_award);
        albumid = getIntent().getStringExtra("ALBUMID");
        taskid = getIntent().getStringExtra("TASKID");

    }
    /** The layout shared with the newer done screen calls onClick; its buttons lead here. */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.share_wx:
                share2weixin(v);
                break;
            case R.id.share_circle:
                share2pengyouquan(v);
                break;
        }
    }

    public void share2weixin(View v){
        Log.e("TAG"," share2weixin()");
        // A true result from goLoginReg closes this screen without sharing, and nothing here
        // starts the share afterwards.
        if(TomoUtil.goLoginReg(this)){
            finish();
        }
        else {
            Intent intent = new Intent(this,WXEntryActivity.class);
            intent.putExtra("action_flag","share2weixin");
            intent.putExtra("weburl",TomoUtil.share_detail+albumid);
            intent.putExtra("award_type","3");
            startActivity(intent);
            finish();
        }
    }
    public void share2pengyouquan(View v){
        Log.e("TAG"," share2pengyouquan()");
        if(TomoUtil.goLoginReg(this)){
            finish();
        }
        else {
            Log.e("TAG"," share2pengyouquan()");
            Intent intent = new Intent(this,WXEntryActivity.class);
            // Only action_flag differs from share2weixin; the URL and award type are the same.
            intent.putExtra("action_flag","share2pengyouquan");
            intent.putExtra("weburl",TomoUtil.share_detail+albumid);
            intent.putExtra("award_type","3");
            startActivity(intent);
            finish();
        }
    }
    /**
     * Only closes this screen, returning to whatever screen lies beneath it.
     */
    public void go2task(View v){
        finish();
    }
}
