// Stand-in for the Baidu Map SDK 2.x class com.baidu.mapapi.map.MapController (the SDK is not served
// by any registry here): moves and zooms its MapView. There are no tiles to animate, so animateTo
// sets the centre at once and then reports the move as finished.
package com.baidu.mapapi.map;

import android.os.Message;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** Sets the zoom level, kept within the map's 3 to 19; returns the level set. */
	public float setZoom(float zoom) {
		return mMapView.setZoomLevel(zoom);
	}

	/** Whether taps reach the overlays. */
	public void enableClick(boolean enable) {
		mMapView.setClickEnabled(enable);
	}

	public void animateTo(GeoPoint point) {
		animateTo(point, null);
	}

	/** Centres the map on point, then sends message (when it has a target) as the SDK does. */
	public void animateTo(GeoPoint point, Message message) {
		if (point != null) {
			mMapView.setCenter(point);
		}
		mMapView.notifyAnimationFinished();
		if (message != null && message.getTarget() != null) {
			message.sendToTarget();
		}
	}
}
