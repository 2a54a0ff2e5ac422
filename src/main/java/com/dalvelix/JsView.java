/*
 * Bridge methods that page JavaScript calls to set the title, the left and right buttons, the
 * background color and scrolling behavior.
 */
package com.dalvelix;

import android.webkit.JavascriptInterface;

public interface JsView {
	@JavascriptInterface
	void setTitle(String str);

	@JavascriptInterface
	void setLeftButton(String str);

	@JavascriptInterface
	void setRightButton(String str);

	@JavascriptInterface
	void setUpOverScroll(String str);

	/**
	 * Takes a String, unlike JsRule.setDownRefresh(boolean), so a class that implements both
	 * interfaces needs both.
	 */
	@JavascriptInterface
	void setDownRefresh(String str);

	@JavascriptInterface
	void hideLeftButton(String str);
	
	@JavascriptInterface
	void setBgColor(String str);
	
	

}
