/*
 * Request lifecycle hooks: BaseRequest.execute calls onPreExecute before queueing, and delivery
 * calls onPostExecuteEnd or onPostExecuteError before any global or user callback.
 */
package com.solnevel.framework.volley.network.watch;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnevel.framework.volley.request.BaseRequest;

public interface IWatch<T> {
    /** 在请求成功结束后调用*/
	public void onPostExecuteEnd(T json);
	/**
	 * Called on the delivery thread for every failed request, even when the global handler later
	 * stops the user callback.
	 */
	public void onPostExecuteError(VolleyError error);
    /** 在请求开始时调用*/
	public void onPreExecute();
    /** 在请求取消时调用*/
	public void onCancle();
	/** 在请求后台线程刚开始时调用*/
	public void onBeforeBackground(BaseRequest<T> request);
    /** 在请求后台线程结束时调用*/
	public void onAfterBackground(Response<T> response);
}
