/*
 * Downloads an update package from a given URL into the external storage root as Tomo.apk and
 * shows its progress in one status-bar notification. It offers an install action only when the
 * downloaded archive has this app's package name and signatures. startUpdate packs the URL into an
 * intent, which onHandleIntent unpacks on the IntentService worker thread and passes to
 * downloadApk. The notification builder and manager are fields set on first use and shared by the
 * progress and completion callbacks. These callbacks all post under notification id 0, so each
 * update replaces the previous one.
 */
package com.dalrara.topic.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.lidroid.xutils.util.LogUtils;
import com.squareup.okhttp.Request;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.MainActivity;
import com.dalrara.topic.utils.OkHttpUtils;
import com.dalrara.topic.utils.callback.FileCallback;

import java.io.File;
import java.util.Arrays;

public class UpDataVersionService extends IntentService {


    public UpDataVersionService() {
        super("UpDataVersionService");
    }

    /**
     * onHandleIntent acts only on intents carrying this action, so startUpdate is the way to
     * request a download.
     */
    private static final String ACTION_UPDATE = "com.dalrara.topic.service.action.UpData";

    private static final String EXTRA_URL = "com.dalrara.topic.service.extra.URL";

    public static void startUpdate(Context context, String url) {
        Intent intent = new Intent(context, UpDataVersionService.class);
        intent.setAction(ACTION_UPDATE);
        intent.putExtra(EXTRA_URL, url);
        context.startService(intent);
    }

    int progress;
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;

    /**
     * Starts with an indeterminate bar because no size is known yet, and tapping it opens
     * MainActivity.
     */
    private void initNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle("正在下载...")
                .setProgress(100, 0, true)
                .setContentText("正在准备...")
                .setTicker("正在下载")
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setOngoing(false)
                .setSmallIcon(R.mipmap.logo_48)
                .setContentIntent(getMainActivityIntent());
        notificationManager.notify(0, notificationBuilder.build());
    }


    private void downloadApk(String url) {
        // Only the first call in this service instance builds the notification; later calls reuse
        // it.
        if (notificationManager == null)
            initNotification();
        OkHttpUtils.get().url(url).build().execute(new FileCallback(Environment.getExternalStorageDirectory().getAbsolutePath(), "Tomo.apk") {

            @Override
            public void inProgress(float fraction) {
                // Reposts only when the whole percentage changes: fraction 0.456 gives 45, and a
                // later 0.459 also gives 45, so nothing is sent for it.
                if (progress != (int) (fraction * 100)) {
                    LogUtils.e(progress++ + "");
                    progress = (int) (fraction * 100);
                    notificationBuilder.setProgress(100, progress, false).setContentText(progress + "%");
                    notificationManager.notify(0, notificationBuilder.build());
                }
            }

            @Override
            public void onResponse(File response) {
                // An archive that fails the package name or signature check is deleted, and the
                // notification stays at its last progress.
                if (!isSignedLikeThisApp(response)) {
                    response.delete();
                    return;
                }
                // A maximum of 0 removes the bar, and the tap action now installs the file at the
                // same Tomo.apk path.
                notificationBuilder.setProgress(0, 0, false)
                        .setContentText("点击安装")
                        .setContentTitle("下载完成")
                        .setContentIntent(getInstallIntent());
                notificationManager.notify(0, notificationBuilder.build());
            }

            @Override
            public void onError(Request request, Exception e) {
            }
        });
    }

    /**
     * True only when the archive parses, has at least one signature, names this app's package, and
     * its signature array equals the installed one element by element in the same order. A missing
     * file or a failed lookup of the installed package gives false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        if (apk == null || !apk.isFile()) {
            return false;
        }
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private PendingIntent getMainActivityIntent() {
        return PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    final PendingIntent getInstallIntent() {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        // Must match the directory and file name that downloadApk writes to.
        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Tomo.apk")),
                "application/vnd.android.package-archive");
        return PendingIntent.getActivity(this, 1, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPDATE.equals(action)) {
                String url = intent.getStringExtra(EXTRA_URL);
                downloadApk(url);
            }
        }
    }
}
