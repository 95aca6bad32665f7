/*
 * Handles push broadcasts keyed by an integer "action" extra: 10001 carries a payload byte array,
 * decoded with the platform default charset and appended with a newline to the static payloadLog,
 * while 10002 carries a client id that is only logged; other actions are ignored.
 */
package com.dalrara.topic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lidroid.xutils.util.LogUtils;

/**
 * 个推
 */
public class PushReceiver extends BroadcastReceiver {
	
	/**
	 * 保存收到的透传数据
	 */
	public static StringBuilder payloadLog = new StringBuilder();

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
		switch (bundle.getInt("action")) {

		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				String data = new String(payload);

				Log.d("GetuiSdkDemo", "receiver payload : " + data);
				payloadLog.append(data);
				payloadLog.append("\n");
			}

			break;

		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");
			LogUtils.e(cid);
			break;

		default:
			break;
		}
	}

}
