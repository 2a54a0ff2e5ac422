// Stand-in for the Baidu Map SDK 2.x class com.baidu.mapapi.BMapManager (the SDK is not served by
// any registry here). The stand-in map draws no tiles and needs no key, so init only checks the
// network the way the SDK does and reports a missing connection to the listener.
package com.baidu.mapapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.mapapi.map.MKEvent;

public class BMapManager {

	private Context mContext;
	private MKGeneralListener mListener;

	public BMapManager(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Keeps the listener; tells it ERROR_NETWORK_CONNECT when no network is connected. Returns
	 * false only when no listener is given.
	 */
	public boolean init(MKGeneralListener listener) {
		if (listener == null) {
			return false;
		}
		mListener = listener;
		if (!isConnected()) {
			mListener.onGetNetworkState(MKEvent.ERROR_NETWORK_CONNECT);
		}
		return true;
	}

	public void destroy() {
		mListener = null;
	}

	private boolean isConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (SecurityException e) {
			// Without ACCESS_NETWORK_STATE the state is unknown: report nothing.
			return true;
		}
	}
}
