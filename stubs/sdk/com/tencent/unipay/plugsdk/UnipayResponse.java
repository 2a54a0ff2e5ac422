// Stand-in for the Tencent Unipay plug-in SDK class com.tencent.unipay.plugsdk.UnipayResponse (the SDK
// is not served by any registry here): the outcome of one payment.
package com.tencent.unipay.plugsdk;

public class UnipayResponse {
	public static final int PAYRESULT_SUCC = 0;
	public static final int PAYRESULT_ERROR = -1;
	public static final int PAYSTATE_PAYSUCC = 0;
	public static final int PAYSTATE_PAYERROR = 2;

	public int resultCode;
	public int payState;
	public int realSaveNum;
	public String resultMsg;
	public String extendInfo;
}
