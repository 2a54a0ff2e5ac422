package com.eltevan.baidu;

import android.app.Activity;

import com.eltevan.entity.LBSLocation;

/**
 * Receives the answer of an LbsManager lookup on the UI thread. By default the lookup writes into
 * the app's shared LBSLocation; a listener that overrides getLocation (for example with
 * LBSLocation.getNewInstance()) gets its own copy instead.
 */
public abstract class LbsListener implements ILocationData {

	/**
	 * Success: the requested values are in the LBSLocation. Fail: no fix (or no city) could be
	 * had. Disabled: every location provider is switched off. NoPermission: the app may not read
	 * the location.
	 */
	public enum LbsResult {
		Success, Fail, Disabled, NoPermission
	}

	public abstract void onComplete(LBSLocation locationInfo, LbsResult result);

	/**
	 * An activity to ask the user from (switch location on, grant the permission). Null means do
	 * not ask, only report.
	 */
	public Activity getActivity4Dialog() {
		return null;
	}

	/**
	 * Where the lookup writes its values.
	 */
	public LBSLocation getLocation() {
		return LBSLocation.getInstance();
	}

	@Override
	public LBSLocation getLocationInstance() {
		return getLocation();
	}
}
