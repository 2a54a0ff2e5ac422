/*
 * Runs a location check-in screen. initData reads the meeting point from the "post_data" extra and
 * must run before the pin is placed, which depends on meetLat and meetLng. onCreate makes sure the
 * application's BMapManager exists before the map layout is inflated. It then adds the meeting pin
 * and a MyLocationOverlay fed by locData, and after 500 ms pans to the meeting point and calls
 * getLocation. getLocation fills locData from LbsManager and shows the distance to the meeting
 * point. The confirm button posts post_data plus the current position to the "action" URL and
 * returns the reply's event_info to the caller. onDestroy tears down the shared BMapManager, so
 * the next launch builds a fresh one.
 */
package com.caltatec.location;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.entity.LocationSignBack;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.net.callback.JsonCallback;
import com.solnevel.framework.util.Trace;
import com.util.ClickHelper;
import com.util.UtilLbs;

import java.util.ArrayList;
import java.util.List;

/************************************************************
 * 描述：定位签到
 ************************************************************/
public class LocationSign extends AbstractActivity implements View.OnClickListener{

	public static final String TAG = "LocationSign";

	
	public double meetLat;
	public double meetLng;
	public String post_data;
	public String action;
	
	public GeoPoint mGeoPoint;
	public  String[] l;

	public  OverlayOne mOverLay;

	public Button mBackBtn;
	public Button mNextBtn;
	public TextView mTitle;
	private TextView mDistanceTxt;
	
	MapView mMapView = null;
	PopupOverlay pop = null;
	MyLocationOverlay        myLocationOverlay = null;
	private MapController mMapController = null;
	public  LocationData locData = null;

    Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must come before the pin check below, because meetLat and meetLng stay 0 until it
		// runs.
		initData();
		
