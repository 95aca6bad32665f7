/*
 * Turns the album page's extras into the single extra the big-image screen reads. It picks one URL
 * out of the array and puts it under "URL" before the superclass's onCreate runs.
 */
package com.dalrara.topic.publish;

import android.os.Bundle;

import com.dalrara.topic.activity11.AlbumBigImgActivity;
import com.dalrara.util.TomoUtil;

/**
 * The big image (activity11.AlbumBigImgActivity) under the name the album page starts: it shows
 * the picture at "index" of the album's pictures.
 */
public class AlbumBigImgsActivity extends AlbumBigImgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String[] imgs = getIntent().getStringArrayExtra(TomoUtil.intent_param_albumBigImg);
        // An absent "index" gives 0, the first picture; index 2 of five pictures gives the third
        // URL.
        getIntent().putExtra("URL", imgs[getIntent().getIntExtra("index", 0)]);
        super.onCreate(savedInstanceState);
    }
}
