/*
 * Bridge methods that page JavaScript calls to upload photos, record and play voice, record video
 * and cutVideoPhoto. Each takes one String.
 */
package com.dalvelix;

import android.webkit.JavascriptInterface;

/**
 * js media方法
 * 
 * 
 */
public interface JsMedia {


	@JavascriptInterface
	void uploadPhoto(String str);

	@JavascriptInterface
	void recordVoice(String str);

	@JavascriptInterface
	void playVoice(String str);

	@JavascriptInterface
	void cutVideoPhoto(String str);
	
	@JavascriptInterface
	void recordVideo(String str);
	
}
