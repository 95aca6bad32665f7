/*
 * Shows the award earned by a newly published album and lets the user share that album. onCreate
 * reads the album id, task id and award amount from the launching intent and shows the amount with
 * a fixed text suffix. Each share path first calls TomoUtil.goLoginReg: a true result closes the
 * screen, otherwise WXEntryActivity is started with an action flag, the album's share URL and an
 * award type, and this screen closes too.
 */
package com.dalrara.topic.activity11;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dalrara.topic.R;
import com.dalrara.topic.wxapi.WXEntryActivity;
import com.dalrara.util.TomoUtil;

public class AlbumPublishAwardActivity extends Activity {
    String taskid;
    String albumid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_publish_award);
        // Null when the launcher sent no ALBUMID; string concatenation would then put the text
        // null at the end of the share URL.
        albumid = getIntent().getStringExtra("ALBUMID");
        taskid = getIntent().getStringExtra("TASKID");
        TextView award = (TextView) findViewById(R.id.album_award);
        // JoinTask fills AWARD with the server's money string; with no AWARD extra the label reads
        // null followed by the suffix.
        award.setText(getIntent().getStringExtra("AWARD")+"元收益");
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
        if(TomoUtil.goLoginReg(this)){
            finish();
        }
        else {
            Intent intent = new Intent(this,WXEntryActivity.class);
            intent.putExtra("action_flag","share2weixin");
            // The URL is share_detail followed directly by the album id, with no separator added
            // here.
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
            intent.putExtra("action_flag","share2pengyouquan");
            intent.putExtra("weburl",TomoUtil.share_detail+albumid);
            intent.putExtra("award_type","3");
            startActivity(intent);
            finish();
        }
    }
    public void go2task(View v){
        finish();
    }
}
