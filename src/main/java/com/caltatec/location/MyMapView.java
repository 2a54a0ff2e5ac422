/*
 * Extends MapView so that, when a touch ends inside a Navigation activity, the pixel at MyIcon's
 * static w and h is turned into a GeoPoint. That point is passed to getPosition, and then
 * shakeIcon is called. Every event still reaches the base MapView afterwards.
 */
package com.caltatec.location;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.solnevel.framework.util.Trace;

public class MyMapView extends MapView {

	public static final String TAG = "MyMapView";
	public Context             mCon;

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCon = context;
	}

	@Override
	public boolean onTouchEvent(MotionEvent v) {
		switch (v.getAction()) {
		case MotionEvent.ACTION_UP:
			if (mCon instanceof Navigation) {
				int x = (int) (v.getX());
				int y = (int) (v.getY());
				Trace.i(TAG, "onTouchEvent getX.mX: " + x);
				Trace.i(TAG, "onTouchEvent getY.mY: " + y);
				// The icon's stored corner is used instead of the touch point, which is only
				// logged; w and h stay 0 until MyIcon has drawn once.
				GeoPoint g = getProjection().fromPixels(MyIcon.w, MyIcon.h);
				((Navigation)mCon).getPosition(g);
				((Navigation)mCon).shakeIcon();
			}
			break;
		}
		return super.onTouchEvent(v);
	}

}
