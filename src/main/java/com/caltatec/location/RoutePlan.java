/*
 * Plans a driving route from the device's current position to a destination passed in the
 * launching Intent, shows the result's distance and time in the title, and starts turn-by-turn
 * navigation on request. initData fills the end coordinates from the "mLngLat" extra. It then asks
 * LbsManager for a position, and that callback fills the start coordinates and calls
 * startCalcRoute. BNRoutePlaner reports back through mRouteResultObserver, which stores
 * mRoutePlanModel. startNavi later reads that model to build the navigation Intent. onResume and
 * onPause attach and detach both the map view and the result observer.
 */
package com.caltatec.location;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.routeplan.BNRoutePlaner;
import com.baidu.navisdk.comapi.routeplan.IRouteResultObserver;
import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.model.datastruct.RoutePlanNode;
import com.baidu.navisdk.ui.widget.RoutePlanObserver;
import com.baidu.navisdk.util.common.PreferenceHelper;
import com.baidu.navisdk.util.common.ScreenUtil;
import com.baidu.nplatform.comapi.map.MapGLSurfaceView;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.solnevel.framework.util.Trace;

import java.util.ArrayList;

public class RoutePlan extends AbstractActivity implements View.OnClickListener{

	private static final String TAG = "RoutePlanDemo";

	/**
	 * Stays null until onRoutePlanSuccess fetches it from NaviDataEngine, and startNavi treats
	 * null as a failed plan.
	 */
	private RoutePlanModel mRoutePlanModel = null;
	private MapGLSurfaceView mMapView = null;


	/*
	 * 定位自己的位置参数
	 */
	public double mStartLat;
	/**
	 * Stay 0 until the location callback in initData accepts a fix whose latitude and longitude
	 * are both positive. onResume centres the map on whatever values are held when it runs.
	 */
	public double mStartLng;
	
	/**
	 * Come from the "mLngLat" extra, longitude first, and stay 0 when that extra is empty.
	 */
	public double mEndLat;
	public double mEndLng;
	
	//路程时间信息显示.
	public TextView mTitleTxt;

	
	/**
	 * 算路结果监听器
	 */
	private IRouteResultObserver mRouteResultObserver = new IRouteResultObserver() {

		@Override
		public void onRoutePlanYawingSuccess() {
		}

		
		/**
		 * 偏航后重新算路结果监听器
		 */
		@Override
		public void onRoutePlanYawingFail() {
		}

		@Override
		public void onRoutePlanSuccess() {
			// 算路成功, 展示算路结果
			BNMapController.getInstance().setLayerMode(5);
			// Only this callback assigns the model, and its distance and total time are shown as
			// "distance(time)".
			mRoutePlanModel = (RoutePlanModel) NaviDataEngine.getInstance().
					getModel("RoutePlanModel");

			String mDis = mRoutePlanModel.getDistance();
			String mTime = mRoutePlanModel.getTotalTime();
			mTitleTxt.setText(mDis+"("+mTime+")");

			Trace.i(TAG, "mTime: "+mTime);
			Trace.i(TAG, "mDis: "+mDis);
		}

		@Override
		public void onRoutePlanStart() {
		}

		@Override
		public void onRoutePlanFail() {
		}

		@Override
		public void onRoutePlanCanceled() {
		}
	};


