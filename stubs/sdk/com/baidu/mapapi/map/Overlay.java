// Stand-in for the Baidu Map SDK 2.x class com.baidu.mapapi.map.Overlay (the SDK is not served by
// any registry here): the base of what MapView.getOverlays() holds.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public abstract class Overlay {

	/** Draws this overlay over the map. */
	abstract void draw(Canvas canvas, MapView mapView);

	/** A tap at view pixel (x, y), map point p; true when this overlay consumed it. */
	abstract boolean dispatchTap(MapView mapView, int x, int y, GeoPoint p);
}
