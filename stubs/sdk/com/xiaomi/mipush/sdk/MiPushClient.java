// Stand-in for the Xiaomi Push SDK class com.xiaomi.mipush.sdk.MiPushClient (the SDK is not served by
// any registry here). No push service exists here: registerPush gives this install a generated
// registration id (kept, so it stays the same) and hands it, as a "register" command result, to the
// app's PushMessageReceiver through a broadcast to the app's own package.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MiPushClient {

	public static final String COMMAND_REGISTER = "register";
	public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
	public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscibe-topic";

	private static final String PREFS = "mipush_stand_in";
	private static final String KEY_REG_ID = "regId";

	/**
	 * Registers this install. Without an app id and key the result carries code 1 and a reason
	 * instead of an id.
	 */
	public static void registerPush(Context context, String appId, String appKey) {
		List<String> args = new ArrayList<String>();
		MiPushCommandMessage result;
		if (appId == null || appId.length() == 0 || appKey == null || appKey.length() == 0) {
			result = new MiPushCommandMessage(COMMAND_REGISTER, args, 1L, "app id or app key missing");
		} else {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String regId = prefs.getString(KEY_REG_ID + appId, null);
			if (regId == null) {
				regId = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(KEY_REG_ID + appId, regId).commit();
			}
			args.add(regId);
			result = new MiPushCommandMessage(COMMAND_REGISTER, args, 0L, null);
		}
		Intent intent = new Intent(result.getResultCode() == 0L ? PushMessageReceiver.ACTION_RECEIVE_MESSAGE
				: PushMessageReceiver.ACTION_ERROR);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, result);
		context.sendBroadcast(intent);
	}
}
