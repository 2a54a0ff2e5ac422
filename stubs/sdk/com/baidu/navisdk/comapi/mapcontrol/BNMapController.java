// Stand-in for the Baidu Navi SDK class com.baidu.navisdk.comapi.mapcontrol.BNMapController (the SDK
// is not served by any registry here): keeps the navi map's level, layer mode, compass position and
// centre (in 1/100000 degree) and redraws the map view BaiduNaviManager created.
package com.baidu.navisdk.comapi.mapcontrol;

import com.baidu.nplatform.comapi.map.MapGLSurfaceView;

public class BNMapController {

	private static final BNMapController sInstance = new BNMapController();

	private MapGLSurfaceView mMapView;
	private int mLevel;
	private int mLayerMode;
	private int mCompassX, mCompassY;
	private int mCenterX, mCenterY;
	private boolean mPaused;

	public static BNMapController getInstance() {
		return sInstance;
	}

	/** The view this controller redraws (set by BaiduNaviManager.createNMapView). */
	public void setMapView(MapGLSurfaceView view) {
		mMapView = view;
	}

	public void setLevel(int level) {
		mLevel = level;
		redraw();
	}

	public void setLayerMode(int mode) {
		mLayerMode = mode;
		redraw();
	}

	/** The third argument (the compass size, -1 for the default) is not used here. */
	public void resetCompassPosition(int x, int y, int size) {
		mCompassX = x;
		mCompassY = y;
		redraw();
	}

	public void onPause() {
		mPaused = true;
	}

	public void onResume() {
		mPaused = false;
		redraw();
	}

	/** Centres the map on x = longitude, y = latitude, both in 1/100000 degree. */
	public void locateWithAnimation(int x, int y) {
		mCenterX = x;
		mCenterY = y;
		redraw();
	}

	private void redraw() {
		if (mMapView != null && !mPaused) {
			mMapView.postInvalidate();
		}
	}
}
