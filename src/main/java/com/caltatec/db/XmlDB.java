package com.caltatec.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltatec.R;

/**
 * Key/value store of the web client, kept in the SharedPreferences file named by
 * R.string.JJDD_CONFIG (private mode). PushClient writes its push settings to the same file and
 * BootReceiver/PushService read them back, so values saved here (the login cookie, lbs settings)
 * are seen there too.
 */
public class XmlDB {

	private static XmlDB sInstance = null;

	private Context mContext;
	private SharedPreferences mPrefs;

	private XmlDB(Context context) {
		mContext = context;
	}

	/**
	 * The context is only kept here; the preferences are opened on first use, so this may be
	 * called before the context is attached.
	 */
	public static synchronized XmlDB getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new XmlDB(context);
		}
		return sInstance;
	}

	private synchronized SharedPreferences prefs() {
		if (mPrefs == null) {
			Context app = mContext.getApplicationContext();
			if (app == null) {
				app = mContext;
			}
			mPrefs = app.getSharedPreferences(app.getString(R.string.JJDD_CONFIG), Context.MODE_PRIVATE);
			// Drop the reference to an Activity; the application context is enough from now on.
			mContext = app;
		}
		return mPrefs;
	}

	public void saveKeyStringValue(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	public void saveKeyIntValue(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public void saveKeyBooleanValue(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	public String getKeyStringValue(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public int getKeyIntValue(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public boolean getKeyBooleanValue(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}
}