	/**
	 * isReal true gives locate_mode 1 and false gives 2. If either node is null, nothing happens:
	 * no toast, no launch, and the screen stays open.
	 */
	private void startNavi(boolean isReal) {
		if (mRoutePlanModel == null) {
			Trace.showShortToast("路径规划失败.");
			return;
		}

		RoutePlanNode startNode = mRoutePlanModel.getStartNode();
		RoutePlanNode endNode = mRoutePlanModel.getEndNode();


		if ((startNode != null && endNode != null)) {
			// Reads the mode back from the planner, which startCalcRoute set to 2 before planning.
			int calcMode = BNRoutePlaner.getInstance().getCalcMode();
			Bundle bundle = new Bundle();
			bundle.putInt("routeguide_view_mode", 0); // 设置界面的视图模式
			bundle.putInt("calroute_done", 0); // 往返算路标识
			bundle.putInt("start_x", startNode.getLongitudeE6()); // 起点lon
			bundle.putInt("start_y", startNode.getLatitudeE6()); // 起点lat
			bundle.putInt("end_x", endNode.getLongitudeE6()); // 终点lon
			bundle.putInt("end_y", endNode.getLatitudeE6()); // 终点lat
			bundle.putString("start_name", mRoutePlanModel.getStartName(this, false));
			bundle.putString("end_name", mRoutePlanModel.getEndName(this, false));
			bundle.putInt("calcroute_mode", calcMode);

			if (!isReal) {
				//模拟导航
				bundle.putInt("locate_mode", 2);
			} else {
				//真实导航
				bundle.putInt("locate_mode",1);
			}

			Intent intent = new Intent(this, BNavigatorActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);

			// Closing this screen after launching keeps the route screen off the back stack behind
			// navigation.
			finish();
		}
	}
	
	/**
	 * 初始化数据.
	 */
	public void initData(){
		
		// A non-empty extra must be "lng,lat" with two numbers, or split/valueOf throws. For
		// example, "116.4,39.9" gives mEndLng 116.4 and mEndLat 39.9.
		String mLngLat = getIntent().getStringExtra("mLngLat");
		if(!TextUtils.isEmpty(mLngLat)){
			String[] lngLat = mLngLat.split(",");
			mEndLat = Double.valueOf(lngLat[1]);
			mEndLng = Double.valueOf(lngLat[0]);
		}
		
		// Route planning starts only from this callback. A successful fix with zero or negative
		// latitude or longitude is ignored with no toast and no route.
		LbsManager.getInstance().getLocation(this, new LbsListener() {
			@Override
			public void onComplete(LBSLocation locationInfo, LbsListener.LbsResult result) {
				if (result == LbsListener.LbsResult.Success) {
					LBSLocation.Location mLoc = locationInfo.getLocation();
					if(mLoc.latitude > 0 && mLoc.longitude > 0){
						mStartLat = mLoc.latitude;
						mStartLng = mLoc.longitude;

						// 开始在线算路
						startCalcRoute(1);
					}
				} else {
					// 异常。未获取到位置信息
					Trace.showShortToast("位置信息获取失败");
				}
			}
		}, LbsManager.LbsType.LOCATION, true);
		
		// These logs run right after the location request is made, so the start values may not yet
		// reflect the callback.
		Trace.i(TAG, "mStartLat;mStartLng: "+mStartLat +"__"+mStartLng);
		Trace.i(TAG, "mEndLat;mEndLng: "+mEndLat +"__"+mEndLng);
	}
	
	private void findView(){
		
		// The map view is created once and held. onResume adds it to mNaviMapView and onPause
		// removes it, so this must run before the first onResume, which onCreate ensures.
		mMapView = BaiduNaviManager.getInstance().createNMapView(this);
		BNMapController.getInstance().setLevel(14);
		BNMapController.getInstance().setLayerMode(0);
		
		mTitleTxt = (TextView) findViewById(R.id.mTitle);
		mTitleTxt.setVisibility(View.VISIBLE);
				
		Button mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setVisibility(View.VISIBLE);
		mBackBtn.setOnClickListener(this);
				
		Button mNextBtn = (Button) findViewById(R.id.mNextBtn);
		mNextBtn.setVisibility(View.VISIBLE);
		mNextBtn.setText(R.string.mNaviTitleStr);
		mNextBtn.setOnClickListener(this);
	}
	
