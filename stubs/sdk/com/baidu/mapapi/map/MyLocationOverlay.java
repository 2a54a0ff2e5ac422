// Stand-in for the Baidu Map SDK 2.x class com.baidu.mapapi.map.MyLocationOverlay (the SDK is not
// served by any registry here): draws the LocationData it was given (the same object, so later
// writes show after a refresh) as a dot in its accuracy circle, with a heading line once the
// compass is enabled.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyLocationOverlay extends Overlay {

	private final MapView mMapView;
	private LocationData mData;
	private boolean mCompass;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyLocationOverlay(MapView mapView) {
		mMapView = mapView;
	}

	public void setData(LocationData data) {
		mData = data;
		if (mMapView != null) {
			mMapView.invalidate();
		}
	}

	public void enableCompass() {
		mCompass = true;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		if (mData == null) {
			return;
		}
		GeoPoint g = new GeoPoint((int) (mData.latitude * 1E6), (int) (mData.longitude * 1E6));
		Point pt = mapView.getProjection().toPixels(g, null);
		float density = mapView.getResources().getDisplayMetrics().density;
		float radius = mapView.metersToPixels(mData.accuracy, mData.latitude);
		if (radius > 0) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0x303385FF);
			canvas.drawCircle(pt.x, pt.y, radius, mPaint);
		}
		mPaint.setColor(0xFF3385FF);
		canvas.drawCircle(pt.x, pt.y, 6 * density, mPaint);
		if (mCompass) {
			double a = Math.toRadians(mData.direction);
			float len = 18 * density;
			mPaint.setStrokeWidth(2 * density);
			canvas.drawLine(pt.x, pt.y, pt.x + (float) (Math.sin(a) * len), pt.y - (float) (Math.cos(a) * len), mPaint);
		}
	}

	@Override
	boolean dispatchTap(MapView mapView, int x, int y, GeoPoint p) {
		return false;
	}
}
