// Stand-in for the Baidu Navi SDK class com.baidu.navisdk.model.datastruct.LocData (the SDK is not
// served by any registry here): a position fix the guidance reports to IBNavigatorListener.
package com.baidu.navisdk.model.datastruct;

public class LocData {
	public double latitude;
	public double longitude;
	/** metres */
	public float accuracy;
	/** metres per second */
	public float speed;
	/** degrees clockwise from north */
	public float direction;
}
