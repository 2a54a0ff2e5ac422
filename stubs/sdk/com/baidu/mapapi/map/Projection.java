// Stand-in for the Baidu Map SDK 2.x interface com.baidu.mapapi.map.Projection (the SDK is not
// served by any registry here): converts between view pixels and map points.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public interface Projection {

	/** The map point under view pixel (x, y). */
	GeoPoint fromPixels(int x, int y);

	/** The view pixel of a map point, written into out (a new Point when out is null). */
	Point toPixels(GeoPoint in, Point out);
}
