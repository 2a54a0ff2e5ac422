/*
 * Runs IRequestSender jobs one at a time from a static queue. postRequest appends a job and, when
 * isTop shows nothing is running, pops the first job and posts it with the application context.
 * The next job starts only when popRequest is called again. When popRequest finds the queue empty
 * and isOver is set, setActivity reports VideoImgEntity.resultList to the WebCommon page through
 * the success or error JS callback, then resets the state.
 */
package com.util;

import android.app.Activity;
import android.content.Context;

import com.api.func.CallBackUtils;
import com.api.intent.IntentMedia;
import com.google.gson.Gson;
import com.caltatec.MyApp;
import com.caltatec.web.WebCommon;
import com.video.VideoImgEntity;

import java.util.LinkedList;

public class UtilQueue {
	
	public interface IRequestSender {
		public void post(Context c);
	}
	public static final String TAG = "UtilQueue";

	/**
	 * 5 × 60 × 1000 = 300000 ms, that is five minutes.
	 */
	public static final int requestexecutetimed = 5 * 60 * 1000;

	// 当前正在运行的请求数目
	public static int runningRequestCount = 0;

	// 设置同时运行的请求个数
	public static final int maxRunningRequestCount = 1;
	/**
	 * Used first in, first out through addLast and removeFirst. addRequestToRequestQueue puts a
	 * job at the front to run next.
	 */
	public static LinkedList<IRequestSender> requestStack = new LinkedList<IRequestSender>();
	/**
	 * True when no request is running. postRequest starts a job only while it is true, and
	 * popRequest sets it back to true when the queue runs dry.
	 */
	public static boolean isTop = true;
	public static Activity mAct;
	/**
	 * Must be true for an empty queue in popRequest to trigger the final report. It is reset to
	 * false after reporting.
	 */
	public static boolean isOver = false;
	public static void setActivity(Activity activity){
		mAct = activity;
		if(requestStack.size() == 0){
			((WebCommon)mAct).sendMessage(2);
			if(VideoImgEntity.resultList.size() > 0){
				String param=new Gson().toJson(VideoImgEntity.resultList);
				((WebCommon)mAct).invokeJs(CallBackUtils.getFunc(IntentMedia.intentValue.get("successFunc"),param));
			}else{
				// Gson serializes the Java string "[]", so the callback gets the JSON string
				// "\"[]\"", not an empty array.
				String param = new Gson().toJson("[]");
				((WebCommon)mAct).invokeJs(CallBackUtils.getFunc(IntentMedia.intentValue.get("errorFunc"), param));
			}
			isTop = true;
			isOver = false;
			// Clears the results after reporting, so the next batch starts empty.
			VideoImgEntity.resultList.clear();
		}else{
			((WebCommon)mAct).sendMessage(3);
		}
	}
	public synchronized void removeRequestFromRequestQueue(IRequestSender request) {
		requestStack.remove(request);
	}
	public synchronized static void addRequestToLastOfRequestQueue(IRequestSender request) {
		requestStack.addLast(request);
	}

	public synchronized static void popRequest() {
		if (requestStack.size() > 0) {
			IRequestSender r = requestStack.removeFirst();
			// post runs while holding the class lock.
			r.post(MyApp.gApp);
		} else {
			if(requestStack.size() == 0 && isOver){
				setActivity(mAct);
			}
			isTop = true;
		}
	}

	public static void postRequest(IRequestSender request) {
		addRequestToLastOfRequestQueue(request);

		if (isTop == true) {
			isTop = false;
			popRequest();
		}
	}

	public synchronized static void addRequestToRequestQueue(IRequestSender request) {
		requestStack.addFirst(request);
	}
}
