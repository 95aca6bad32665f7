/*
 * Confirmation screen: done() opens MyHomeActivity, then finishes this activity so Back does not
 * return here.
 */
package com.dalrara.topic.mycenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrara.BaseActivity;
import com.dalrara.topic.R;

public class UploadOKActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_ok);
    }

    public void done(View v){
        startActivity(new Intent(this, MyHomeActivity.class));
        finish();
    }
}
