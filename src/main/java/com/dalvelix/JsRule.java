/*
 * Host-side operations: three sendMessage overloads, URL loading with a method string, running
 * JavaScript, refresh and pull-down refresh control.
 */
package com.dalvelix;

import android.os.Message;

public interface JsRule {

	public void sendMessage(int msgid);

	public void sendMessage(int msgid, Object result);

	public void sendMessage(Message msg);

	public void loadUrl(String url, String method);

	public void invokeJs(String js);

	public void refresh();

	public void setDownRefresh(boolean drawtop);
}
