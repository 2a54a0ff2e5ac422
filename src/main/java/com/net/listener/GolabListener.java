/*
 * Hooks applied to every connection HttpUrlHelper opens, adding shared headers and cookies, plus a
 * global callback handler.
 */
package com.net.listener;

import com.net.request.IGlobalCallbackHandle;

import java.net.HttpURLConnection;

/**
 * 
 * 
 * 全局变量设置
 * 
 */
public interface GolabListener {

	void setGlobalHeader(HttpURLConnection conn);

	void setGlobalCookie(HttpURLConnection conn);

	IGlobalCallbackHandle getGlobalCallbackHandle();

}
