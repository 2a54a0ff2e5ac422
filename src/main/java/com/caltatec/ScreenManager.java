/*
 * Central navigation helper that starts the app's screens from a calling activity. The instance
 * methods open splash, login, home and chat with a fade animation and optionally finish the
 * caller. The static web helpers open WebCommon with a "url" extra and a "postData" extra. Before
 * sending, they append a "_ua" value built by ParamUtil.bornUa. The first showWeb overload takes
 * the post data as a JSON object; the other helpers take it as a query-style string.
 */
package com.caltatec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.caltatec.chat.Chat;
import com.caltatec.login.Login;
import com.caltatec.login.Splash;
import com.caltatec.login.factory.ParamUtil;
import com.caltatec.main.Home;
import com.caltatec.web.WebCommon;
import com.solnevel.framework.util.Trace;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenManager {
	public static final String TAG = "ScreenManager";
	private static ScreenManager sInstance;

	/**
	 * Lazily creates the single instance on first call and returns that same object afterwards.
	 */
	public static ScreenManager getInstance() {
		if (sInstance == null)
			sInstance = new ScreenManager();
		return sInstance;
	}

	/**
	 * Always finishes the caller, so the splash screen replaces it in the back stack.
	 */
	public void showSplash(Activity activity) {
		Intent intent = new Intent(activity, Splash.class);
		activity.startActivity(intent);
		// Called right after startActivity so the fade applies to this transition.
		activity.overridePendingTransition( R.anim.fadein, R.anim.fadeout );
		activity.finish();
	}

	public void showLogin(Activity activity, boolean isFinished) {
		Intent intent = new Intent(activity, Login.class);
		activity.startActivity(intent);
		activity.overridePendingTransition( R.anim.fadein, R.anim.fadeout );
		
		if (isFinished)
			activity.finish();
	}
	
	public void showHome(Activity activity, boolean isFinished) { 
		Intent intent = new Intent(activity, Home.class);
		activity.startActivity(intent);
		activity.overridePendingTransition( R.anim.fadein, R.anim.fadeout );
		
		if (isFinished) { 
			activity.finish(); 
		}
	}
	
	public void showLoc(Activity activity, boolean isFinished) { 
	}
	
	public void showChat(Activity activity, boolean isFinished) { 
		Intent intent = new Intent(activity, Chat.class);
		activity.startActivity(intent);
		activity.overridePendingTransition( R.anim.fadein, R.anim.fadeout );
		
		if (isFinished) { 
			activity.finish(); 
		}
	}
	
	/**
	 * The post data is sent as JSON text. Unlike the string overloads, "_ua" is always written,
	 * overwriting any existing key.
	 */
	public static void showWeb(Activity mCon, String mUrl, JSONObject mParam, boolean closed) {
		Intent intent = new Intent(mCon, WebCommon.class);
		intent.putExtra("url", mUrl); 
		try {
			// With no caller object, a fresh JSON object holding only "_ua" is sent. Otherwise the
			// caller's own object gains the "_ua" key.
			if (mParam == null) { 
				JSONObject mJson = new JSONObject();
				mJson.put("_ua", ParamUtil.bornUa(mCon, 1));
				intent.putExtra("postData", mJson.toString());
			} else { 
				mParam.put("_ua", ParamUtil.bornUa(mCon, 1));
				intent.putExtra("postData", mParam.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mCon.startActivity(intent);
		if (closed) { 
			mCon.finish();
		}
	}
	
	public static void showWeb(Context context, String mUrl, String mParam) {
		// Appends "&_ua=..." unless "_ua" already occurs anywhere in the string, so "a=1" becomes
		// "a=1&_ua=<value>". A null string is passed through as-is, and an empty string becomes
		// "&_ua=<value>".
		if (mParam != null && !mParam.contains("_ua")) {
			StringBuilder b = new StringBuilder(mParam);
			b.append("&");
			b.append("_ua=");
			b.append(ParamUtil.bornUa(context, 1));
			mParam = b.toString();
		}
		Intent intent = new Intent(context, WebCommon.class);
		intent.putExtra("url", mUrl);
		intent.putExtra("postData", mParam);
		context.startActivity(intent);
	}
	
	public static void showFeedbackWeb(Activity mCon, String mUrl, String mParam,  int requestCode) {
		// Unlike the Context overload, an empty string is left untouched here. The screen is
		// started for a result so the caller receives it under requestCode.
		if (!TextUtils.isEmpty(mParam) && !mParam.contains("_ua")) {
			StringBuilder b = new StringBuilder(mParam);
			b.append("&");
			b.append("_ua=");
			b.append(ParamUtil.bornUa(mCon, 1));
			mParam = b.toString();
		}
		Trace.i("WebCommon", "showWeb mParam: " + mParam);
		Intent intent = new Intent(mCon, WebCommon.class);
		intent.putExtra("url", mUrl);
		intent.putExtra("postData", mParam);
		mCon.startActivityForResult(intent, requestCode);
	}
}
