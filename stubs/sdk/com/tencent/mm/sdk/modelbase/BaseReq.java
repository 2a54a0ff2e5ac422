// Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelbase.BaseReq (the SDK served here uses
// another package, com.tencent.mm.opensdk): a request sent with IWXAPI.sendReq.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	/** Echoed back in the answer's transaction. */
	public String transaction;

	/** One of ConstantsAPI.COMMAND_*. */
	public abstract int getType();
}
