package com.caltatec.main.factory;

import android.app.Activity;

import com.caltatec.main.FragmentDate;
import com.dalvelix.RequestCallback;
import com.entity.DateBack;
import com.net.callback.JsonCallback;
import com.net.request.Request;

import java.util.HashMap;

/**
 * Requests of the dates list page (FragmentDate).
 */
public class HomeNet {
	private Activity mAct;
	private RequestCallback mCallback;

	public HomeNet(Activity act) {
		mAct = act;
	}

	public void setCallBackListener(RequestCallback callback) {
		mCallback = callback;
	}

	/**
	 * One page of the dates list: GET url with the page's parameters (page, begin_id, filters;
	 * values already URL-encoded by the caller). The reply, or null on failure, goes to
	 * requestCompleted(FragmentDate.DiaryList, ...).
	 */
	public void getActs(String url, HashMap<String, Object> params) {
		if (url == null) {
			deliver(null);
			return;
		}
		Request request = new Request(url);
		request.setHttpType("GET");
		// A copy: the request adds its own parameters (_ua) to the map it is given.
		request.setUrlParam(params == null ? new HashMap<String, Object>() : new HashMap<String, Object>(params));
		request.setCallback(new JsonCallback<DateBack>() {
			@Override
			public void callback(DateBack back) {
				deliver(back);
			}

			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				deliver(null);
			}
		}.setBackType(DateBack.class));
		request.execute(mAct);
	}

	private void deliver(DateBack back) {
		if (mCallback != null && mAct != null && !mAct.isFinishing()) {
			mCallback.requestCompleted(FragmentDate.DiaryList, back);
		}
	}
}
