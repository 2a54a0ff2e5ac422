// Stand-in for the Umeng exchange-ads SDK class com.umeng.newxp.controller.XpListenersCenter (the SDK
// is not served by any registry here): listener types of the ad wall.
package com.umeng.newxp.controller;

import android.view.View;

public class XpListenersCenter {

	/** What a listed ad offers. */
	public enum FitType {
		OPEN, DOWNLOAD, BROWSE
	}

	/** Told, for each ad row shown, what that ad offers. */
	public interface AdapterListener {
		void onFitType(View itemView, FitType fitType);
	}
}
