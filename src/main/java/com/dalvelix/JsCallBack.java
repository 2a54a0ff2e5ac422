/*
 * Single-method callback that receives one result string.
 */
package com.dalvelix;

public interface JsCallBack {
	void callBack(String result);
}
