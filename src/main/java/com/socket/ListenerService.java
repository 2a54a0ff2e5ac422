/*
 * Started service that, on each start request, schedules a wake-up alarm that fires
 * AlarmReceiverService every mHeartDelay milliseconds.
 */
package com.socket;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ListenerService extends Service {

	public static final String TAG = "ListenerService";
	public static final int ONGOING_NOTIFICATION = 1;

	public static int mHeartDelay = 5000;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startHeartThread();
		return START_STICKY;
	}

	public synchronized void startHeartThread() {
		Intent intent = new Intent("com.socket.Alarm1");
		intent.setClass(ListenerService.this, AlarmReceiverService.class);
		// The request code, intent and flags are the same on every call, so setRepeating replaces
		// the earlier alarm rather than adding one. mHeartDelay is read here, so a changed value
		// applies at the next start.
		PendingIntent pi = PendingIntent.getBroadcast(ListenerService.this, ONGOING_NOTIFICATION, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), ListenerService.mHeartDelay, pi);
	}

}
