/*
 * Builds and sends the people-search requests for the online list and the nearby list, each in two
 * variants: one on the Request/JsonCallback stack and one on the Volley-based GsonRequest stack.
 * Every request reads its filters and paging cursors from the FragmentNear given to the
 * constructor and runs against that fragment's activity. Results go back through a single
 * RequestCallback: online requests report code 1 on success and 2 on failure, and nearby requests
 * report 3 and 4. If no listener is set when a response arrives, the result or failure is dropped.
 */
package com.caltatec.near.factory;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.entity.NearBack;
import com.caltatec.near.FragmentNear;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.dalvelix.RequestCallback;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 附近界面网络请求封装类
 */
public class NearNet {
	public static final String TAG = "NearNet";

	/**
	 * Supplies every filter and paging value read below. It must be non-null, because each request
	 * method dereferences it without a check.
	 */
	private FragmentNear mCon;

	/**
	 * The callbacks read this field when a response arrives, not when the request is sent. So a
	 * listener set later through setCallBackListener still receives responses that are already in
	 * flight.
	 */
	RequestCallback callBackListener;

	/**
	 * 功能描述：在线附近的人网络请求
	 */
	public void getOnLineList(String mPostData) {

		Request request = new Request("http://api.service.example/search/online");
		// A parsed NearBack reaches the listener as code 1 with the body. Any exception reaches it
		// as code 2 with null, so the listener must null-check the payload.
		request.setCallback(new JsonCallback<NearBack>() {


							@Override
							public void callback(NearBack mNearBack) {

								if (callBackListener != null) {
									callBackListener.requestCompleted(
											1,
											mNearBack);
								}
							}

							@Override
							public void onHasAnyException(Throwable ex) {
								super.onHasAnyException(ex);
								if (callBackListener != null) {
									callBackListener.requestCompleted(
											2,
											null);
								}
							}
				}.setBackType(NearBack.class));
		// last_id is sent on every call, including when mPostData replaces the filters, so paging
		// still advances under a raw query string.
		request.addPostParam("last_id", mCon.mLastId);

		Trace.i("Near", "FragmentNear mPostData: " + mPostData);

		// A null or empty mPostData means the filters are built from the fragment. Otherwise
		// mPostData is added whole and sex, videoauth, location and part are all skipped.
		if (TextUtils.isEmpty(mPostData)) {

			// sex is sent only for the values 0, 1 or 2. Any other value leaves the parameter out.
			if (mCon.onLineSex == 0 || mCon.onLineSex == 1
					|| mCon.onLineSex == 2) {
				request.addPostParam("sex", mCon.onLineSex);
			}

			// videoauth is sent only when the flag is exactly 1.
			if (mCon.onLineVideo == 1) {
				request.addPostParam("videoauth", mCon.onLineVideo);
			}

			// Province and city are URL-encoded as UTF-8. Java requires UTF-8 support, so the
			// catch is not expected to run. part sits outside the try, so it is added either way.
			try {
				if (!TextUtils.isEmpty(mCon.mProv)) {
					request.addPostParam("loc_prov", URLEncoder.encode(mCon.mProv, "UTF-8"));
				}

				if (!TextUtils.isEmpty(mCon.mCity)) {
					request.addPostParam("loc_city", URLEncoder.encode(mCon.mCity, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (!TextUtils.isEmpty(mCon.onLinePart)) {
				request.addPostParam("part", mCon.onLinePart);
			}

		} else {
			request.addPostParam(mPostData);
		}
		request.execute(mCon.getActivity());

	}
	/**
	 * 功能描述：在线附近的人网络请求
	 */
	public void getOnLineList1(String mPostData) {

		// Uses the same parameters and listener codes as getOnLineList, parsed into NearBack
		// through GsonRequest. Unlike getOnLineList, province and city are added as plain strings
		// without URLEncoder.
		BaseRequest<NearBack> mBaseRequest = new GsonRequest<NearBack>("http://api.service.example/search/online") {

			@Override
			public void callback(NearBack object) {
				super.callback(object);
				if (callBackListener != null) {
					callBackListener.requestCompleted(1, object);
				}
			}

			@Override
			public void onHasAnyException(VolleyError error) {
				super.onHasAnyException(error);

				if (callBackListener != null) {
					callBackListener.requestCompleted(2, null);
				}
			}
		}.setClazz(NearBack.class);

		mBaseRequest.addPostParam("last_id", mCon.mLastId);
		Trace.i("Near", "FragmentNear mPostData: " + mPostData);
		if (TextUtils.isEmpty(mPostData)) {

			if (mCon.onLineSex == 0 || mCon.onLineSex == 1
					|| mCon.onLineSex == 2) {
				mBaseRequest.addPostParam("sex", mCon.onLineSex);
			}

			if (mCon.onLineVideo == 1) {
				mBaseRequest.addPostParam("videoauth", mCon.onLineVideo);
			}

			if (!TextUtils.isEmpty(mCon.mProv)) {
				mBaseRequest.addPostParam("loc_prov", mCon.mProv);
			}

			if (!TextUtils.isEmpty(mCon.mCity)) {
				mBaseRequest.addPostParam("loc_city", mCon.mCity);
			}

			if (!TextUtils.isEmpty(mCon.onLinePart)) {
				mBaseRequest.addPostParam("part", mCon.onLinePart);
			}

		} else {
			mBaseRequest.addPostParam(mPostData);
		}
		mBaseRequest.execute(mCon.getActivity());

	}

	/**
	 * 功能描述：附近的人网络请求
	 */
	public void getNearList(String mPostData) {
		Request request = new Request("http://api.service.example/search/nearby");
		// Nearby results report code 3 with the body and 4 with null. These codes differ from the
		// online ones, so one listener can tell the two requests apart.
		request.setCallback(new JsonCallback<NearBack>() {

							@Override
							public void callback(NearBack mNearBack) {
								if (callBackListener != null) {
									callBackListener.requestCompleted(3, mNearBack);
								}
							}

							@Override
							public void onHasAnyException(Throwable ex) {
								super.onHasAnyException(ex);
								if (callBackListener != null) {
									callBackListener.requestCompleted(4, null);
								}
							}
				}.setBackType(NearBack.class));
		// Here sex is sent with no range check. mPostData replaces only sex, videoauth and part;
		// location, coordinates and paging below are added in both branches.
		if (TextUtils.isEmpty(mPostData)) {
			request.addPostParam("sex", mCon.nearSex);
			if (mCon.nearVideo == 1) {
				request.addPostParam("videoauth", mCon.nearVideo);
			}
			if (!TextUtils.isEmpty(mCon.nearPart)) {
				request.addPostParam("part", mCon.nearPart);
			}

		} else {
			request.addPostParam(mPostData);
		}
		try {
			if (!TextUtils.isEmpty(mCon.mProv)) {
				request.addPostParam("loc_prov", URLEncoder.encode(mCon.mProv, "UTF-8"));
			}

			if (!TextUtils.isEmpty(mCon.mCity)) {
				request.addPostParam("loc_city", URLEncoder.encode(mCon.mCity, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Longitude comes first. For example, lng 116.4 and lat 39.9 give "116.4,39.9". The pair
		// is sent only when both values are above zero.
		if (mCon.lat > 0 && mCon.lng > 0) {
			request.addPostParam("long_lat", mCon.lng + "," + mCon.lat);
		}
		// The paging cursors are each sent only when non-empty.
		if (!TextUtils.isEmpty(mCon.mLastIndex)) {
			request.addPostParam("last_index", mCon.mLastIndex);
		}
		if (!TextUtils.isEmpty(mCon.mLastUid)) {
			request.addPostParam("last_uid_str", mCon.mLastUid);
		}

		request.execute(mCon.getActivity());

	}

	/**
	 * 功能描述：附近的人网络请求
	 */
	public void getNearList1(String mPostData) {

		// This is the GsonRequest counterpart of getNearList, with the same codes 3 and 4.
		// Province and city are sent without URL encoding.
		BaseRequest<NearBack> mRequest = new GsonRequest<NearBack>("http://api.service.example"
				+ "/search/nearby") {

			@Override
			public void callback(NearBack object) {
				super.callback(object);
				if (callBackListener != null) {
					callBackListener.requestCompleted(3,
							object);
				}
			}

			@Override
			public void onHasAnyException(VolleyError error) {
				super.onHasAnyException(error);
				if (callBackListener != null) {
					callBackListener.requestCompleted(4,
							null);
				}
			}
		}.setClazz(NearBack.class);

		if (TextUtils.isEmpty(mPostData)) {

			mRequest.addPostParam("sex", mCon.nearSex);

			if (mCon.nearVideo == 1) {
				mRequest.addPostParam("videoauth", mCon.nearVideo);
			}
			if (!TextUtils.isEmpty(mCon.nearPart)) {
				mRequest.addPostParam("part", mCon.nearPart);
			}

		} else {
			mRequest.addPostParam(mPostData);
		}
		if (!TextUtils.isEmpty(mCon.mProv)) {
			mRequest.addPostParam("loc_prov", mCon.mProv);
		}

		if (!TextUtils.isEmpty(mCon.mCity)) {
			mRequest.addPostParam("loc_city", mCon.mCity);
		}
		if (mCon.lat > 0 && mCon.lng > 0) {
			mRequest.addPostParam("long_lat", mCon.lng + "," + mCon.lat);
		}
		if (!TextUtils.isEmpty(mCon.mLastIndex)) {
			mRequest.addPostParam("last_index", mCon.mLastIndex);
		}
		if (!TextUtils.isEmpty(mCon.mLastUid)) {
			mRequest.addPostParam("last_uid_str", mCon.mLastUid);
		}

		// getNearList1 is the only request in NearNet that calls setLogAble(true).
		mRequest.setLogAble(true);

		mRequest.execute(mCon.getActivity());

	}

	public NearNet(FragmentNear fragmentNear) {
		this.mCon = fragmentNear;

		init();

	}

	public void init() {

	}

	public void setCallBackListener(RequestCallback mListener) {
		this.callBackListener = mListener;
	}
}
