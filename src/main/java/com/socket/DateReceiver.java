/*
 * Reacts to date-change and time-set broadcasts. For a logged-in user it fetches the socket
 * configuration again and then broadcasts a socket-connected action.
 */
package com.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.db.XmlDB;
import com.entity.ParamSocketEntity;
import com.google.gson.Gson;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;

/**
 * 
 * 1）系统时间改变后 2）手动修改系统时间
 * 
 */
public class DateReceiver extends BroadcastReceiver {

	private static final String TAG = "DateReceiver";

	public static String DataChangeStr = "android.intent.action.DATE_CHANGED";
	public static String DataSetStr = "android.intent.action.TIME_SET";

	@Override
	public void onReceive(Context context, Intent intent) {
		Trace.i(TAG, "DateReceiver: " + intent.getAction());
		if (DataChangeStr.equals(intent.getAction()) || DataSetStr.equals(intent.getAction())) {
			// 只有登录了才去请求
			if (context.getSharedPreferences("mPermanent", 0).getInt("mLoginSign", 0) == 1) {
				refreshSocketConfig(context);

				Intent ii = new Intent("com.meiliyue.socket.connected");
				context.sendBroadcast(ii);
			}

		}
	}

	/**
	 * Issues a GET for the socket settings. The callback keeps only the socket part of the reply,
	 * storing it both as Gson JSON under the mSocket key in XmlDB and in ParamInit.mParamSocket,
	 * so the two copies match.
	 */
	public static void refreshSocketConfig(final Context mCon) {
		Request request = new Request("http://mapi.example/config/socket");
		request.setHttpType("GET");
		request.setCallback(new JsonCallback<ParamSocketEntity>() {
			@Override
			public void callback(ParamSocketEntity mBack) {
				XmlDB.getInstance(mCon).saveKey("mSocket", new Gson().toJson(mBack.socket));
				ParamInit.mParamSocket = mBack.socket;
			}
		}.setBackType(ParamSocketEntity.class));
		request.execute(mCon);
	}

}
