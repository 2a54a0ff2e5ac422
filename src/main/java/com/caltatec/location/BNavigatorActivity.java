package com.caltatec.location;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.routeplan.BNRoutePlaner;
import com.baidu.navisdk.model.datastruct.LocData;
import com.baidu.navisdk.model.datastruct.SensorData;
import com.baidu.navisdk.ui.routeguide.BNavigator;
import com.baidu.navisdk.ui.routeguide.IBNavigatorListener;
import com.baidu.navisdk.ui.widget.RoutePlanObserver;
import com.baidu.nplatform.comapi.map.MapGLSurfaceView;

/**
 * Turn-by-turn guidance screen of the navigation SDK. RoutePlan starts it with the SDK's guidance
 * bundle (start_x/start_y, end_x/end_y, start_name/end_name, calcroute_mode, locate_mode 1 real
 * or 2 simulated, ...), which is handed to the navigator unchanged. The screen closes when the
 * guidance ends or the route cannot be planned.
 */
public class BNavigatorActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MapGLSurfaceView mapView = BaiduNaviManager.getInstance().createNMapView(this);
		View navigatorView = BNavigator.getInstance().init(this, getIntent().getExtras(), mapView);
		setContentView(navigatorView);
		BNavigator.getInstance().setListener(mNavigatorListener);
		BNavigator.getInstance().startNav();
		// Re-planning after leaving the route reports through this observer.
		BNRoutePlaner.getInstance().setObserver(new RoutePlanObserver(this, null));
	}

	private IBNavigatorListener mNavigatorListener = new IBNavigatorListener() {

		@Override
		public void onPageJump(int jumpTiming, Object arg) {
			if (jumpTiming == IBNavigatorListener.PAGE_JUMP_WHEN_GUIDE_END
					|| jumpTiming == IBNavigatorListener.PAGE_JUMP_WHEN_ROUTE_PLAN_FAIL) {
				finish();
			}
		}

		@Override
		public void onYawingRequestStart() {
		}

		@Override
		public void onYawingRequestSuccess() {
		}

		@Override
		public void notifyGPSStatusData(int status) {
		}

		@Override
		public void notifyLoacteData(LocData data) {
		}

		@Override
		public void notifyNmeaData(String nmea) {
		}

		@Override
		public void notifySensorData(SensorData data) {
		}

		@Override
		public void notifyStartNav() {
		}

		@Override
		public void notifyViewModeChanged(int mode) {
		}
	};

	@Override
	public void onResume() {
		BNavigator.getInstance().resume();
		super.onResume();
		BNMapController.getInstance().onResume();
	}

	@Override
	public void onPause() {
		BNavigator.getInstance().pause();
		super.onPause();
		BNMapController.getInstance().onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		BNavigator.getInstance().onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	/** The navigator asks before leaving and ends the guidance itself (then onPageJump). */
	@Override
	public void onBackPressed() {
		BNavigator.getInstance().onBackPressed();
	}

	@Override
	public void onDestroy() {
		BNavigator.destory();
		BNRoutePlaner.getInstance().setObserver(null);
		super.onDestroy();
	}
}
