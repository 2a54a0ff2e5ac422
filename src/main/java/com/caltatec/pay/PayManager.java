package com.caltatec.pay;

import com.alipay.PartnerConfig;
import com.caltatec.JJDDClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment bridge of the web client: init adds the JS interface "pay" to the body page, like the
 * other managers add theirs. No payment channel is set up in this build (the partner keys in
 * com.alipay.PartnerConfig are empty), so every request is answered as not paid; nothing is
 * charged and nothing is unlocked.
 */
public class PayManager {

	/** Reply status: the order was not paid. */
	public static final int STATUS_UNPAID = 0;

	private final JJDDClient mClient;
	private PayJsInterface mPayJsInterface;

	public PayManager(JJDDClient client) {
		mClient = client;
	}

	public void init() {
		mPayJsInterface = new PayJsInterface();
		mClient.mBodyWebView.addJavascriptInterface(mPayJsInterface, "pay");
	}

	/** True only when a payment channel is configured. */
	public boolean isPayAvailable() {
		return PartnerConfig.PARTNER.length() > 0 && PartnerConfig.SELLER.length() > 0
				&& PartnerConfig.RSA_PRIVATE.length() > 0;
	}

	public class PayJsInterface {

		/**
		 * params: a JSON object of the order; its "callback" names the page function that gets
		 * the result {"status":0,"msg":...}. The order is never paid here.
		 */
		public void pay(String params) {
			String callback = null;
			try {
				callback = new JSONObject(params).optString("callback", null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (callback == null || callback.length() == 0) {
				return;
			}
			JSONObject result = new JSONObject();
			try {
				result.put("status", STATUS_UNPAID);
				result.put("msg", isPayAvailable() ? "unpaid" : "payment unavailable");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mClient.mViewManager.mViewJsInterface.callJs("bodyView", callback, result.toString());
		}
	}
}
