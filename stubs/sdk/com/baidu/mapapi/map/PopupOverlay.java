// Stand-in for the Baidu Map SDK 2.x class com.baidu.mapapi.map.PopupOverlay (the SDK is not served
// by any registry here): a bubble of bitmaps laid side by side above a point; a tap on one of them
// goes to the PopupClickListener with its index.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay extends Overlay {

	private final MapView mMapView;
	private final PopupClickListener mListener;
	private Bitmap[] mBitmaps;
	private GeoPoint mPoint;
	private int mYOffset;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		mMapView = mapView;
		mListener = listener;
		if (mapView != null) {
			mapView.addPopup(this);
		}
	}

	/** Shows bitmaps side by side, their bottom yOffset pixels above point; null ones are skipped. */
	public void showPopup(Bitmap[] bitmaps, GeoPoint point, int yOffset) {
		mBitmaps = bitmaps;
		mPoint = point;
		mYOffset = yOffset;
		if (mMapView != null) {
			mMapView.invalidate();
		}
	}

	public void hidePop() {
		mBitmaps = null;
		mPoint = null;
		if (mMapView != null) {
			mMapView.invalidate();
		}
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		Rect[] rects = layout(mapView);
		for (int i = 0; rects != null && i < rects.length; i++) {
			if (rects[i] != null) {
				canvas.drawBitmap(mBitmaps[i], null, rects[i], null);
			}
		}
	}

	@Override
	boolean dispatchTap(MapView mapView, int x, int y, GeoPoint p) {
		Rect[] rects = layout(mapView);
		for (int i = 0; rects != null && i < rects.length; i++) {
			if (rects[i] != null && rects[i].contains(x, y)) {
				if (mListener != null) {
					mListener.onClickedPopup(i);
				}
				return true;
			}
		}
		return false;
	}

	private Rect[] layout(MapView mapView) {
		if (mBitmaps == null || mPoint == null) {
			return null;
		}
		int total = 0;
		for (Bitmap b : mBitmaps) {
			total += b == null ? 0 : b.getWidth();
		}
		Point pt = mapView.getProjection().toPixels(mPoint, null);
		int left = pt.x - total / 2;
		int bottom = pt.y - mYOffset;
		Rect[] rects = new Rect[mBitmaps.length];
		for (int i = 0; i < mBitmaps.length; i++) {
			Bitmap b = mBitmaps[i];
			if (b != null) {
				rects[i] = new Rect(left, bottom - b.getHeight(), left + b.getWidth(), bottom);
				left += b.getWidth();
			}
		}
		return rects;
	}
}
