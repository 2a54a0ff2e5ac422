/*
 * Bridge methods that page JavaScript calls for location, area and POI lookups, client info, cache
 * get and set, user info and logout. Each takes one String. refreshHome matches the method in
 * JsCommon, so one implementation serves both interfaces.
 */
package com.dalvelix;

import android.webkit.JavascriptInterface;

public interface JsInfo {

	@JavascriptInterface
	void getLocationArea(String str);

	@JavascriptInterface
	void getPoi(String str);

	@JavascriptInterface
	void setUserInfo(String str);

	@JavascriptInterface
	void getArea(String str);

	@JavascriptInterface
	void getClientInfo(String str);

	@JavascriptInterface
	void cacheGet(String str);

	@JavascriptInterface
	void cacheSet(String str);

	@JavascriptInterface
	void logout(String str);

	@JavascriptInterface
	void superTopUser(String str);

	@JavascriptInterface
	void refreshHome(String str);

	@JavascriptInterface
	void getMeetAddrInfo(String str);

	@JavascriptInterface
	void getLocation(String str);

	@JavascriptInterface
	void qqpayInit(String str);
}
