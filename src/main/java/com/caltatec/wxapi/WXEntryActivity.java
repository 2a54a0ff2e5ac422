package com.caltatec.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.caltatec.R;
import com.dalvelix.JsCallBack;
import com.solnevel.framework.util.Trace;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat's reply screen (the SDK opens &lt;package&gt;.wxapi.WXEntryActivity with the result of a
 * sign-in, share or payment request). The result goes to mCallBack, set by whoever sent the
 * request: the sign-in code (empty when refused or cancelled), otherwise the error code as text
 * ("0" = done).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	public static final String TAG = "WXEntryActivity";
	public static final String APP_ID = "YOUR_WX_APP_ID";

	/** Receives the result of the request in progress; cleared once used. */
	public static JsCallBack mCallBack;

	private static IWXAPI sApi;

	public static synchronized IWXAPI getApiInstance(Context context) {
		if (sApi == null) {
			sApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, true);
			sApi.registerApp(APP_ID);
		}
		return sApi;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weixin);
		if (!getApiInstance(this).handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (!getApiInstance(this).handleIntent(intent, this)) {
			finish();
		}
	}

	/** A request started from WeChat: nothing in this app answers one. */
	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Trace.i(TAG, "WeChat reply " + resp.errCode + " " + resp.errStr);
		String result;
		if (resp instanceof SendAuth.Resp) {
			result = resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : "";
		} else {
			result = String.valueOf(resp.errCode);
		}
		JsCallBack callBack = mCallBack;
		mCallBack = null;
		if (callBack != null) {
			callBack.callBack(result);
		}
		finish();
	}
}