	/**
	 * 移动指南针位置
	 */
	private void updateCompassPosition() {
		// Places the compass 30dp in from the right edge and 126dp from the top, both as converted
		// by dip2px. If dip2px scales by a density of 3, a 1080px-wide screen gives x = 990 and y
		// = 378.
		int screenW = getResources().getDisplayMetrics().widthPixels;

		BNMapController.getInstance().resetCompassPosition(
				screenW-ScreenUtil.dip2px(this, 30),
				ScreenUtil.dip2px(this, 126), -1);
	}

	@Override
	public void onCreate(Bundle savedInstance){

		super.onCreate(savedInstance);
		setContentView(R.layout.routeplan);

		// mTitleTxt is assigned in findView, and onRoutePlanSuccess writes to it.
		initData();
		findView();

		updateCompassPosition();
	}

	/**
	 * 开始算路
	 *
	 * @param NetMode
	 *            算路网络模式, 1:在线算路
	 */
	private void startCalcRoute(int NetMode) {
		// 构建路径规划节点信息.
		int sX = 0;
		int sY = 0;
		int eX = 0;
		int eY = 0;
		// Coordinates are scaled by 100000, and the int cast truncates toward zero. For example,
		// latitude 39.5 becomes 3950000 and longitude 116.25 becomes 11625000. Latitude goes into
		// each node's X and longitude into its Y.
		try {
			// 开始点; 百度坐标
			sY = (int) (mStartLng * 100000);
			sX = (int) (mStartLat * 100000);

			// 终点; 百度坐标
			eY = (int) (mEndLng * 100000);
			eX = (int) (mEndLat * 100000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The node type 4 and the empty names are passed to the SDK as they stand.
		RoutePlanNode startNode = new RoutePlanNode(sX, sY,
				4, "", "");
		RoutePlanNode endNode = new RoutePlanNode(eX, eY,
				4, "", "");
		ArrayList<RoutePlanNode> nodeList = new ArrayList<RoutePlanNode>(2);
		nodeList.add(startNode);
		nodeList.add(endNode);

		// The observers and calc mode are set before setPointsToCalcRoute, so they are in place
		// when planning reports back. A false return only shows a toast and leaves mRoutePlanModel
		// unchanged.
		BNRoutePlaner.getInstance().setObserver(new RoutePlanObserver(this, null));
		BNRoutePlaner.getInstance().setCalcMode(2);
		BNRoutePlaner.getInstance().setRouteResultObserver(mRouteResultObserver);
		boolean ret = BNRoutePlaner.getInstance().setPointsToCalcRoute(nodeList, NetMode);
		if (!ret) {
			// 规划失败。
			Trace.showShortToast("规划失败");
		}
	}

	@Override
	public void onPause() {
		// Clearing the observer stops a plan that finishes while paused from updating this screen.
		// The map view must be detached here, because onResume adds it again and addView throws
		// IllegalStateException for a view that still has a parent.
		super.onPause();
		// 清除监听
		BNRoutePlaner.getInstance().setRouteResultObserver(null);
		((ViewGroup)findViewById(R.id.mNaviMapView)).removeAllViews();
		BNMapController.getInstance().onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-registers the observer removed in onPause. The map is then centred with longitude
		// first, using the same ×100000 truncation as startCalcRoute.
		BNRoutePlaner.getInstance().setRouteResultObserver(mRouteResultObserver);
		((ViewGroup)findViewById(R.id.mNaviMapView)).addView(mMapView);
		BNMapController.getInstance().onResume();
		BNMapController.getInstance().locateWithAnimation((int) (mStartLng*100000),
				(int) (mStartLat*100000));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBackBtn:
			finish();
			break;

		case R.id.mNextBtn:
			// Stores "track_locate_guide" as false before starting real navigation, which uses
			// locate_mode 1.
			PreferenceHelper.getInstance(getApplicationContext()).
				putBoolean("track_locate_guide",false);
			
			// 真实导航
			startNavi(true);
			break;

		default:
			break;
		}
	}
}
