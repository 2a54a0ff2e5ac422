/*
 * Reacts to a broadcast by copying saved push settings from the app's private SharedPreferences
 * into an Intent, then starts PushService with that Intent. It does this only when the
 * httpPushEnable preference is true; otherwise nothing is started. Each stored setting travels as
 * an extra named after its preference key, with a default used when the preference is absent. A
 * few extras are fixed values instead of stored ones.
 */
package com.caltatec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.caltatec.pushsocket.PushService;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Common.logD("JJDDLog","BootReceiver");
		Intent config = new Intent(context, PushService.class);
		// The file name comes from a string resource, so this reads the same file as any code that
		// writes preferences under that resource name.
		SharedPreferences share = context.getSharedPreferences(context.getString(R.string.JJDD_CONFIG), Context.MODE_PRIVATE);
		Common.logD("JJDDLog","httpPushEnable="+share.getBoolean("httpPushEnable", false));
		
		// A missing preference defaults to false, so with no saved settings no service is started.
		if (!share.getBoolean("httpPushEnable", false)) {
			Common.logD("JJDDLog","httpPushEnable false don't startPush");
		} else {
			
			config.putExtra("action", "connect");
			config.putExtra("host", share.getString("host", ""));
			Common.logD("JJDDLog","BootReceiver   host:"+share.getString("host", ""));
			config.putExtra("port", share.getInt("port", 8000));
			config.putExtra("timeout", share.getInt("timeout", 45000));	
			config.putExtra("reconnectDelay", share.getInt("reconnectDelay", 0));			
			// 1000*60*1 evaluates to 60000; heartDelay below uses the same default.
			config.putExtra("pushInterval",share.getInt("pushInterval", 1000*60*1));
			config.putExtra("loginString", share.getString("loginString", ""));
			config.putExtra("enableGetOffineMessage", share.getBoolean("enableGetOffineMessage", false));
			config.putExtra("disablePushSound", share.getBoolean("disablePushSound", false));
			config.putExtra("httpPushUID", share.getString("httpPushUID", ""));
			config.putExtra("httpPushSex", share.getString("httpPushSex", ""));
			config.putExtra("httpPushToken",share.getString("httpPushToken", ""));
			Common.logD("JJDDLog","BootReceiver   httpPushToken:"+share.getString("httpPushToken", ""));
			config.putExtra("httpPushURL", share.getString("httpPushURL", ""));
			config.putExtra("httpPushInterval", share.getInt("httpPushInterval", 600));
			// This branch only runs when httpPushEnable is stored as true, so the true default is
			// never used and the extra is always true.
			config.putExtra("httpPushEnable", share.getBoolean("httpPushEnable", true));
			// Like clientRunning below, this is a fixed false and does not come from preferences.
			config.putExtra("ignoreFirstHttpPush", false);
			
			
			config.putExtra("status", share.getInt("status", 1));
			config.putExtra("start", share.getInt("start", 22));
			config.putExtra("end", share.getInt("end", 10));
			config.putExtra("heartDelay", share.getInt("heartDelay",1000*60*1));
			config.putExtra("clientRunning", false);
			config.putExtra("socketPushEnable", share.getBoolean("socketPushEnable", false));
			
			//lbs
			config.putExtra("lbsHttpPushEnable", true);
			// The LBS enable flag, this 600 interval and the two zero diffs are fixed; lbsMode is
			// read from preferences.
			config.putExtra("lbsPushInterval", 600);
			config.putExtra("minLngDiff", 0.0);
			config.putExtra("minLatDiff", 0.0);
			config.putExtra("lbsMode", share.getInt("lbsMode", 1));
			config.putExtra("androidConfigVersion", share.getString("androidConfigVersion",""));
			// This is the one stored setting whose extra key differs from its preference key,
			// which is Common.COOKIE_KEY.
			config.putExtra("cookie",share.getString(Common.COOKIE_KEY,""));

			
			config.putExtra("lbsHttpOnOpenEnable", share.getBoolean("lbsHttpOnOpenEnable", false));
			config.putExtra("desiredAccuracy", share.getInt("desiredAccuracy", 0));
			// getFloat throws ClassCastException if this key was saved with another type.
			config.putExtra("distanceFilter", share.getFloat("distanceFilter", 0.0f));
			config.putExtra("lbsProvider", 1);

			context.startService(config);
		}
		
	}
}
