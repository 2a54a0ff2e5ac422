package com.caltatec.web.factory;

import android.app.Activity;
import android.text.TextUtils;

import com.caltatec.R;
import com.dalvelix.JsCallBack;
import com.db.XmlDB;
import com.solnevel.framework.util.Trace;
import com.tencent.unipay.plugsdk.IUnipayServiceCallBackPro;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;
import com.tencent.unipay.plugsdk.UnipayResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ wallet payment through the Tencent unipay plug-in. The page first asks for the service
 * (qqpayInit binds unipayAPI with mQQCallBack), then submits an order; the plug-in's result comes
 * back through mQQCallBack to the page that asked, as {"error_code":..,"msg":..} (0 = paid).
 * The account is the QQ login kept under "QQPay" by Login.
 */
public class TecentHelper {
	public static final String TAG = "TecentHelper";

	public static UnipayPlugAPI unipayAPI;

	/** Receives the JSON result of the order in progress. */
	private static JsCallBack sPayCallBack;

	public static IUnipayServiceCallBackPro mQQCallBack = new IUnipayServiceCallBackPro() {
		@Override
		public void UnipayCallBack(UnipayResponse response) {
			Trace.i(TAG, "unipay result " + response.resultCode + " state " + response.payState + " "
					+ response.resultMsg);
			deliver(response.resultCode, response.resultMsg);
		}

		@Override
		public void UnipayNeedLogin() {
			deliver(ERR_NEED_LOGIN, "请先使用QQ登录");
		}
	};

	/** error_code when the plug-in asks for a QQ login first. */
	public static final int ERR_NEED_LOGIN = -2;

	private static void deliver(int code, String msg) {
		JsCallBack cb = sPayCallBack;
		sPayCallBack = null;
		if (cb == null) {
			return;
		}
		JSONObject result = new JSONObject();
		try {
			result.put("error_code", code);
			result.put("msg", msg == null ? "" : msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cb.callBack(result.toString());
	}

	/**
	 * Submits the order of json ({"data":{"token_url":..,"zone_id":..},"successFunc":..}) for the
	 * QQ account that signed in; callback gets the result JSON.
	 */
	public static void pay(Activity act, String json, JsCallBack callback) {
		sPayCallBack = callback;
		String tokenUrl;
		String zoneId;
		try {
			JSONObject data = new JSONObject(json).getJSONObject("data");
			tokenUrl = data.optString("token_url");
			zoneId = data.optString("zone_id", "1");
		} catch (JSONException e) {
			deliver(-1, "订单数据错误");
			return;
		}
		String account = XmlDB.getInstance(act).getKeyStringValue("QQPay", "");
		if (TextUtils.isEmpty(account)) {
			deliver(ERR_NEED_LOGIN, "请先使用QQ登录");
			return;
		}
		String openId, payToken, pf, pfKey;
		try {
			JSONObject qq = new JSONObject(account);
			openId = qq.optString("openid");
			payToken = qq.has("pay_token") ? qq.optString("pay_token") : qq.optString("access_token");
			pf = qq.optString("pf");
			pfKey = qq.optString("pfkey");
		} catch (JSONException e) {
			deliver(ERR_NEED_LOGIN, "请先使用QQ登录");
			return;
		}
		if (unipayAPI == null) {
			unipayAPI = new UnipayPlugAPI(act);
			unipayAPI.setCallBack(mQQCallBack);
			unipayAPI.bindUnipayService();
		}
		unipayAPI.SaveGoods(openId, payToken, "openid", "kp_actoken", zoneId, pf, pfKey, tokenUrl, R.drawable.logo);
	}

	/** Unbinds the service when the paying page closes. */
	public static void release() {
		if (unipayAPI != null) {
			unipayAPI.unbindUnipayService();
			unipayAPI = null;
		}
		sPayCallBack = null;
	}
}
