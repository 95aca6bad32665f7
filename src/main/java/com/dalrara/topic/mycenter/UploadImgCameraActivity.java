package com.dalrara.topic.mycenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.dalrara.BaseActivity;
import com.dalrara.topic.R;

public class UploadImgCameraActivity extends BaseActivity {
    String tag = "[UploadImgCameraActivity]";
    ImageView imgshow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_img_camera);

        imgshow = (ImageView) findViewById(R.id.img);
        // Expects a file path in the "imgpath" extra.
        String imgPath = getIntent().getStringExtra("imgpath");
        Log.d(tag, imgPath);
        // decodeFile returns null if the file cannot be decoded, which leaves the view empty.
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        imgshow.setImageBitmap(bitmap);
    }

    /**
     * Only logs. Nothing is sent.
     */
    public void uploadimg(View v){
        Log.d(tag, "upload");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_upload_img_camera, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_settings){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
