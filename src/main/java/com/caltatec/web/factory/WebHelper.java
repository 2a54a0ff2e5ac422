package com.caltatec.web.factory;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;

import com.caltatec.web.FragmentVip;

/**
 * Shared set-up of the app's WebViews (FragmentHome, FragmentVip, WebCommon).
 */
public class WebHelper {

	/**
	 * Post data as "k=v&..." : a JSON object {"k":"v",...} is turned into pairs, other text is
	 * kept, empty gives null (the same rule as FragmentVip's).
	 */
	public static String bornPostParam(String reqParam) {
		return FragmentVip.bornPostParam(reqParam);
	}

	/** JavaScript and DOM storage on (the pages call the "android" bridge), no zoom, UTF-8. */
	@SuppressLint("SetJavaScriptEnabled")
	public static void initWebSettings(WebSettings settings) {
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
	}
}
