/*
 * Shows a map with the user's own position and, on confirm, returns the latest location fix to the
 * caller. onCreate adds a location overlay with an empty LocationData and, 500 ms later, starts a
 * single LbsManager request. A successful reply moves the overlay and camera to the entry at index
 * 1 and copies the entry at index 0 into locData. That copy is what the confirm button returns, as
 * strings in a bundle. The MapView is told of each lifecycle and state-saving step.
 */
package com.caltatec.location;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.solnevel.framework.util.Trace;
import com.util.ClickHelper;

/**
 * Both buttons share one onClick, which tells them apart by view id.
 */
public class LocationChat extends AbstractActivity implements View.OnClickListener {

	// UI
	public Button mBackBtn, mNextBtn;
	public TextView mTitle;

	// Data
	public final static String TAG = "LocationSign";

	MapView mMapView = null;
	MyLocationOverlay myLocationOverlay = null;

	private MapController mMapController = null;

	public GeoPoint mGeoPoint;

	public String[] locationLabels;
	/**
	 * Given to the overlay at creation; after a fix it holds the index-0 coordinates returned by
	 * onClick, while the overlay is switched to a separate object.
	 */
	public LocationData locData = null;
	/**
	 * Set only in the success branch of getLocation; until then the confirm button shows a toast
	 * and keeps the activity open.
	 */
	private boolean mHasFix = false;
	Handler mHandler = new Handler();

	public double meetLat, meetLng;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Drops the delayed start runnable if the activity closes within 500 ms, so it cannot
		// touch the map after mMapView.destroy().
		mHandler.removeCallbacksAndMessages(null);
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentViewWithNoTitle(R.layout.location_chat);

		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);

		mNextBtn = (Button) findViewById(R.id.mNextBtn);
		mNextBtn.setVisibility(View.VISIBLE);
		mNextBtn.setOnClickListener(this);
		mNextBtn.setText(R.string.mSure);

		mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.mLocSignTitle);

		mMapView = (MapView) findViewById(R.id.bmapView);
		initMapView();

		// The overlay is attached before any fix exists, so a later setData only needs a refresh
		// to show the position.
		myLocationOverlay = new MyLocationOverlay(mMapView);
		locData = new LocationData();

		myLocationOverlay.setData(locData);

		mMapView.getOverlays().add(myLocationOverlay);

		myLocationOverlay.enableCompass();
		mMapView.refresh();

		// The request starts half a second after creation rather than inside onCreate itself.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mMapController.animateTo(mGeoPoint);
				getLocation();
			}
		}, 500);
	}

	public void getLocation() {
		// Asks for BD09LL coordinates; on failure only a toast is shown and mHasFix stays false.
		LbsManager.getInstance().getLocation(this, new LbsListener() {

			@Override
			public void onComplete(LBSLocation locationInfo, LbsListener.LbsResult result) {
				if (result == LbsListener.LbsResult.Success) {
					// Index 1 is what the map shows; index 0 is what the result intent carries.
					LBSLocation.Location bdLoc = locationInfo.getLocation(1);
					LBSLocation.Location mLoc = locationInfo.getLocation(0);
					LocationData bdLocData = new LocationData();
					bdLocData.latitude = bdLoc.latitude;
					bdLocData.longitude = bdLoc.longitude;
					locData.latitude = mLoc.latitude;
					locData.longitude = mLoc.longitude;
					mHasFix = true;

					myLocationOverlay.setData(bdLocData);
					// 刷新图
					mMapView.refresh();

					// GeoPoint takes integer microdegrees, e.g. 39.915 × 1E6 = 39915000; the cast
					// truncates any fraction.
					mMapController.animateTo(new GeoPoint((int) (bdLoc.latitude * 1E6), (int) (bdLoc.longitude * 1E6)),
							mHandler.obtainMessage(1));
				} else {
					Trace.showShortToast("定位失败.");
				}
			}
		}, LbsManager.LbsType.LOCATION_BD09LL, true);
	}

	/**
	 * 
	 * @MethodName:initMapView
	 * @Description:按照设计要求组织地图操作界面
	 */
	private void initMapView() {
		// 允许地图响应长按事件
		mMapView.setLongClickable(true);

		// 设置地图可以缩放
		mMapView.setBuiltInZoomControls(true);

		// 添加控制器
		mMapController = mMapView.getController();

		// 设置地图缩放级别
		mMapController.setZoom(16f);

		// 启用自带的消息处理器
		mMapController.enableClick(true);

		// 注册监听器
		mMapView.regMapViewListener(MyApp.gApp.mBMapManager, null);
	}


	@Override
	public void onClick(View arg0) {

		// Taps that come too soon after the previous one are ignored.
		if (ClickHelper.isFastDoubleClick()) {
			return;
		}

		switch (arg0.getId()) {
		case R.id.mBackBtn:
			finish();
			break;

		case R.id.mNextBtn:
			if (!mHasFix) {
				Trace.showShortToast("定位失败.");
				break;
			}
			// The launching intent is reused as the result; the caller reads bundle "b" with keys
			// "lat" and "lng", e.g. "39.915".
			Intent i = getIntent();
			Bundle b = new Bundle();
			b.putString("lat", String.valueOf(locData.latitude));
			b.putString("lng", String.valueOf(locData.longitude));
			i.putExtra("b", b);
			setResult(RESULT_OK, i);
			finish();
			break;

		default:
			break;
		}
	}
}
