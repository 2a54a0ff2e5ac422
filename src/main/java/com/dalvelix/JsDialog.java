/*
 * Bridge methods that page JavaScript calls to show alerts, confirms, tips and a loader, to open
 * time, date, area, list, menu and picker selectors, and to start a download and install. Each
 * method takes a single String and returns void.
 */
package com.dalvelix;

import android.webkit.JavascriptInterface;

/**
 * js dialog 方法
 * 
 * 
 */
public interface JsDialog {
	@JavascriptInterface
	void showAlert(String str);

	@JavascriptInterface
	void showAlertTips(String str);

	@JavascriptInterface
	void showConfirm(String str);

	@JavascriptInterface
	void showAlertDialog(String str);

	@JavascriptInterface
	void showConfirmDialog(String str);

	@JavascriptInterface
	void showLoader(String str);

	@JavascriptInterface
	void hideLoader(String str);

	@JavascriptInterface
	void showTips(String str);

	@JavascriptInterface
	void selectTime(String str);

	@JavascriptInterface
	void selectPicker(String str);

	@JavascriptInterface
	void selectDate(String str);

	@JavascriptInterface
	void selectArea(String str);

	@JavascriptInterface
	void downLoadInstall(String str);

	@JavascriptInterface
	void selectList(String str);

	@JavascriptInterface
	void selectMenu(String str);
}
