// Stand-in for the QQ Connect SDK interface com.tencent.tauth.IUiListener (the SDK is not served by
// any registry here). onComplete takes a JSONObject, as the app's listener declares it.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError error);

	void onCancel();
}
