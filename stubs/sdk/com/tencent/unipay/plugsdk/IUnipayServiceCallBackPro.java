// Stand-in for the Tencent Unipay plug-in SDK callback com.tencent.unipay.plugsdk.IUnipayServiceCallBackPro
// (the SDK is not served by any registry here): told the outcome of a payment.
package com.tencent.unipay.plugsdk;

public interface IUnipayServiceCallBackPro {

	void UnipayCallBack(UnipayResponse response);

	/** The payment needs the user to log in again. */
	void UnipayNeedLogin();
}
