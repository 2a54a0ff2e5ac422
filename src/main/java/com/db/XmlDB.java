package com.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltatec.MyApp;

import java.lang.ref.WeakReference;

/**
 * Key/value settings of the native client (account info, socket and upload settings, lock
 * pattern, switches), kept in the preferences file PREFS_NAME. clear() empties it on logout.
 * <p>
 * getInstance does not touch the context it is given: an Activity calls it from a field
 * initializer, before its base context is attached. The preferences are resolved on each use,
 * through the application when it exists.
 */
public class XmlDB {
	public static final String PREFS_NAME = "XmlDB";

	private static XmlDB sInstance;

	/** Fallback for resolving the preferences when the application object is not set yet. */
	private WeakReference<Context> mContextRef;

	private XmlDB(Context context) {
		mContextRef = new WeakReference<Context>(context);
	}

	public static synchronized XmlDB getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new XmlDB(context);
		} else if (context != null && sInstance.mContextRef.get() == null) {
			sInstance.mContextRef = new WeakReference<Context>(context);
		}
		return sInstance;
	}

	private SharedPreferences getPref() {
		Context context = MyApp.gApp;
		if (context == null) {
			Context given = mContextRef.get();
			if (given == null) {
				throw new IllegalStateException("XmlDB used before the application started");
			}
			context = given.getApplicationContext() != null ? given.getApplicationContext() : given;
		}
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void saveKey(String key, String value) {
		getPref().edit().putString(key, value).commit();
	}

	public void saveKey(String key, int value) {
		getPref().edit().putInt(key, value).commit();
	}

	public void saveKey(String key, boolean value) {
		getPref().edit().putBoolean(key, value).commit();
	}

	public String getKeyStringValue(String key, String defValue) {
		try {
			return getPref().getString(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	public int getKeyIntValue(String key, int defValue) {
		try {
			return getPref().getInt(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	public boolean getKeyBooleanValue(String key, boolean defValue) {
		try {
			return getPref().getBoolean(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	/** Removes every setting (logout and kick-out). */
	public void clear() {
		getPref().edit().clear().commit();
	}
}
