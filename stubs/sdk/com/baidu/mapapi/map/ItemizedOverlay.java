// Stand-in for the Baidu Map SDK 2.x class com.baidu.mapapi.map.ItemizedOverlay (the SDK is not
// served by any registry here): markers drawn at their points, bottom-centre on the point; a tap on
// a marker goes to onTap(index), any tap to onTap(GeoPoint, MapView).
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final MapView mMapView;
	private final List<OverlayItem> mItems = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		mDefaultMarker = defaultMarker;
		mMapView = mapView;
	}

	public void addItem(OverlayItem item) {
		mItems.add(item);
		if (mMapView != null) {
			mMapView.invalidate();
		}
	}

	@SuppressWarnings("unchecked")
	public Item getItem(int index) {
		return (Item) mItems.get(index);
	}

	/** Called when the marker of item index is tapped; true consumes the tap. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Called for a tap on the map that no marker took; true consumes the tap. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		Point pt = new Point();
		for (OverlayItem item : mItems) {
			Drawable marker = markerOf(item);
			if (marker == null || item.getPoint() == null) {
				continue;
			}
			mapView.getProjection().toPixels(item.getPoint(), pt);
			marker.setBounds(bounds(marker, mapView, pt));
			marker.draw(canvas);
		}
	}

	@Override
	boolean dispatchTap(MapView mapView, int x, int y, GeoPoint p) {
		Point pt = new Point();
		// The last item drawn is on top, so it is hit first.
		for (int i = mItems.size() - 1; i >= 0; i--) {
			OverlayItem item = mItems.get(i);
			if (item.getPoint() == null) {
				continue;
			}
			mapView.getProjection().toPixels(item.getPoint(), pt);
			if (bounds(markerOf(item), mapView, pt).contains(x, y)) {
				if (onTap(i)) {
					return true;
				}
				break;
			}
		}
		return onTap(p, mapView);
	}

	private Drawable markerOf(OverlayItem item) {
		return item.getMarker() != null ? item.getMarker() : mDefaultMarker;
	}

	/** Bounds of a marker standing on pt; a marker without a size counts as 24 dp square. */
	private static Rect bounds(Drawable marker, MapView mapView, Point pt) {
		int fallback = (int) (24 * mapView.getResources().getDisplayMetrics().density);
		int w = marker != null && marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : fallback;
		int h = marker != null && marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : fallback;
		return new Rect(pt.x - w / 2, pt.y - h, pt.x - w / 2 + w, pt.y);
	}
}
