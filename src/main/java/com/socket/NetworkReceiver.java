/*
 * Responds to connectivity changes, boot completion and device unlock. While the network is
 * connected it starts or reconnects the socket under the same conditions as AlarmReceiverService.
 * It also uploads the MiPush registration id until an upload has succeeded.
 */
package com.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.db.XmlDB;
import com.caltatec.MyApp;
import com.socket.series.SocketHandler;
import com.socket.series.SocketWorker;
import com.task.MsgSendTask;
import com.solnevel.framework.util.Trace;
import com.util.UtilNet;

/**
 * 网络变化
 * 
 */
public class NetworkReceiver extends BroadcastReceiver {
	final static String NETWORK_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	final static String POWERN_ON_ACTION = "android.intent.action.BOOT_COMPLETED";
	final static String LOCK_CHANGE_ACTION = "android.intent.action.USER_PRESENT";

	@Override
	public void onReceive(Context context, Intent intent) {
		// 启动socket
		Trace.i("SocketWorker", "intent.getAction():" + intent.getAction());
		// Only connectivity changes with the network up run MsgSendTask; boot and unlock skip it.
		if (NETWORK_CHANGE_ACTION.equals(intent.getAction())) {
			if (UtilNet.getInstance(context).isConnected()) {
				new MsgSendTask().execute();
			}
		}

		if (POWERN_ON_ACTION.equals(intent.getAction()) || LOCK_CHANGE_ACTION.equals(intent.getAction()) || NETWORK_CHANGE_ACTION.equals(intent.getAction())) {
			if (UtilNet.getInstance(context).isConnected()) {
				Trace.i("SocketWorker", "网络连接上了.");
				Trace.i("SocketWorker", "SocketWorker.isSocketRunning: " + SocketWorker.isSocketRunning);
				if ((!SocketWorker.isSocketRunning && context.getSharedPreferences("mPermanent", 0).getInt("mLoginSign", 0) == 1 && !MyApp.isKickOut)
						|| (!SocketWorker.isSocketRunning && context.getSharedPreferences("mPermanent", 0).getInt("isBeforeSocket", -1) == 1)) {
					Trace.i("SocketWorker", "SocketWorker.isReconnected: " + SocketWorker.isReconnected);
					// isReconnected selects reConnectSocket over startSocket, as in
					// AlarmReceiverService.
					if (SocketWorker.isReconnected) {
						SocketHandler.getInstance(context).reConnectSocket();
					} else {
						SocketHandler.getInstance(context).startSocket();
					}
				}
				// isUpload stays false until uploadRegId's request succeeds, so each qualifying
				// broadcast retries the upload.
				if(!XmlDB.getInstance(context).getKeyBooleanValue("isUpload", false)){
					MiMessageReceiver.uploadRegId(context);
				}
			} else {
				Trace.i("SocketWorker", "网络连接不上.");
			}
		}
	}

}
