// Stand-in for the Baidu Navi SDK interface com.baidu.navisdk.util.verify.BNKeyVerifyListener (the
// SDK is not served by any registry here): told whether the navi key was accepted.
package com.baidu.navisdk.util.verify;

public interface BNKeyVerifyListener {

	void onVerifySucc();

	void onVerifyFailed(int errorCode, String reason);
}
