/*
 * Stand-in for the Yuntongxun IM SDK's device (not served by any registry; an IM service is not
 * rebuilt): initialising succeeds at once on this device, and a login records the user's id. A
 * message reaches the device only when told to (receive): the app's ECNotifyReceiver is told of it
 * and a notification is raised, whose tap is told back to the receiver as the IM SDK does.
 */
package com.yuntongxun.ecsdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.yuntongxun.ecsdk.booter.ECNotifyReceiver;

public class ECDevice {
    private static boolean initialized;
    private static String loginUser;
    private static int lastNotifyId;

    public interface InitListener {
        void onInitialized();

        void onError(Exception exception);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Never fails here: the context is ignored and onError is never called.
     */
    public static void initial(Context context, InitListener listener) {
        initialized = true;
        listener.onInitialized();
    }

    /**
     * Connects to no server: only the user id is kept for getLoginUser.
     */
    public static void login(ECInitParams params) {
        loginUser = params.getUserid();
    }

    public static String getLoginUser() {
        return loginUser;
    }

    /**
     * A message arrives: ACTION_MESSAGE goes to the app's receiver, and a notification is raised
     * whose tap sends it ACTION_NOTIFICATION_CLICKED with the notification's id and the sender.
     */
    public static void receive(Context context, ECMessage message) {
        String app = context.getPackageName();
        context.sendBroadcast(new Intent(ECNotifyReceiver.ACTION_MESSAGE).setPackage(app)
                .putExtra(ECNotifyReceiver.EXTRA_MESSAGE, message));
        int id = ++lastNotifyId;
        Intent clicked = new Intent(ECNotifyReceiver.ACTION_NOTIFICATION_CLICKED).setPackage(app)
                .putExtra(ECNotifyReceiver.EXTRA_NOTIFY_ID, id)
                .putExtra(ECNotifyReceiver.EXTRA_FROM_USER, message.getFrom());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(id, new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(message.getFrom())
                .setContentText(message.getBody())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, clicked, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }
}
