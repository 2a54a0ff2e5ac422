// Stand-in for the Baidu Location SDK class com.baidu.location.BDNotifyListener (not served by any
// registry here): the callback told when a fix comes near a watched point.
package com.baidu.location;

public abstract class BDNotifyListener {

	/** Called with the fix and its distance in metres from the watched point. */
	public abstract void onNotify(BDLocation location, float distance);
}
