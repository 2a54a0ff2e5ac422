package com.net.listener;

import com.net.request.Request;

/**
 * 
 * 
 * 请求执行生命周期
 * 
 */
public interface RequsetListener<T> {

	/**
	 * 请求执行前回调
	 */
	void onPreExecute();

	/**
	 * 进程回调
	 * 
	 * @param uploadedSize
	 *            已上传大小
	 * @param totalSize
	 *            总大小
	 */
	void onProgressUpdate(long uploadedSize, long totalSize);

	/**
	 * 请求接口之前切换线程回调
	 */
	void onBeforeBackground(Request request);

	/**
	 * 请求接口之后切换线程回调
	 */
	void onAfterBackground(T data);

	/**
	 * 请求执行完成回调
	 */
	void onPostExecuteEnd(T data);

	/**
	 * 请求执行取消回调
	 */
	void onCancle();

}
