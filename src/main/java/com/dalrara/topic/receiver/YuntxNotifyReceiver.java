/*
 * Turns instant-messaging SDK callbacks into intents for the nested NotifyService. Each intent
 * carries an operation code under "service_opt_code", 1 for incoming calls and 2 for messages, and
 * message intents add a type under "message_type" (17 message, 19 group notice, 20 notify) with
 * the SDK object under "sdk_im_message". NotifyService checks the code and passes only code 2 to
 * dispatchOnReceiveMessage, which reads the object matching the type. A notification click opens
 * MainActivity with the sender's id instead of going through the service.
 */
package com.dalrara.topic.receiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dalrara.topic.activity.MainActivity;
import com.lidroid.xutils.util.LogUtils;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.booter.ECNotifyReceiver;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

/**
 * 云通讯通知
 */
public class YuntxNotifyReceiver extends ECNotifyReceiver {

    /**
     * The code goes into "service_opt_code"; receiveImp drops intents whose code is 0, so callers
     * pass a nonzero value.
     */
    public Intent buildServiceIntent(int resultCode) {
        LogUtils.e("buildServiceAction");
        Intent intent = new Intent(getContext(), NotifyService.class);
        intent.putExtra("service_opt_code", resultCode);
        return intent;
    }

    /**
     * Always uses operation code 2, which receiveImp routes to dispatchOnReceiveMessage;
     * messageType must not be -1, which the service treats as a missing type.
     */
    public Intent buildMessageIntent(int messageType) {
        LogUtils.e("buildServiceAction");
        Intent intent = buildServiceIntent(2);
        intent.putExtra("message_type", messageType);
        return intent;
    }


    /**
     * 将来电转交给NotifyService
     * @param context     {@link Context}
     * @param intent      来电参数
     */
    @Override
    public void onCallArrived(final Context context, Intent intent) {
        LogUtils.e("buildServiceAction");
        Intent msgIntent = buildServiceIntent(1);
        // All extras of the call intent are copied onto the service intent under operation code 1.
        msgIntent.putExtras(intent);
        context.startService(msgIntent);
    }

    @Override
    public void onNotificationClicked(Context context, int notifyId, String fromUser) {
        LogUtils.e("buildServiceAction");
        LogUtils.d("onNotificationClicked notifyType " + notifyId+" ,sender "+fromUser);
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.putExtra("Main_Session", fromUser);
        // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP with
        // CLEAR_TOP reuses a MainActivity already in the task and clears what is above it rather
        // than stacking a new one.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mainIntent);
    }

    /**
     * 接收群消息通知事件
     */
    @Override
    public void onReceiveGroupNoticeMessage(Context context, ECGroupNoticeMessage msg) {
        LogUtils.e("buildServiceAction");
        Intent intent = buildMessageIntent(19);
        // Stored under the key that dispatchOnReceiveMessage reads back with getParcelableExtra
        // for type 19.
        intent.putExtra("sdk_im_message", msg);
        context.startService(intent);
    }
    
    /**
     * 接收IM消息通知回调
     */
    @Override
    public void onReceiveMessageNotify(Context context, ECMessageNotify msg) {
        LogUtils.e("buildServiceAction");
        Intent intent = buildMessageIntent(20);
        intent.putExtra("sdk_im_message", msg);
        context.startService(intent);
    }
    
    /**
     * 接收IM消息
     */
    @Override
    public void onReceivedMessage(Context context, ECMessage msg) {
        LogUtils.e("buildServiceAction");
        Intent intent = buildMessageIntent(17);
        intent.putExtra("sdk_im_message", msg);
        context.startService(intent);
    }

    @Override
    public void onSoftVersion(Context context, String newVersion, String desc, boolean updateForce) {
        LogUtils.e("buildServiceAction");
        // Only logs, then leaves version handling to the base receiver.
        super.onSoftVersion(context, newVersion, desc, updateForce);
    }

    /**
     * 通知消息接收Service 这个Service仅仅是一个通知的桥梁
     */
    public static class NotifyService extends Service {

        public static final String TAG = "ECSDK_Demo.NotifyService";

        @Override
        public IBinder onBind(Intent intent) {
            // The service is only started with intents, never bound.
            return null;
        }

        @Override
        public void onStart(Intent intent, int startId) {
            super.onStart(intent, startId);
            receiveImp(intent);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            LogUtils.v(String.format("onStartCommand flags :%d startId :%d intent %s", flags, startId, intent));
            receiveImp(intent);
            return super.onStartCommand(intent, flags, startId);
        }

        /**
         * 处理Service收到的intent
         *
         * @param receiveIntent 接收intent
         */
        private void receiveImp(Intent receiveIntent) {
            // The intent can be null when the system restarts the service.
            if (receiveIntent == null) {
                LogUtils.e("receiveImp receiveIntent == null");
                return;
            }
            LogUtils.i( "intent:action "+
                    receiveIntent.getAction());

            // A missing code reads as 0 and is rejected.
            int optCode = receiveIntent.getIntExtra("service_opt_code", 0);
            if(optCode == 0) {
                LogUtils.e("receiveImp invalid opcode.");
                return;
            }
            switch (optCode) {
                case 2:
                    dispatchOnReceiveMessage(receiveIntent);
                    break;
                default:
                    break;
            }
        }

        /**
         * 接收IM消息通知
         *
         * @param it {@link Intent}
         */
        private void dispatchOnReceiveMessage(Intent it) {
            if(it == null) {
                LogUtils.e("dispatch receive message fail.");
                return ;
            }
            // A missing type reads as -1 and ends dispatch.
            int msgType = it.getIntExtra("message_type", -1);
            if(msgType == -1) {
                return ;
            }
            // Each type reads the class its receiver callback stored: 17 an ECMessage, 19 an
            // ECGroupNoticeMessage, 20 an ECMessageNotify.
            switch (msgType) {
                case 17:
                    ECMessage msg = it.getParcelableExtra("sdk_im_message");
                    break;
                case 19:
                    ECGroupNoticeMessage groupNoticeMessage =  it.getParcelableExtra("sdk_im_message");
                    break;
                case 20:
                    ECMessageNotify notifyMsg = it.getParcelableExtra("sdk_im_message");
                    break;
                default:
                    break;
            }

        }

    }
}
