// Stand-in for the Baidu Map SDK 2.x class com.baidu.mapapi.map.OverlayItem (the SDK is not served
// by any registry here): one marker of an ItemizedOverlay. The snippet is not shown by this
// stand-in.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {

	private GeoPoint mPoint;
	private String mTitle;
	private Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	/** The marker drawn for this item instead of the overlay's default one. */
	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	Drawable getMarker() {
		return mMarker;
	}
}
