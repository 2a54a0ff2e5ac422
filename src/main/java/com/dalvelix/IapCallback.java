/*
 * Single callback that receives two JSON objects, passed as orderId and productCode.
 */
package com.dalvelix;

import org.json.JSONObject;

/**
 * 客户端返回的情况
 */
public interface IapCallback {
	public void billFinish(JSONObject orderId, JSONObject productCode);
}
