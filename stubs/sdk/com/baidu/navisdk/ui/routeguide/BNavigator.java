// Stand-in for the Baidu Navi SDK class com.baidu.navisdk.ui.routeguide.BNavigator (the SDK is not
// served by any registry here). No GPS guidance can run here: the guidance screen is the navi map
// view with a panel naming the route from the guidance bundle (start_name, end_name) and the
// planned length and time (NaviDataEngine's "RoutePlanModel"). startNav reports the start, or a
// planning failure when the bundle has no start or end point; the back key asks before ending the
// guidance, which is then reported as PAGE_JUMP_WHEN_GUIDE_END.
package com.baidu.navisdk.ui.routeguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.nplatform.comapi.map.MapGLSurfaceView;

public class BNavigator {

	private static BNavigator sInstance;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private Activity mActivity;
	private Bundle mExtras;
	private MapGLSurfaceView mMapView;
	private IBNavigatorListener mListener;
	private boolean mNavigating;

	public static synchronized BNavigator getInstance() {
		if (sInstance == null) {
			sInstance = new BNavigator();
		}
		return sInstance;
	}

	/** Ends the guidance and drops the navigator; getInstance then makes a new one. */
	public static synchronized void destory() {
		if (sInstance != null) {
			sInstance.mNavigating = false;
			sInstance.mListener = null;
			sInstance.mActivity = null;
			sInstance = null;
		}
	}

	/** Builds the guidance view over mapView for the route in extras. */
	public View init(Activity activity, Bundle extras, MapGLSurfaceView mapView) {
		mActivity = activity;
		mExtras = extras == null ? new Bundle() : extras;
		mMapView = mapView;
		FrameLayout root = new FrameLayout(activity);
		if (mapView != null) {
			root.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		TextView panel = new TextView(activity);
		panel.setBackgroundColor(0xCC222222);
		panel.setTextColor(Color.WHITE);
		int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
		panel.setPadding(pad, pad, pad, pad);
		panel.setText(describeRoute());
		root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		return root;
	}

	public void setListener(IBNavigatorListener listener) {
		mListener = listener;
	}

	public void startNav() {
		final boolean planned = hasPoint("start_x", "start_y") && hasPoint("end_x", "end_y");
		mNavigating = planned;
		mMainHandler.post(new Runnable() {
			public void run() {
				if (mListener == null) {
					return;
				}
				if (planned) {
					mListener.notifyStartNav();
				} else {
					mListener.onPageJump(IBNavigatorListener.PAGE_JUMP_WHEN_ROUTE_PLAN_FAIL, null);
				}
			}
		});
	}

	public void resume() {
		if (mMapView != null) {
			mMapView.setVisibility(View.VISIBLE);
		}
	}

	public void pause() {
		if (mMapView != null) {
			mMapView.setVisibility(View.INVISIBLE);
		}
	}

	/** Lays the guidance view out again for the new orientation. */
	public void onConfigurationChanged(Configuration newConfig) {
		if (mMapView != null) {
			mMapView.requestLayout();
		}
	}

	/** Asks whether to end the guidance; yes ends it and reports PAGE_JUMP_WHEN_GUIDE_END. */
	public void onBackPressed() {
		if (mActivity == null || !mNavigating) {
			endGuidance();
			return;
		}
		new AlertDialog.Builder(mActivity).setMessage("确定退出导航?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						endGuidance();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void endGuidance() {
		mNavigating = false;
		if (mListener != null) {
			mListener.onPageJump(IBNavigatorListener.PAGE_JUMP_WHEN_GUIDE_END, null);
		}
	}

	private boolean hasPoint(String xKey, String yKey) {
		return mExtras != null && (mExtras.getInt(xKey, 0) != 0 || mExtras.getInt(yKey, 0) != 0);
	}

	private String describeRoute() {
		StringBuilder b = new StringBuilder();
		b.append(mExtras.getString("start_name", "")).append(" → ").append(mExtras.getString("end_name", ""));
		Object model = NaviDataEngine.getInstance().getModel("RoutePlanModel");
		if (model instanceof RoutePlanModel) {
			b.append('\n').append(((RoutePlanModel) model).getDistance()).append(" · ")
					.append(((RoutePlanModel) model).getTotalTime());
		}
		return b.toString();
	}
}
