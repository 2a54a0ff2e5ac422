// Stand-in for the Baidu Navi SDK class com.baidu.navisdk.ui.widget.RoutePlanObserver (the SDK is not
// served by any registry here): the SDK's own progress UI for route planning. This stand-in keeps
// the activity and listener it was given and shows nothing.
package com.baidu.navisdk.ui.widget;

import android.app.Activity;

public class RoutePlanObserver {

	/** Asked to open the offline-data download page (never needed by this stand-in). */
	public interface IJumpToDownloadListener {
		void onJumpToDownloadOfflineData();
	}

	private final Activity mActivity;
	private final IJumpToDownloadListener mListener;

	public RoutePlanObserver(Activity activity, IJumpToDownloadListener listener) {
		mActivity = activity;
		mListener = listener;
	}
}
