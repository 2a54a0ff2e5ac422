// Stand-in for the Baidu Navi SDK class com.baidu.navisdk.model.datastruct.RoutePlanNode (the SDK is
// not served by any registry here): one end of a route. Coordinates are kept as handed over, in
// 1/100000 degree as the navi callers pass them (the getters keep the SDK's E6 names).
package com.baidu.navisdk.model.datastruct;

public class RoutePlanNode {

	private final int mLatitude;
	private final int mLongitude;
	private final String mName;

	/** from (the SDK's FROM_* code; 4 is a map point) and description are not used by this stand-in. */
	public RoutePlanNode(int latitude, int longitude, int from, String name, String description) {
		mLatitude = latitude;
		mLongitude = longitude;
		mName = name;
	}

	public int getLatitudeE6() {
		return mLatitude;
	}

	public int getLongitudeE6() {
		return mLongitude;
	}

	public String getName() {
		return mName;
	}
}
