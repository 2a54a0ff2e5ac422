// Stand-in for the QQ Connect SDK class com.tencent.tauth.Tencent (the SDK is not served by any
// registry here). No QQ account or QQ client can be reached here, so no session is ever opened:
// login reports an error to its listener on the main thread and opens no login page.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Tencent {

	/** errorCode given when no QQ login can be made. */
	public static final int ERROR_UNAVAILABLE = -6;

	private final String mAppId;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private String mAccessToken;
	private long mExpiresAt;

	private Tencent(String appId) {
		mAppId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** Whether a login gave a token that has not expired; never true here. */
	public boolean isSessionValid() {
		return mAccessToken != null && System.currentTimeMillis() < mExpiresAt;
	}

	/** Reports onError to listener; returns the error code. */
	public int login(Activity activity, String scope, final IUiListener listener) {
		mMainHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onError(new UiError(ERROR_UNAVAILABLE, "QQ login unavailable",
							"no QQ client or QQ account can be reached (app id " + mAppId + ")"));
				}
			}
		});
		return ERROR_UNAVAILABLE;
	}

	public void logout(Context context) {
		mAccessToken = null;
		mExpiresAt = 0;
	}

	/** No SDK page is ever opened here, so no activity result is the SDK's: always false. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
