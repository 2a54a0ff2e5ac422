// Stand-in for the Baidu Map SDK 2.x interface com.baidu.mapapi.map.MKMapViewListener (the SDK is
// not served by any registry here): MapView tells it when a pan or a move has ended.
package com.baidu.mapapi.map;

public interface MKMapViewListener {

	/** The user finished dragging the map. */
	void onMapMoveFinish();

	/** MapController.animateTo finished moving the centre. */
	void onMapAnimationFinish();
}
