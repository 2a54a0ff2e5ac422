// Stand-in for the Baidu Navi SDK class com.baidu.navisdk.util.common.PreferenceHelper (the SDK is
// not served by any registry here): the navi SDK's own settings, kept in SharedPreferences.
package com.baidu.navisdk.util.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

	private static PreferenceHelper sInstance;
	private final SharedPreferences mPrefs;

	private PreferenceHelper(Context context) {
		mPrefs = context.getSharedPreferences("navi_sdk_prefs", Context.MODE_PRIVATE);
	}

	public static synchronized PreferenceHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PreferenceHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return sInstance;
	}

	public boolean putBoolean(String key, boolean value) {
		return mPrefs.edit().putBoolean(key, value).commit();
	}
}
