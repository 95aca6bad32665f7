/*
 * Reads the version-check JSON from the "updataInfo" extra and passes its "url" to startUpdate of
 * UpDataVersionService.
 */
package com.dalrara.topic.service;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update download under the name the older screens start: extra "updataInfo" holds the data
 * of the version check (1000), whose "url" UpDataVersionService downloads.
 */
public class UpData extends UpDataVersionService {

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Unparsable JSON or a missing "url" is only logged, and no download starts.
            startUpdate(this, new JSONObject(intent.getStringExtra("updataInfo")).getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
