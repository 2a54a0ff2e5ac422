// Stand-in for the Xiaomi Push SDK class com.xiaomi.mipush.sdk.PushMessageReceiver (the SDK is not
// served by any registry here). The app's subclass is declared in the manifest for the actions
// below; the broadcast carries either a MiPushCommandMessage (EXTRA_COMMAND, e.g. the result of
// MiPushClient.registerPush) or a MiPushMessage (EXTRA_MESSAGE), which is handed to the matching
// callback.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	public static final String ACTION_ERROR = "com.xiaomi.mipush.ERROR";
	public static final String EXTRA_COMMAND = "key_command";
	public static final String EXTRA_MESSAGE = "key_message";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		Serializable command = intent.getSerializableExtra(EXTRA_COMMAND);
		if (command instanceof MiPushCommandMessage) {
			onCommandResult(context, (MiPushCommandMessage) command);
			return;
		}
		Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
		if (message instanceof MiPushMessage) {
			onReceiveMessage(context, (MiPushMessage) message);
		}
	}

	public abstract void onReceiveMessage(Context context, MiPushMessage message);

	public abstract void onCommandResult(Context context, MiPushCommandMessage message);
}
