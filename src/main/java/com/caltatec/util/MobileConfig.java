package com.caltatec.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Facts about the installed package and the device, as the user agent, the crash reports and
 * the page (client.getWidth/getHeight/getVersionCode) report them.
 */
public class MobileConfig {

	private static MobileConfig sInstance = null;

	private final Context mContext;

	private MobileConfig(Context context) {
		Context app = context.getApplicationContext();
		mContext = app != null ? app : context;
	}

	public static synchronized MobileConfig getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MobileConfig(context);
		}
		return sInstance;
	}

	private PackageInfo packageInfo() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** versionCode of the installed package, 0 if it cannot be read. */
	public int getPkgVerCode() {
		PackageInfo info = packageInfo();
		return info == null ? 0 : info.versionCode;
	}

	/** versionName of the installed package, "" if it cannot be read. */
	public String getPkgVerName() {
		PackageInfo info = packageInfo();
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/** Screen width in pixels. */
	public int getWidth() {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	/** Screen height in pixels. */
	public int getHeight() {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	public String getMobileModel() {
		return Build.MODEL;
	}

	/** Android release, e.g. "4.0.4". */
	public String getMobileOsVersion() {
		return Build.VERSION.RELEASE;
	}
}
