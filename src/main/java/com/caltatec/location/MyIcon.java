/*
 * Draws a fixed bitmap centred across its width, with the bitmap's bottom edge 100 dp plus half
 * the map's height below the top of the view. The constructor casts the context to Navigation, so
 * any other context throws. The top-left corner worked out in onDraw is kept in the static fields
 * w and h, which MyMapView reads.
 */
package com.caltatec.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.caltatec.R;
import com.solnevel.framework.util.Trace;
import com.util.PixelDpHelper;

public class MyIcon extends View {

	public static final String     TAG           = "MyIcon";

	public static int              h       = 0;
	public static int              w      = 0;
	public Navigation              mNav          = null;
	public static Bitmap mBitmap = null;
	public MyIcon(Context context) {
		super(context);
		mNav = (Navigation) context;
		mBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.map_3_v1_2x);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		w = this.getWidth() / 2 - mBitmap.getWidth() / 2;
		
		if (mNav != null && mNav.mapView != null)
		Trace.i(TAG, "mNav.mapView.getHeight(): " + mNav.mapView.getHeight());
		Trace.i(TAG, "mBitmap.getHeight(): " + mBitmap.getHeight());
		if (mNav != null && mNav.mapView != null)
		h = (PixelDpHelper.dip2px(mNav, 100) + mNav.mapView.getHeight() / 2) - mBitmap.getHeight();
		canvas.drawBitmap(mBitmap, w, h, null);
	}

}
