/*
 * Stand-in for the Yuntongxun IM SDK's ECNotifyReceiver (not served by any registry; an IM
 * service is not rebuilt, so nothing sends these broadcasts on its own): the app's subclass is
 * told of each IM broadcast it receives. The broadcasts and their extras:
 *   ACTION_CALL_ARRIVED         "com.yuntongxun.ecsdk.action.CALL_ARRIVED"
 *                               the whole intent goes to onCallArrived
 *   ACTION_NOTIFICATION_CLICKED "com.yuntongxun.ecsdk.action.NOTIFICATION_CLICKED"
 *                               EXTRA_NOTIFY_ID (int), EXTRA_FROM_USER (String)
 *   ACTION_MESSAGE              "com.yuntongxun.ecsdk.action.MESSAGE"
 *                               EXTRA_MESSAGE (ECMessage) -> onReceivedMessage
 *   ACTION_MESSAGE_NOTIFY       "com.yuntongxun.ecsdk.action.MESSAGE_NOTIFY"
 *                               EXTRA_MESSAGE (ECMessageNotify) -> onReceiveMessageNotify
 *   ACTION_GROUP_NOTICE         "com.yuntongxun.ecsdk.action.GROUP_NOTICE"
 *                               EXTRA_MESSAGE (ECGroupNoticeMessage) -> onReceiveGroupNoticeMessage
 *   ACTION_SOFT_VERSION         "com.yuntongxun.ecsdk.action.SOFT_VERSION"
 *                               EXTRA_VERSION (String), EXTRA_DESC (String), EXTRA_FORCE (boolean)
 * where EXTRA_NOTIFY_ID = "notify_id", EXTRA_FROM_USER = "from_user", EXTRA_MESSAGE = "message",
 * EXTRA_VERSION = "version", EXTRA_DESC = "desc", EXTRA_FORCE = "force".
 * Other actions are ignored.
 */
package com.yuntongxun.ecsdk.booter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

public abstract class ECNotifyReceiver extends BroadcastReceiver {
    public static final String ACTION_CALL_ARRIVED = "com.yuntongxun.ecsdk.action.CALL_ARRIVED";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.yuntongxun.ecsdk.action.NOTIFICATION_CLICKED";
    public static final String ACTION_MESSAGE = "com.yuntongxun.ecsdk.action.MESSAGE";
    public static final String ACTION_MESSAGE_NOTIFY = "com.yuntongxun.ecsdk.action.MESSAGE_NOTIFY";
    public static final String ACTION_GROUP_NOTICE = "com.yuntongxun.ecsdk.action.GROUP_NOTICE";
    public static final String ACTION_SOFT_VERSION = "com.yuntongxun.ecsdk.action.SOFT_VERSION";
    public static final String EXTRA_NOTIFY_ID = "notify_id";
    public static final String EXTRA_FROM_USER = "from_user";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_VERSION = "version";
    public static final String EXTRA_DESC = "desc";
    public static final String EXTRA_FORCE = "force";

    private Context context;

    /** The context of the broadcast being handled. */
    public Context getContext() {
        return context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();
        if (ACTION_CALL_ARRIVED.equals(action)) {
            onCallArrived(context, intent);
        } else if (ACTION_NOTIFICATION_CLICKED.equals(action)) {
            onNotificationClicked(context, intent.getIntExtra(EXTRA_NOTIFY_ID, 0), intent.getStringExtra(EXTRA_FROM_USER));
        } else if (ACTION_MESSAGE.equals(action)) {
            onReceivedMessage(context, (ECMessage) intent.getParcelableExtra(EXTRA_MESSAGE));
        } else if (ACTION_MESSAGE_NOTIFY.equals(action)) {
            onReceiveMessageNotify(context, (ECMessageNotify) intent.getParcelableExtra(EXTRA_MESSAGE));
        } else if (ACTION_GROUP_NOTICE.equals(action)) {
            onReceiveGroupNoticeMessage(context, (ECGroupNoticeMessage) intent.getParcelableExtra(EXTRA_MESSAGE));
        } else if (ACTION_SOFT_VERSION.equals(action)) {
            onSoftVersion(context, intent.getStringExtra(EXTRA_VERSION), intent.getStringExtra(EXTRA_DESC),
                    intent.getBooleanExtra(EXTRA_FORCE, false));
        }
    }

    public abstract void onCallArrived(Context context, Intent intent);

    public abstract void onNotificationClicked(Context context, int notifyId, String fromUser);

    public abstract void onReceivedMessage(Context context, ECMessage msg);

    public abstract void onReceiveMessageNotify(Context context, ECMessageNotify msg);

    public abstract void onReceiveGroupNoticeMessage(Context context, ECGroupNoticeMessage msg);

    /** A newer IM SDK version is offered; nothing to do by default. */
    public void onSoftVersion(Context context, String newVersion, String desc, boolean updateForce) {
    }
}