		MyApp app = (MyApp)this.getApplication();
		app.initEngineManager(this);
		// If initEngineManager left no manager, one is created and initialised here.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new MyApp.MyGeneralListener());
		}
		
		setContentViewWithNoTitle(R.layout.location_sign);
		
		mDistanceTxt = (TextView)this.findViewById(R.id.mDistanceTxt);	
		mBackBtn = (Button)this.findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
		
		mNextBtn = (Button)this.findViewById(R.id.mNextBtn);
		mNextBtn.setVisibility(View.VISIBLE);
		mNextBtn.setOnClickListener(this);
		mNextBtn.setText(R.string.mSure);
		
		mTitle = (TextView)this.findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		
		mTitle.setText(R.string.mLocSignTitle);		
		mMapView = (MapView)findViewById(R.id.bmapView);
		
		initMapView();
		
		Drawable mark= getResources().getDrawable(R.drawable.pin);		
		mOverLay = new OverlayOne(mark,this,mMapView);
		// A pin is placed only when both coordinates are non-zero; a missing field in post_data
		// leaves one at 0, so no pin is drawn.
		if(meetLng != 0 && meetLat != 0)
		{
			mGeoPoint = new GeoPoint((int)(meetLat*1E6),(int)(meetLng*1E6));
			OverlayItem marker = new OverlayItem(mGeoPoint, "item", "item");
			marker.setMarker(getResources().getDrawable(R.drawable.pin));
			mOverLay.addItem(marker);
		}
		mMapView.getOverlays().clear();
		mMapView.getOverlays().add(mOverLay);
		
		// 定位图层初始化
		myLocationOverlay = new MyLocationOverlay(mMapView);
		// 设置定位数据
		locData = new LocationData();
		// locData starts with zero coordinates and is filled in only by a successful getLocation.
		myLocationOverlay.setData(locData);
		// 添加定位图层
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();
		// 修改定位数据后刷新图层生效
		mMapView.refresh();
		
		// After 500 ms the map pans to the meeting point and the current-location request starts;
		// onDestroy cancels this task if the screen closes first.
		mHandler.postDelayed(new Runnable(){
			public void run() {
				mMapController.animateTo(mGeoPoint);
				getLocation();
			}
	    }, 500);
		
	}
	
	/**
	 * post_data is split on "&". The text after the last "=" of the second field becomes meetLng
	 * and that of the third becomes meetLat, and the first field is ignored. For example,
	 * "a=7&b=116.40&c=39.90" gives meetLng 116.40 and meetLat 39.90. Missing fields leave the
	 * values at 0, and text that is not a number makes Double.valueOf throw NumberFormatException.
	 */
	public void initData() {
		action = getIntent().getStringExtra("action");
		post_data = getIntent().getStringExtra("post_data");
		if(!TextUtils.isEmpty(post_data))
		{
			String[] s = post_data.split("&");
			if(s.length > 1)
			{
				meetLng = Double.valueOf(s[1].substring(s[1].lastIndexOf("=")+1));
			}
			if(s.length > 2)
			{
				meetLat = Double.valueOf(s[2].substring(s[2].lastIndexOf("=")+1));
			}
		}
		
	}
	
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
		// Both pause and resume check that mMapView is non-null before passing the event on.
		if (mMapView != null){
			mMapView.onPause();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if (mMapView != null){
			mMapView.onResume();
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		mMapView.destroy();
		// The manager lives on the application object and is shared; clearing it makes onCreate
		// build and initialise a new one the next time.
		if (MyApp.gApp.mBMapManager != null) {
			MyApp.gApp.mBMapManager.destroy();
			MyApp.gApp.mBMapManager = null;
		}
		super.onDestroy();
	}

	/**
	 * 百度地图定位：
	 */
	public void getLocation(){

		// On success, the first fix (index 0) is copied into locData, the location layer is
		// refreshed, and the map pans to the fix. The distance between the meeting point and the
		// fix is then shown with a " km" suffix.
		LbsManager.getInstance().getLocation(this, new LbsListener() {

			@Override
			public void onComplete(LBSLocation locationInfo, LbsResult result) {
				if (result == LbsResult.Success) {
					LBSLocation.Location mLoc = locationInfo.getLocation(0);

					locData.latitude = mLoc.latitude;
					locData.longitude = mLoc.longitude;
					myLocationOverlay.setData(locData);
					// 更新图层数据执行刷新后生效
					mMapView.refresh();
					// 给地图定位并刷新,自定向当前的经纬度
					mMapController.animateTo(new GeoPoint(
							(int) (locData.latitude * 1e6),
							(int) (locData.longitude * 1e6)),
							mHandler.obtainMessage(1));
					mDistanceTxt.setText(UtilLbs.distance(meetLat, meetLng, locData.latitude, locData.longitude)+" km");
				}else{
					// On failure locData stays at zero, so the confirm button will not send
					// anything.
					Trace.showShortToast("定位失败.");
				}
			}
		}, LbsManager.LbsType.LOCATION);
	}
	
	
	/**
	 * 简单设置 MapView的属性
	 */
	private void initMapView() {
		mMapView.setLongClickable(true);
		mMapView.setBuiltInZoomControls(true);
		// 设置启用内置的缩放控件
		mMapController = mMapView.getController();
		// 得到mMapView的控制权,可以用它控制和驱动平移和缩放

        mMapController.setZoom(16);//设置地图zoom级别
        mMapController.enableClick(true);//设置地图是否响应点击事件  .
	}
	
	@Override
	public void onClick(View v) {
		if (!ClickHelper.isFastDoubleClick()){
			switch (v.getId()) {
				case R.id.mBackBtn:
		        	finish();
		        	break;
				case R.id.mNextBtn:
					// A position of exactly 0,0 counts as no fix yet, and the confirm tap is
					// ignored.
					if(locData != null && (locData.latitude != 0 || locData.longitude != 0))
					{
						com.net.request.Request request = new com.net.request.Request();
						request.setUrl(action);
						// The current position is appended with longitude first. For example,
						// post_data "a=7&b=116.40&c=39.90" and a fix at 39.80 N, 116.30 E gives
						// "a=7&b=116.40&c=39.90&long_lat=116.3,39.8".
						request.addPostParam(post_data+"&"+"long_lat="+locData.longitude+","+locData.latitude);
						request.setCallback(new JsonCallback<LocationSignBack>() {

							@Override
							public void callback(LocationSignBack mBack) {
								// The screen closes after any reply. Only a non-null reply with ok
								// == 1 sets RESULT_OK, and then the launching intent carries
								// bundle "b" with "refreshEvent" set to event_info.
								if(mBack != null)
								{
									if(mBack.ok == 1)
									{
										Intent i = getIntent();
										Bundle b = new Bundle();
										b.putSerializable("refreshEvent", mBack.event_info);
										i.putExtra("b",b);
										setResult(RESULT_OK, i);
									}
								}
								finish();
							}

							@Override
							public void onHasAnyException(Throwable e) {
								// On an exception only the base handling runs; finish is not
								// called, so the screen stays open.
								super.onHasAnyException(e);
							}
							
						}.setBackType(LocationSignBack.class));
						request.execute(this);
					}
					break;
				default:
					break;
			}
		}
		

    }
	
	class OverlayOne extends ItemizedOverlay<OverlayItem> {
		public List<OverlayItem>  mGeoList           = new ArrayList<OverlayItem>();
		private  Context mContext  = null;
		
		Toast mToast = null;
		public OverlayOne(Drawable marker,Context context,MapView mapView){
			super(marker,mapView);
			mContext  = context;
			// Tapping a popup entry shows its index in one Toast, created once and reused for
			// later taps.
			pop = new PopupOverlay(mMapView,new PopupClickListener() {
				@Override
				public void onClickedPopup(int index) {
					if (mToast == null) {
						mToast = Toast.makeText(mContext, "popup item :"+index+" is clicked.", Toast.LENGTH_SHORT);				
					}else {
						mToast.setText("popup item :"+index+" is clicked.");
					}
					mToast.show();
				}
			}); 
		}
		@Override
		protected boolean onTap(int i) {
			// Tapping a pin shows its title ("item" for the meeting pin) in the same reused Toast.
			if (mToast == null) {
				mToast = Toast.makeText(mContext, getItem(i).getTitle(), Toast.LENGTH_SHORT);
			}else {
				mToast.setText(getItem(i).getTitle());
			}
			mToast.show();
			
			return true;
		}
		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			if (pop != null){
				pop.hidePop();
			}
			super.onTap(pt, mapView);
			return false;
		}
		
	}
	


}
