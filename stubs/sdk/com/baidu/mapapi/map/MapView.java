// Stand-in for the Baidu Map SDK 2.x class com.baidu.mapapi.map.MapView (the SDK is not served by
// any registry here). A plain view, no tiles: it keeps the centre, the zoom level, the overlays and
// the child views placed on map points, converts between pixels and points (Web Mercator, 256-pixel
// world at level 0), pans on drag and hands taps to the popups and overlays.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private static final float MIN_ZOOM = 3f;
	private static final float MAX_ZOOM = 19f;
	private static final double MAX_LAT = 85.05112878;
	private static final String KEY_LAT = "baidu_mapview_lat";
	private static final String KEY_LNG = "baidu_mapview_lng";
	private static final String KEY_ZOOM = "baidu_mapview_zoom";
	private static final String KEY_SATELLITE = "baidu_mapview_satellite";

	private double mCenterLat;
	private double mCenterLng;
	private float mZoom = 12f;
	private boolean mSatellite;
	private boolean mClickEnabled = true;
	private boolean mZoomControls;
	private boolean mPaused;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final List<PopupOverlay> mPopups = new ArrayList<PopupOverlay>();
	private final MapController mController = new MapController(this);
	private MKMapViewListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging;

	private final Projection mProjection = new Projection() {
		@Override
		public GeoPoint fromPixels(int x, int y) {
			double wx = lngToX(mCenterLng) + (x - getWidth() / 2.0);
			double wy = latToY(mCenterLat) + (y - getHeight() / 2.0);
			return new GeoPoint((int) Math.round(yToLat(wy) * 1E6), (int) Math.round(xToLng(wx) * 1E6));
		}

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double wx = lngToX(in.getLongitudeE6() / 1E6);
			double wy = latToY(in.getLatitudeE6() / 1E6);
			out.x = (int) Math.round(wx - lngToX(mCenterLng) + getWidth() / 2.0);
			out.y = (int) Math.round(wy - latToY(mCenterLat) + getHeight() / 2.0);
			return out;
		}
	};

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		setClickable(true);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	/** Redraws the overlays and places the child views again. */
	public void refresh() {
		requestLayout();
		invalidate();
	}

	public void onPause() {
		mPaused = true;
	}

	public void onResume() {
		mPaused = false;
		invalidate();
	}

	/** Drops the overlays, popups, child views and listener. */
	public void destroy() {
		mOverlays.clear();
		mPopups.clear();
		mListener = null;
		removeAllViews();
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putDouble(KEY_LAT, mCenterLat);
		outState.putDouble(KEY_LNG, mCenterLng);
		outState.putFloat(KEY_ZOOM, mZoom);
		outState.putBoolean(KEY_SATELLITE, mSatellite);
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state == null || !state.containsKey(KEY_ZOOM)) {
			return;
		}
		mCenterLat = state.getDouble(KEY_LAT);
		mCenterLng = state.getDouble(KEY_LNG);
		mZoom = state.getFloat(KEY_ZOOM);
		mSatellite = state.getBoolean(KEY_SATELLITE);
		refresh();
	}

	/** Shows a zoom-in and a zoom-out box in the bottom-right corner. */
	public void setBuiltInZoomControls(boolean on) {
		mZoomControls = on;
		invalidate();
	}

	/** The satellite view only darkens the plain background here. */
	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		mListener = listener;
	}

	// ---- used by MapController and the overlays ----

	void addPopup(PopupOverlay popup) {
		mPopups.add(popup);
	}

	float setZoomLevel(float zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		refresh();
		return mZoom;
	}

	void setClickEnabled(boolean enable) {
		mClickEnabled = enable;
	}

	void setCenter(GeoPoint point) {
		mCenterLat = clampLat(point.getLatitudeE6() / 1E6);
		mCenterLng = wrapLng(point.getLongitudeE6() / 1E6);
		refresh();
	}

	void notifyAnimationFinished() {
		if (mListener != null) {
			mListener.onMapAnimationFinish();
		}
	}

	/** Pixels covering the given metres at the given latitude and the current zoom. */
	float metersToPixels(float meters, double latitude) {
		double metersPerPixel = Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * 6378137 / worldSize();
		return (float) (meters / metersPerPixel);
	}

	// ---- projection ----

	private double worldSize() {
		return 256 * Math.pow(2, mZoom);
	}

	private double lngToX(double lng) {
		return (lng + 180) / 360 * worldSize();
	}

	private double latToY(double lat) {
		double phi = Math.toRadians(clampLat(lat));
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * worldSize();
	}

	private double xToLng(double x) {
		return wrapLng(x / worldSize() * 360 - 180);
	}

	private double yToLat(double y) {
		double n = Math.PI * (1 - 2 * y / worldSize());
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	private static double clampLat(double lat) {
		return Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
	}

	private static double wrapLng(double lng) {
		while (lng < -180) {
			lng += 360;
		}
		while (lng >= 180) {
			lng -= 360;
		}
		return lng;
	}

	// ---- drawing ----

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? 0xFF4B5A46 : 0xFFEDEAE2);
		for (Overlay o : new ArrayList<Overlay>(mOverlays)) {
			o.draw(canvas, this);
		}
		for (PopupOverlay p : new ArrayList<PopupOverlay>(mPopups)) {
			p.draw(canvas, this);
		}
		if (mZoomControls) {
			Rect[] boxes = zoomBoxes();
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setTextSize(boxes[0].height() * 0.7f);
			String[] labels = { "+", "-" };
			for (int i = 0; i < 2; i++) {
				mPaint.setColor(0xDDFFFFFF);
				canvas.drawRect(boxes[i], mPaint);
				mPaint.setColor(Color.DKGRAY);
				canvas.drawText(labels[i], boxes[i].exactCenterX(), boxes[i].bottom - boxes[i].height() * 0.25f, mPaint);
			}
		}
	}

	/** The zoom-in box above the zoom-out box, in the bottom-right corner. */
	private Rect[] zoomBoxes() {
		int size = (int) (36 * getResources().getDisplayMetrics().density);
		int right = getWidth() - size / 3;
		int bottom = getHeight() - size / 3;
		return new Rect[] { new Rect(right - size, bottom - 2 * size, right, bottom - size),
				new Rect(right - size, bottom - size, right, bottom) };
	}

	// ---- touch ----

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mPaused) {
			return false;
		}
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (!mDragging && (Math.abs(x - mDownX) > slop || Math.abs(y - mDownY) > slop)) {
				mDragging = true;
			}
			if (mDragging) {
				panBy(mLastX - x, mLastY - y);
			}
			mLastX = x;
			mLastY = y;
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				if (mListener != null) {
					mListener.onMapMoveFinish();
				}
			} else {
				tap((int) x, (int) y);
			}
			mDragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			return true;
		default:
			return true;
		}
	}

	private void panBy(float dx, float dy) {
		double wx = lngToX(mCenterLng) + dx;
		double wy = latToY(mCenterLat) + dy;
		mCenterLng = xToLng(wx);
		mCenterLat = clampLat(yToLat(wy));
		refresh();
	}

	private void tap(int x, int y) {
		if (mZoomControls) {
			Rect[] boxes = zoomBoxes();
			if (boxes[0].contains(x, y)) {
				setZoomLevel(mZoom + 1);
				return;
			}
			if (boxes[1].contains(x, y)) {
				setZoomLevel(mZoom - 1);
				return;
			}
		}
		if (!mClickEnabled) {
			return;
		}
		GeoPoint p = mProjection.fromPixels(x, y);
		for (int i = mPopups.size() - 1; i >= 0; i--) {
			if (mPopups.get(i).dispatchTap(this, x, y, p)) {
				return;
			}
		}
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).dispatchTap(this, x, y, p)) {
				return;
			}
		}
	}

	// ---- child views placed on map points ----

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point pt = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = 0;
			int top = 0;
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp instanceof LayoutParams && ((LayoutParams) lp).point != null) {
				LayoutParams mlp = (LayoutParams) lp;
				mProjection.toPixels(mlp.point, pt);
				int hg = mlp.align & Gravity.HORIZONTAL_GRAVITY_MASK;
				int vg = mlp.align & Gravity.VERTICAL_GRAVITY_MASK;
				left = hg == Gravity.CENTER_HORIZONTAL ? pt.x - w / 2 : hg == Gravity.RIGHT ? pt.x - w : pt.x;
				top = vg == Gravity.CENTER_VERTICAL ? pt.y - h / 2 : vg == Gravity.BOTTOM ? pt.y - h : pt.y;
				left += mlp.x;
				top += mlp.y;
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, null, 0);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, 0);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * Places a child view at a map point: align is a Gravity combination saying which side of the
	 * view sits on the point (0 = its top-left corner), then x and y shift it in pixels.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		public int align;
		public int x;
		public int y;

		public LayoutParams(int width, int height, GeoPoint point, int align) {
			super(width, height);
			this.point = point;
			this.align = align;
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}
	}
}
