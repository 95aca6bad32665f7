/*
 * Merges the gallery and camera paths into one array before the superclass sets up, and shows each
 * photo from its local file. On done, every photo is queued for upload with the same task id and
 * description. The queue is then saved and all uploads are started. Finally the screen hands over
 * to the upload list and closes.
 */
package com.dalrara.topic.publish;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalrara.topic.activity11.UpListActivity;
import com.dalrara.topic.bean.UpPhotoBean;
import com.dalrara.topic.service.UpImage;
import com.dalrara.util.TomoUtil;
import com.dalrara.util.UpPhotoManager;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The join post screen for photos from the gallery ("imgs") or the camera ("imgpath"): it shows
 * them as TopicJoinPiclibPostActivity does, and done() puts each photo with the description in the
 * upload queue (util.UpPhotoManager), which uploads it and adds it to the topic (204); the upload
 * list opens.
 */
public class TopicJoinPostActivity extends TopicJoinPiclibPostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Gallery paths come first and the camera path last; with neither extra the array is
        // empty.
        List<String> paths = new ArrayList<String>();
        if (getIntent().hasExtra("imgs")) {
            paths.addAll(Arrays.asList(getIntent().getStringArrayExtra("imgs")));
        }
        if (getIntent().hasExtra("imgpath")) {
            paths.add(getIntent().getStringExtra("imgpath"));
        }
        String[] photos = paths.toArray(new String[paths.size()]);
        // The same array goes under both "imgs" and "ids", replacing the original "imgs", so the
        // superclass sees local paths under both keys.
        getIntent().putExtra("imgs", photos).putExtra("ids", photos);
        super.onCreate(savedInstanceState);
    }

    /** The photos are files on the phone: each is shown from its file. */
    @Override
    void setImg(ImageView iv, String path, String tag, int size, int pos) {
        // The bitmap comes from TomoUtil.BitmapSmall with size for both sides.
        iv.setImageBitmap(TomoUtil.BitmapSmall(this, path, size, size));
    }

    @Override
    public void done(View v) {
        UpPhotoManager manager = UpImage.getUpPhotoManager();
        // Each photo gets its own bean, but all of them share topic_id and the description as it
        // reads at the moment of the tap.
        for (String path : imgs) {
            UpPhotoBean bean = new UpPhotoBean(path, null);
            bean.setTask_id(topic_id);
            bean.setDescribe(et_desc.getText().toString());
            manager.addUp(bean);
        }
        // A failed save is only logged, and startUpAll still runs afterwards.
        try {
            manager.save();
        } catch (DbException e) {
            e.printStackTrace();
        }
        manager.startUpAll();
        startActivity(new Intent(this, UpListActivity.class));
        finish();
    }
}
