/*
 * Shows a single image full screen in a PhotoView, loading it from the "URL" intent extra. Tapping
 * the image closes the screen.
 */
package com.dalrara.topic.activity11;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.bm.library.PhotoView;
import com.lidroid.xutils.BitmapUtils;
import com.dalrara.topic.R;

public class AlbumBigImgActivity extends AppCompatActivity {




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar so the image can fill the whole display.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_album_big_img);
        PhotoView photoView = (PhotoView)this.findViewById(R.id.bigImage);
        photoView.enable();
        Log.e("URL", String.valueOf(this.getIntent().getStringExtra("URL")));
        // The xUtils BitmapUtils instance fetches the image asynchronously and sets it on the view
        // when it arrives.
        new BitmapUtils(this).display(photoView,this.getIntent().getStringExtra("URL"));
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumBigImgActivity.this.finish();
            }
        });
    }
}
