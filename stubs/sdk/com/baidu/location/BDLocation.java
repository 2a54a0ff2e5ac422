// Stand-in for the Baidu Location SDK class com.baidu.location.BDLocation (not served by any
// registry here): a location fix as the SDK hands it over, holding what it was given.
package com.baidu.location;

public class BDLocation {

	private double mLatitude;
	private double mLongitude;
	private float mRadius;
	private float mDirection;

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	/** Accuracy radius in metres. */
	public float getRadius() {
		return mRadius;
	}

	public void setRadius(float radius) {
		mRadius = radius;
	}

	/** Heading in degrees (the SDK spells the getter this way). */
	public float getDerect() {
		return mDirection;
	}

	public void setDirection(float direction) {
		mDirection = direction;
	}
}
