// Stand-in for the WeChat SDK interface com.tencent.mm.sdk.openapi.IWXAPI (the SDK served here uses
// another package, com.tencent.mm.opensdk). Made by WXAPIFactory.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
