package com.caltatec.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the web client (needs ACCESS_NETWORK_STATE).
 */
public class NetworkHelper {

	private static NetworkHelper sInstance = null;

	private final ConnectivityManager mConnectivity;

	private NetworkHelper(Context context) {
		mConnectivity = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static synchronized NetworkHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NetworkHelper(context);
		}
		return sInstance;
	}

	/** True when some network is connected now. */
	public boolean isConnected() {
		if (mConnectivity == null) {
			return false;
		}
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
