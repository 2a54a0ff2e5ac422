/*
 * Fired by the repeating alarm that ListenerService schedules, this receiver restarts the socket
 * connection when the network is up and no socket is running.
 */
package com.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caltatec.MyApp;
import com.socket.series.SocketHandler;
import com.socket.series.SocketWorker;
import com.solnevel.framework.util.Trace;
import com.util.UtilNet;

public class AlarmReceiverService extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (UtilNet.getInstance(context).isConnected()) {
			// A start needs the socket to be stopped, and also either a stored login flag of 1
			// with no kick-out, or an isBeforeSocket flag of 1.
			if ((!SocketWorker.isSocketRunning && context.getSharedPreferences("mPermanent", 0).getInt("mLoginSign", 0) == 1 && !MyApp.isKickOut)
					|| (!SocketWorker.isSocketRunning && context.getSharedPreferences("mPermanent", 0).getInt("isBeforeSocket", -1) == 1)) {
				Trace.i("SocketWorker", "SocketWorker.isReconnected: " + SocketWorker.isReconnected);
				if (SocketWorker.isReconnected) {
					SocketHandler.getInstance(context).reConnectSocket();
				} else {
					SocketHandler.getInstance(context).startSocket();
				}
			}
		}else{
			Trace.i("SocketWorker", "网络连接不上.");
		}
	}

}
