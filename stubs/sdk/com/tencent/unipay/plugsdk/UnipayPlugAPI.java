// Stand-in for the Tencent Unipay plug-in SDK class com.tencent.unipay.plugsdk.UnipayPlugAPI (the SDK
// is not served by any registry here). No Tencent payment service can be reached, so every payment
// comes back unpaid (PAYRESULT_ERROR / PAYSTATE_PAYERROR) through the callback on the main thread.
// Only a test may set another outcome, through setResponseForTests.
package com.tencent.unipay.plugsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UnipayPlugAPI {

	private static volatile UnipayResponse sTestResponse;

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private IUnipayServiceCallBackPro mCallBack;
	private boolean mBound;

	public UnipayPlugAPI(Context context) {
		mContext = context;
	}

	/**
	 * For tests only: the outcome the next payments report instead of the unpaid one (null restores
	 * it). App code must not call this.
	 */
	public static void setResponseForTests(UnipayResponse response) {
		sTestResponse = response;
	}

	public void setCallBack(IUnipayServiceCallBackPro callBack) {
		mCallBack = callBack;
	}

	/** Connects to the payment service; here it only marks the API ready for payments. */
	public void bindUnipayService() {
		mBound = true;
	}

	public void unbindUnipayService() {
		mBound = false;
	}

	/**
	 * Buys goods described by tokenUrl for the given user and session; the outcome goes to the
	 * callback (an error when bindUnipayService was not called).
	 */
	public void SaveGoods(String userId, String userKey, String sessionId, String sessionType, String zoneId,
			String pf, String pfKey, String tokenUrl, int resId) {
		final UnipayResponse r;
		UnipayResponse test = sTestResponse;
		if (mBound && test != null) {
			r = test;
		} else {
			r = new UnipayResponse();
			r.resultCode = UnipayResponse.PAYRESULT_ERROR;
			r.payState = UnipayResponse.PAYSTATE_PAYERROR;
			r.resultMsg = mBound ? "payment service unavailable" : "service not bound";
		}
		final IUnipayServiceCallBackPro cb = mCallBack;
		mMainHandler.post(new Runnable() {
			public void run() {
				if (cb != null) {
					cb.UnipayCallBack(r);
				}
			}
		});
	}
}
