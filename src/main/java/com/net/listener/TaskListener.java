package com.net.listener;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * 请求接口之前切换线程回调
 *
 */
public  interface TaskListener {
	/**
	 * 请求接口回调
	 */
	void onTaskRun(WeakReference<AsyncTask> wef, Context context);
}
