// Stand-in for the WeChat SDK class com.tencent.mm.sdk.openapi.WXAPIFactory (the SDK served here uses
// another package, com.tencent.mm.opensdk). WeChat cannot be reached here: isWXAppInstalled asks the
// package manager (and answers false where WeChat is absent), and sendReq answers false after
// handing the app, as WeChat would, an answer to the request: an ERR_COMM response (so a login gets
// no code and a payment stays unpaid) delivered to the app's <package>.wxapi.WXEntryActivity, which
// passes its Intent to handleIntent.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	private static final String WECHAT_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new Api(context, appId);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new Api(context, appId);
	}

	private static final class Api implements IWXAPI {
		private final Context mContext;
		private String mAppId;

		Api(Context context, String appId) {
			mContext = context;
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			if (appId != null) {
				mAppId = appId;
			}
			return isWXAppInstalled();
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req == null) {
				return false;
			}
			BaseResp resp;
			if (req instanceof SendAuth.Req) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.state = ((SendAuth.Req) req).state;
				resp = auth;
			} else if (req instanceof SendMessageToWX.Req) {
				resp = new SendMessageToWX.Resp();
			} else if (req instanceof PayReq) {
				PayResp pay = new PayResp();
				pay.prepayId = ((PayReq) req).prepayId;
				resp = pay;
			} else {
				return false;
			}
			resp.errCode = BaseResp.ErrCode.ERR_COMM;
			resp.errStr = isWXAppInstalled() ? "WeChat cannot be reached" : "WeChat is not installed";
			resp.transaction = req.transaction;
			Bundle b = new Bundle();
			resp.toBundle(b);
			Intent intent = new Intent();
			intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".wxapi.WXEntryActivity");
			intent.putExtras(b);
			if (!(mContext instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No WXEntryActivity in the app: nobody takes the answer.
			}
			return false;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || handler == null || intent.getExtras() == null
					|| !intent.hasExtra("_wxapi_command_type")) {
				return false;
			}
			Bundle b = intent.getExtras();
			BaseResp resp;
			switch (b.getInt("_wxapi_command_type")) {
			case ConstantsAPI.COMMAND_SENDAUTH:
				resp = new SendAuth.Resp();
				break;
			case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
				resp = new SendMessageToWX.Resp();
				break;
			case ConstantsAPI.COMMAND_PAY_BY_WX:
				resp = new PayResp();
				break;
			default:
				return false;
			}
			resp.fromBundle(b);
			handler.onResp(resp);
			return true;
		}
	}
}
