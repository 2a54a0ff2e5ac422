// Stand-in for PhoneGap's com.phonegap.BrowserKey (PhoneGap's Android library is not served by any
// registry here): whether the page took over the back key. The page calls it through the
// JavaScript name "BackButton" that DroidGap gives it.
package com.phonegap;

import android.webkit.JavascriptInterface;

public class BrowserKey {

	private volatile boolean mBound;

	/** From the page: true when it handles the back key itself, false to give it back. */
	@JavascriptInterface
	public void override(boolean bound) {
		mBound = bound;
	}

	public boolean isBound() {
		return mBound;
	}
}
