// Stand-in for the Baidu Navi SDK class com.baidu.navisdk.comapi.routeplan.BNRoutePlaner (the SDK is
// not served by any registry here). There is no road network here: a route is the straight line
// between the first and the last node, its driving time taken at an assumed 30 km/h average. The
// result is stored as NaviDataEngine's "RoutePlanModel" and reported on the main thread.
package com.baidu.navisdk.comapi.routeplan;

import android.os.Handler;
import android.os.Looper;

import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.model.datastruct.RoutePlanNode;
import com.baidu.navisdk.ui.widget.RoutePlanObserver;

import java.util.ArrayList;

public class BNRoutePlaner {

	/** Assumed average driving speed, metres per second (30 km/h). */
	private static final double SPEED = 30000 / 3600.0;
	private static final double EARTH_RADIUS = 6378137;

	private static final BNRoutePlaner sInstance = new BNRoutePlaner();

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private RoutePlanObserver mObserver;
	private IRouteResultObserver mResultObserver;
	private int mCalcMode = 1;

	public static BNRoutePlaner getInstance() {
		return sInstance;
	}

	public void setObserver(RoutePlanObserver observer) {
		mObserver = observer;
	}

	public void setCalcMode(int mode) {
		mCalcMode = mode;
	}

	public int getCalcMode() {
		return mCalcMode;
	}

	public void setRouteResultObserver(IRouteResultObserver observer) {
		mResultObserver = observer;
	}

	/**
	 * Plans from the first node to the last. Returns false (nothing reported) when fewer than two
	 * nodes are given; a node at 0,0 is reported as onRoutePlanFail.
	 */
	public boolean setPointsToCalcRoute(ArrayList<RoutePlanNode> nodes, int netMode) {
		if (nodes == null || nodes.size() < 2 || nodes.get(0) == null || nodes.get(nodes.size() - 1) == null) {
			return false;
		}
		final RoutePlanNode start = nodes.get(0);
		final RoutePlanNode end = nodes.get(nodes.size() - 1);
		mMainHandler.post(new Runnable() {
			public void run() {
				if (mResultObserver != null) {
					mResultObserver.onRoutePlanStart();
				}
				if (isUnset(start) || isUnset(end)) {
					if (mResultObserver != null) {
						mResultObserver.onRoutePlanFail();
					}
					return;
				}
				int meters = (int) Math.round(distance(start, end));
				int seconds = (int) Math.round(meters / SPEED);
				NaviDataEngine.getInstance().addModel("RoutePlanModel", new RoutePlanModel(start, end, meters, seconds));
				if (mResultObserver != null) {
					mResultObserver.onRoutePlanSuccess();
				}
			}
		});
		return true;
	}

	private static boolean isUnset(RoutePlanNode n) {
		return n.getLatitudeE6() == 0 && n.getLongitudeE6() == 0;
	}

	/** Great-circle distance in metres; node coordinates are in 1/100000 degree. */
	private static double distance(RoutePlanNode a, RoutePlanNode b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1E5);
		double lat2 = Math.toRadians(b.getLatitudeE6() / 1E5);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E5);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
