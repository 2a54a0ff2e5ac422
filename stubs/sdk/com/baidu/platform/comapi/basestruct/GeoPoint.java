// Stand-in for the Baidu Map SDK 2.x class com.baidu.platform.comapi.basestruct.GeoPoint (the SDK
// is not served by any registry here): a point in integer millionths of a degree.
package com.baidu.platform.comapi.basestruct;

public class GeoPoint {

	private int mLatitudeE6;
	private int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GeoPoint)) {
			return false;
		}
		GeoPoint g = (GeoPoint) o;
		return g.mLatitudeE6 == mLatitudeE6 && g.mLongitudeE6 == mLongitudeE6;
	}

	@Override
	public int hashCode() {
		return 31 * mLatitudeE6 + mLongitudeE6;
	}

	@Override
	public String toString() {
		return "GeoPoint: Latitude: " + mLatitudeE6 + ", Longitude: " + mLongitudeE6;
	}
}
