/*
 * Base class for the bridge helpers; it holds the activity and fragment and sends results back to
 * the page. A result becomes a JavaScript call on the activity when the activity implements
 * JsRule. Otherwise it goes to HttpCallbackHandler. Message sends are dropped when the activity is
 * not a JsRule.
 */
package com.api.func;

import android.app.Activity;
import android.os.Message;

import com.caltatec.activities.BasicFragment;
import com.dalvelix.JsRule;
import com.socket.HttpCallbackHandler;
import com.solnevel.framework.util.Trace;

public class BaseFunctionHelper {

	private static final String TAG = "BaseFunctionHelper";
	protected Activity mAct;
	public BasicFragment mFrament;

	/**
	 * Leaves mAct null, so getRuleAct returns null and callbacks are routed to HttpCallbackHandler
	 * with a null activity.
	 */
	public BaseFunctionHelper() {
		super();
	}

	public BaseFunctionHelper(Activity mAct, BasicFragment mFrament) {
		super();
		this.mAct = mAct;
		this.mFrament = mFrament;
	}

	public Activity getActivity() {
		return mAct;
	}

	/**
	 * Returns the activity as a JsRule, or null when there is none or it is not a JsRule.
	 * instanceof alone already yields false for null.
	 */
	public JsRule getRuleAct() {
		if (mAct != null && mAct instanceof JsRule) {
			return (JsRule) mAct;
		}
		return null;
	}

	public void finishWeb() {
		if (mAct != null) {
			mAct.finish();
		}
	}

	public void invokeJsCallabck(String func) {
		// A null param is turned by CallBackUtils into a bare "func()" call.
		invokeJsCallabck(func, null);
	}

	public void handlerCallback(String json) {
		// A null json is ignored rather than passed to the handler.
		if (json != null) {
			HttpCallbackHandler.handler(mAct, json);
		}
	}

	public void sendMessage(int what) {
		// When the activity is not a JsRule, the message is silently dropped.
		if (getRuleAct() != null) {
			getRuleAct().sendMessage(what);
		}
	}

	public void sendMessage(int what, Object obj) {
		if (getRuleAct() != null) {
			getRuleAct().sendMessage(what, obj);
		}
	}

	/**
	 * Differs from invokeJsCallabck only in escaping param as a JavaScript string literal instead
	 * of URL-encoding it. A null func sends nothing.
	 */
	public void invokeJsCallabck1(String func, String param) {
		if (func != null) {
			if (getRuleAct() != null) {
				getRuleAct().invokeJs(CallBackUtils.getNoEncodeFunc(func, param));
			} else {
				HttpCallbackHandler.handler(mAct, func, param);
			}
		}
	}

	/**
	 * Example: func "onDone" with param "a b" calls invokeJs("onDone('a%20b')") when the activity
	 * is a JsRule.
	 */
	public void invokeJsCallabck(String func, String param) {
		Trace.i(TAG, "param: " + param);
		if (func != null) {
			Trace.i(TAG, "getRuleAct(): " + getRuleAct());
			if (getRuleAct() != null) {

				getRuleAct().invokeJs(CallBackUtils.getFunc(func, param));
			} else {
				HttpCallbackHandler.handler(mAct, func, param);
			}
		}
	}

	public void sendMessage(Message msg) {
		if (getRuleAct() != null) {
			getRuleAct().sendMessage(msg);
		}

	}
}
