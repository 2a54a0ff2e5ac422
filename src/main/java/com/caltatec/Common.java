/*
 * Holds app-wide values: log tags, timeouts, download stop codes, preference keys and version
 * fields. It also has logging and toast helpers whose bodies are empty, so calls to them have no
 * effect. Other classes read these fields directly; BootReceiver uses COOKIE_KEY as a preference
 * key and logD for tracing. showCameraErrorDialog is the only helper that shows anything: a dialog
 * that cannot be cancelled. Several fields are public and non-final, so any class can reassign
 * them and every reader sees the change.
 */
package com.caltatec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * log config
 */
public class Common
{
	private static final String TAG = "DebugUtil";
	public static final boolean DEBUG = false;
	public static final String LOG_TAG = "JJDDLog";
	public static final String CACHE_TAG = "test";
	public static final String SHARE_TAG = "share";
	public static final String PUSH_TAG = "JJDDPush";
	public static final String HTTPPUSH = "HTTPPUSH";
	public static final String LBS_TAG = "Location";
	public static final String LOGO_TAG = "Logo";
	public static final String PHOTO_TAG = "Photo";
	public static final String PHOTO_GRADE_TAG = "PhotoGrade";
	public static final String CHAT_TAG = "chat";
	public static final String VIDEO_TAG = "Video";
	public static final String TALK_TAG = "ui_talk";
	public static final String NEARBY_TAG = "NearBy";
	public static final String localUrlHead = "";
	public static final String webUrlHead = "";
	
	public static final int mDefaultImgZipVer =  -1;
	public static final int mDefaultJsCssZipVer = -1;
	public static final int mDefaultJsCsVer = -1;
	
	public static final boolean ENABLE_HEADER_FOOTER_SYNC = true;
	public static final boolean IS_SHOW_DEBUT_TOAST = false;
	public static final boolean SHAKE_LOCAL_DB = true;
	public static final String packageName = "small";
	public static final String channelId = "";
	public static final String mCookieKey = "Cookie";
	public static final String mAgentKey = "User-Agent";
	public static String OAUTH_URL_KEY = "mUrlKey";
	public static int PERSONAL_PHOTO = 1;
	public static int SORT_BY_TIME = 1;
	public static int SORT_BY_DISTANCE = 2;
	public static String mUpgradeKey = "mFirstUpgrade";
	/**
	 * Not final, so reassigning it changes which preference BootReceiver reads the cookie from.
	 */
	public static String COOKIE_KEY = "mLoginCookie";
	public static boolean isOauthFinish = true;
	public static boolean SHOW_DOWN_INFO = false; 
	
	// global memory
	public static Context gContext;
	
	public static final int ERROR_PAGE_4_HTML = 0;
	public static final int ERROR_PAGE_4_RESOURCE_OFFEN = 1;
	public static final int ERROR_PAGE_4_RESOURCE_UNOFFEN = 2;
	/**
	 * mSdcardPath, mCachePath and versionName also start as null until assigned.
	 */
	public static String mSdcardPath;
	public static String mCachePath;
	public static final String LOCAL_PATH = "";
	public static final int mDefaultImgVer =  1;
	public static String versionName;
	/**
	 * 1000 * 10 evaluates to 10000; the following timeouts work out to 10000, 20000 and 40000.
	 */
	public static final int CONNECTION_TIME_OUT = 1000 * 10;
	public static final int SOCKET_TIME_OUT = 1000 * 10;
	public static final int LONG_WAIT_TIME = 1000 * 20;
	public static final int SHOW_TIME = 2000;
	public static final int DIALOG_TIME_OUT = 1000 * 40;
	public static final int CONNECT_NUM = 0;
	/**
	 * The download result codes are distinct (0, 1, 2, 3 and UNZIP_FAIL_STOP 10), so a single int
	 * can report which outcome occurred.
	 */
	public static final int DOWN_FINISHED = 0;
	public static final int DOWN_BACK_STOP = 1;
	public static final int DOWN_NET_STOP = 2;
	public static final int DOWN_ERROR_STOP = 3;
	public static final int UNZIP_FAIL_STOP = 10;
	
	/**
	 * Starts at -1, like the mDefault version values above, until it is assigned.
	 */
	public static int versionCode = -1;
	public static String buildTime = "2012-03-27 17:29";
	public static final String buildVersion = "0024";
	
	public static String mChatVoiceSuffix = ".spx";
	
	public static boolean touchFocusable = false;
	
	/** Debug logging; disabled in this build. */
	public static void logD(String text) {
	}
	
	/** Debug logging; disabled in this build. */
	public static void logD(String tag, String text) {
	}

	/** Error logging; disabled in this build. */
	public static void logE(String text) {
	}
	
	/** Error logging; disabled in this build. */
	public static void logE(String tag , String text) {
	}
	
	/** Debug toast; disabled in this build. */
	public static void show(Context mClient,String show) {
	}
	
	/** Debug toast; disabled in this build. */
	public static void show(Context mClient,int show_id) {
	}
	
	public static void showCameraErrorDialog(Context ctx) {
		// The builder is tied to ctx, and Android can only attach a dialog to an Activity context,
		// so an application context fails when show runs.
		AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
		dlg.setMessage(R.string.CAMERA_ERROR_HINT);
		dlg.setTitle(R.string.HINT);
		// Back and outside touches do not close the dialog; the OK button, which dismisses it, is
		// the only way out.
		dlg.setCancelable(false);
		
		dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlg.create();
		// Builder.show creates the dialog and displays it.
		dlg.show();
	}
}
