/*
 * Offers a three-way choice through handlers that take the clicked View: open TaskListActivity,
 * open ImageCheckActivity, or close. Neither opening handler calls finish, so this screen stays
 * beneath the one it opens.
 */
package com.dalrara.topic.activity11;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrara.topic.R;

public class GetMvActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_mv);
    }
    public void goGenMV(View v){
        Intent intent = new Intent(this,TaskListActivity.class);
        startActivity(intent);
    }
    public void goLocalMv(View v){
        Intent intent = new Intent(this,ImageCheckActivity.class);
        startActivity(intent);
    }
    public void goback(View v){
        finish();
    }

}
