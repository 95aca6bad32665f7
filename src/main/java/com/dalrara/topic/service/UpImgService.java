/*
 * Runs pending photo uploads in the background and saves unfinished photos to the database when
 * the service is destroyed. When an intent with its upload action arrives, it tells the shared
 * UpPhotoManager singleton to start uploads. The manager is held in a static field that
 * getPhotoManager fills.
 */
package com.dalrara.topic.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.exception.DbException;
import com.dalrara.topic.utils.UpPhotoManager;

import java.util.List;

public class UpImgService extends IntentService {


    public UpImgService() {
        super("UpImgService");
    }

    private static final String ACTION_UPLOAD = "com.dalrara.topic.service.action.BAZ";

    private static UpPhotoManager photoManager;

    /**
     * Synchronized so that concurrent first calls store one instance; the field then outlives each
     * service instance.
     */
    public static synchronized UpPhotoManager getPhotoManager() {
        if (photoManager == null) {
            photoManager = UpPhotoManager.getInstance();
        }
        return photoManager;
    }

    public static void startService(Context context) {
        Intent intent = new Intent(context, UpImgService.class);
        intent.setAction(ACTION_UPLOAD);
        context.startService(intent);
    }

    /**
     * Matches by class name against every running service the system reports; a null or empty list
     * means not running.
     */
    public static boolean isServiceRunning(Context context) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (serviceList == null || serviceList.size() == 0) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(UpImgService.class.getName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    @Override
    public void onDestroy() {
        try {
            if (photoManager != null) {
                // Keeps unfinished photos when the service ends; a database error is only logged,
                // and shutdown continues.
                photoManager.save();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void uploadPending() {

        // Reads the static field directly, so getPhotoManager must have run earlier in this
        // process.
        photoManager.startUploads();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPLOAD.equals(action)) {
                uploadPending();
            }
        }
    }
}
