// Stand-in for the WeChat SDK class com.tencent.mm.sdk.constants.ConstantsAPI (the SDK served here
// uses another package, com.tencent.mm.opensdk): the request and response types.
package com.tencent.mm.sdk.constants;

public final class ConstantsAPI {
	public static final int COMMAND_SENDAUTH = 1;
	public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
	public static final int COMMAND_PAY_BY_WX = 5;

	private ConstantsAPI() {
	}
}
