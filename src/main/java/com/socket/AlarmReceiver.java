/*
 * On each alarm broadcast, asks the shared SocketHandler to run its heartRelative step, but only
 * while the network is connected.
 */
package com.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.socket.series.SocketHandler;
import com.util.UtilNet;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(UtilNet.getInstance(context).isConnected()){
			SocketHandler.getInstance(context).heartRelative();
		}
	}

}
