// Stand-in for the Baidu Map SDK 2.x class com.baidu.mapapi.map.LocationData (the SDK is not served
// by any registry here): the fix MyLocationOverlay draws. The overlay keeps the object it is given,
// so later writes to these fields show after MapView.refresh().
package com.baidu.mapapi.map;

public class LocationData {
	/** Degrees. */
	public double latitude;
	/** Degrees. */
	public double longitude;
	/** Accuracy radius in metres. */
	public float accuracy;
	/** Heading in degrees, clockwise from north. */
	public float direction;
}
