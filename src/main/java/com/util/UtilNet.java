package com.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state.
 */
public class UtilNet {

    private static UtilNet sInstance;
    private Context mContext;

    private UtilNet(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    public static synchronized UtilNet getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UtilNet(context);
        }
        return sInstance;
    }

    /**
     * True when the active network is connected (or connecting is done).
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
