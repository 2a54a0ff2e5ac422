// Stand-in for MobileSecurePayer of the Alipay secure-pay client kit (com.alipay, not served by any
// registry here). No Alipay service can be reached, so every order comes back unpaid: the handler
// gets message `what` with the service's answer string, resultStatus 4000 (order not paid). Only a
// test may set another answer, through setAnswerForTests.
package com.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class MobileSecurePayer {

	private static final String UNPAID = "resultStatus={4000};memo={Alipay service unavailable};result={}";
	private static volatile String sTestAnswer;

	/**
	 * For tests only: the answer the next pay calls hand back instead of the unpaid one (null
	 * restores it). App code must not call this.
	 */
	public static void setAnswerForTests(String answer) {
		sTestAnswer = answer;
	}

	/** Hands the order's answer to handler as message what (on the handler's thread); true once sent. */
	public boolean pay(final String orderInfo, final Handler handler, final int what, Activity activity) {
		if (orderInfo == null || handler == null) {
			return false;
		}
		String answer = sTestAnswer;
		Message msg = handler.obtainMessage(what, answer != null ? answer : UNPAID);
		return handler.sendMessage(msg);
	}
}
