/*
 * Searches places by keyword and city through the HTTP place search service, lists them ten per
 * page in a pull-to-refresh list and returns the chosen place to the caller. A province/city wheel
 * dialog sets the search region, and municipalities and special regions search by their province
 * name. A search sets mWhich and mPage, calls getPois, and hands the reply to handleGetPois, which
 * reads those same fields to replace or extend the list. Only a fresh search puts pins on the map.
 * A place can be chosen by tapping a list row or the bubble button shown over a tapped pin.
 */
package com.caltatec.location;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDNotifyListener;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.entity.ReachBack;
import com.entity.ReachPlace;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.solnevel.framework.util.Trace;
import com.util.AreaJsonHelper;
import com.util.ClickHelper;
import com.util.PixelDpHelper;
import com.obrora.list.PullToRefreshView;
import com.obrora.rule.DialogListener;
import com.obrora.wheel.WheelTwo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class LocationReach extends AbstractActivity implements View.OnClickListener {

	// Data
	public final static String TAG = "LocationReach";
	/**
	 * Bubble shown above a tapped pin; tapping it returns its text, the pin's address, as "City"
	 * and closes the activity.
	 */
	private Button button;
	PopupOverlay pop = null;// 弹出泡泡图层，浏览节点时使用
	// UI
	private ReachAdapter mAdapter;
	private EditText mKeyWordTxt;
	private Button mBackBtn, mCityBtn, mNextBtn;
	private PullToRefreshView mList;
	/**
	 * Holds the search pins; it must exist before showPoisInMap adds items to it.
	 */
	public OverlayOne mOverLay;

	// List
	private int mPage = 0;
	private MapView mMapView = null;
	public ArrayList<ReachPlace> mPlaces = new ArrayList<ReachPlace>();

	// Data
	private MapController mMapController = null;
	private Handler mHandler = new Handler();
	private ArrayList<String> mProvList = new ArrayList<String>();
	private ArrayList<ArrayList<String>> mCityList = new ArrayList<ArrayList<String>>();
	/**
	 * mWhich is 0 for a fresh search and 1 for loading the next page; it is set before sendRequest
	 * and read by handleGetPois. The two indices keep the last wheel choice, starting at 0.
	 */
	private int mCityIndex, mProvIndex, mWhich;
	private InputMethodManager imm;

	/**
	 * mSearchCity is the region shown on the city button, and that button text is what later
	 * searches send; mSearchKey is used only for the search at creation.
	 */
	private String mSearchCity, mSearchKey;
	public MKMapViewListener mMapListener = null;
	FrameLayout mMapViewContainer = null;

	public class NotifyLister extends BDNotifyListener {
		@Override
		public void onNotify(BDLocation mlocation, float distance) {
		}
	}

	public NotifyLister mNotifyer = null;

	EditText indexText = null;
	MyLocationOverlay mOverlay = null;

	private WheelTwo twoWheelDialog;

	int index = 0;
	LocationData locData = null;

	/**
	 * Ceiling of mTotal / 10, matching page_size 10: 25 gives 2 + 1 = 3 pages, 20 gives 2, 0 gives
	 * 0.
	 */
	public int calPages(int mTotal) {
		return mTotal / 10 + (mTotal % 10 > 0 ? 1 : 0);
	}

	/**
	 * For example, province 北京 searches region 北京 whatever the city, while any other province
	 * searches by its city; a null province compares unequal and falls to the city.
	 */
	public void initCityAndKey(String mProv, String mCity) {
		// 直辖市及特别行政区按省名搜索
		if (TextUtils.equals(mProv, "北京")
				|| TextUtils.equals(mProv, "上海")
				|| TextUtils.equals(mProv, "天津")
				|| TextUtils.equals(mProv, "重庆")
				|| TextUtils.equals(mProv, "香港")
				|| TextUtils.equals(mProv, "澳门")
				|| TextUtils.equals(mProv, "台湾")) {
			mSearchCity = mProv;
		} else {
			mSearchCity = mCity;
		}
		mCityBtn.setText(mSearchCity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used to hide the keyboard once a search reply arrives.
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// 在使用SDK各组件之前初始化
		MyApp app = (MyApp) this.getApplication();
		// The shared map manager is built before the layout is inflated because that layout holds
		// the MapView; onDestroy destroys and nulls it, so each new creation builds another.
		app.initEngineManager(this);
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new MyApp.MyGeneralListener());
		}
		setContentViewWithNoTitle(R.layout.reach);

		findView();
		// findView must run first, because initCityAndKey writes to mCityBtn.
		initCityAndKey(getIntent().getStringExtra("prov"), getIntent().getStringExtra("city"));
		mSearchKey = getIntent().getStringExtra("city");
		// The first search uses the passed city as the keyword. Its reply is handled here rather
		// than by handleGetPois, so it fills neither the list nor the pins.
		getPois(mSearchKey, mSearchCity, new ICallBack() {

			@Override
			public void requestOver(ReachBack mBack, boolean isSuccess) {
				GeoPoint mGeo = null;
				if (mBack != null && !TextUtils.isEmpty(mBack.message) && TextUtils.equals(mBack.message, "ok")) {
					Trace.i("LocationReach", "results.size() and total: " + mBack.results.size() + " "
							+ mBack.total);
					if (mBack.results != null && mBack.results.size() > 0 && mBack.results.get(0).location != null) {
						// Coordinates arrive as strings and become microdegrees, e.g. "31.23"
						// gives 31230000; a non-numeric string would throw NumberFormatException.
						mGeo = new GeoPoint((int) (1E6 * Double.valueOf(mBack.results.get(0).location.lat)),
								(int) (1E6 * Double.valueOf(mBack.results.get(0).location.lng)));

						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
							}
						}, 500);
					}
				}
			}
		});

		mMapView = (MapView) findViewById(R.id.bmapView);
		initMapView();
		Drawable marker = getResources().getDrawable(R.drawable.pin); // 得到需要标在地图上的资源
		mOverLay = new OverlayOne(marker, this, mMapView); // 用OverlayOne实例化我们自定义的Overlay
		mMapView.getOverlays().clear();
		mMapView.getOverlays().add(mOverLay); // 将我们创建的OverlayOne加入到MapView中
		mMapView.refresh();
	}

	/**
	 * Builds one GET request, skipping query or region when empty. A parsed reply reaches
	 * requestOver(back, true) and any exception reaches requestOver(null, false). The one-argument
	 * URLEncoder.encode uses the platform default charset.
	 */
	public void getPois(String mKey, String mCity, final ICallBack mListener) {
		Request request = new Request();
		request.addUrlParam("ak", "YOUR_BAIDU_AK");
		request.addUrlParam("output", "json");
		Trace.i(TAG, "mKeyWord: " + mKey);
		if (!TextUtils.isEmpty(mKey)) {
			request.addUrlParam("query", URLEncoder.encode(mKey));
		}
		Trace.i(TAG, "mCity: " + mCity);
		if (!TextUtils.isEmpty(mCity)) {
			request.addUrlParam("region", URLEncoder.encode(mCity));
		}
		// Must stay equal to the divisor in calPages, or the footer test in handleGetPois would be
		// off.
		request.addUrlParam("page_size", 10);
		// Zero-based: a fresh search sends 0, and each next-page load sends one more.
		request.addUrlParam("page_num", mPage);
		request.addUrlParam("scope", 1);
		request.setUrl("http://api.map.baidu.com/place/v2/search");
		request.setHttpType("GET");
		request.setCallback(new JsonCallback<ReachBack>() {
			@Override
			public void callback(ReachBack mBack) {
				if (mListener != null) {
					mListener.requestOver(mBack, true);
				}
			}

			@Override
			public void onHasAnyException(Throwable result) {
				super.onHasAnyException(result);
				if (mListener != null) {
					mListener.requestOver(null, false);
				}
			}
		}.setBackType(ReachBack.class));
		request.execute(this);
	}

	/**
	 * Every path ends with onRefreshComplete so the list's loading state is cleared.
	 */
	public void handleGetPois(ReachBack mBack, boolean isSuccess) {
		imm.hideSoftInputFromWindow(mKeyWordTxt.getWindowToken(), 0);
		// A reply that is not "ok" ends the load as a failure does.
		if (!isSuccess || mBack == null || !TextUtils.equals(mBack.message, "ok")) {
			// A failed next-page load undoes the increment from sendRequest, e.g. a failed page 2
			// sets mPage back to 1 so the next pull retries page 2.
			if (mWhich == 1) {
				mPage--;
			}
			mList.onRefreshComplete(mWhich);
		} else if (mBack != null && !TextUtils.isEmpty(mBack.message) && TextUtils.equals(mBack.message, "ok")) {
			Trace.i(TAG, "mBack.results.size(): " + mBack.results.size());
			Trace.i(TAG, "mBack.total: " + mBack.total);
			// For total 25 (3 pages) the footer is added at pages 0 and 1 and left off at page 2,
			// the last.
			switch (mWhich) {
			case 0:
				mPlaces.clear();
				mPlaces.addAll(mBack.results);
				mAdapter.notifyDataSetChanged();
				mList.removeFooterView();
				if (mPage < calPages(mBack.total) - 1) {
					mList.addFooterView();
				}
				showPoisInMap(mBack.results);
				break;
			// Appended pages extend the list only; no pins are added for them.
			case 1:
				mPlaces.addAll(mBack.results);
				mAdapter.notifyDataSetChanged();
				mList.removeFooterView();
				if (mPage < calPages(mBack.total) - 1) {
					mList.addFooterView();
				}
				break;
			}
			mList.onRefreshComplete(mWhich);
		}
	}

	/**
	 * Creates the bubble button and wires the list, buttons and refresh listener; it must run
	 * before anything touches these views.
	 */
	public void findView() {

		// 初始化泡泡
		button = new Button(this);
		button.setTextColor(Color.WHITE);
		button.setBackgroundResource(R.drawable.position2);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = getIntent();
				i.putExtra("City", button.getText().toString());
				setResult(RESULT_OK, i);
				finish();
			}
		});

		TextView mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.mChooseAddr);

		// List
		mList = (PullToRefreshView) findViewById(R.id.mList);
		mAdapter = new ReachAdapter(this, mPlaces);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int mPos, long arg3) {
				try {
					Intent i = getIntent();
					// List positions are one ahead of mPlaces. A bad index or null location
					// throws, is caught, skips setResult, and the activity still finishes.
					i.putExtra("City", "" + mPlaces.get(mPos - 1).address);
					i.putExtra("name", "" + mPlaces.get(mPos - 1).name);
					i.putExtra("lat", "" + mPlaces.get(mPos - 1).location.lat);
					i.putExtra("lng", "" + mPlaces.get(mPos - 1).location.lng);
					setResult(RESULT_OK, i);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				finish();
			}
		});
		mList.setRefreshAble(false);
		mList.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
			@Override
			public void onRefresh(int which) {
				// Stores the direction before the request so handleGetPois knows whether to
				// replace or append.
				mWhich = which;
				sendRequest(which);
			}
		});

		// Other
		mKeyWordTxt = (EditText) findViewById(R.id.mKeyWord);
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);

		mNextBtn = (Button) findViewById(R.id.mNextBtn);
		mNextBtn.setText(R.string.mSearchStr);
		mNextBtn.setVisibility(View.VISIBLE);
		mNextBtn.setOnClickListener(this);

		mCityBtn = (Button) findViewById(R.id.mCityBtn);
		mCityBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {

		if (ClickHelper.isFastDoubleClick()) {
			return;
		}

		switch (arg0.getId()) {
		case R.id.mBackBtn:
			finish();
			break;
		case R.id.mNextBtn:
			// The search button always starts a fresh search from page 0 with the current keyword
			// and city.
			mWhich = 0;
			sendRequest(mWhich);
			break;
		case R.id.mCityBtn:
			showWheelTwo();
			break;
		}
	}

	/**
	 * The parameter hides the field of the same name; callers set the field first. Any value other
	 * than 0 or 1 does nothing.
	 */
	public void sendRequest(int mWhich) {
		switch (mWhich) {
		case 0:
			mPage = 0;
			getPois(mKeyWordTxt.getText().toString(), mCityBtn.getText().toString(), new ICallBack() {
				@Override
				public void requestOver(ReachBack mBack, boolean isSuccess) {
					handleGetPois(mBack, isSuccess);
				}
			});
			break;
		case 1:
			mPage++;
			getPois(mKeyWordTxt.getText().toString(), mCityBtn.getText().toString(), new ICallBack() {
				@Override
				public void requestOver(ReachBack mBack, boolean isSuccess) {
					handleGetPois(mBack, isSuccess);
				}
			});
			break;
		}
	}

	public void showWheelTwo() {
		// The province and city arrays are parsed again each time the dialog opens.
		mProvList = AreaJsonHelper.initProvs(getResources().getStringArray(R.array.province));
		mCityList = AreaJsonHelper.initCities(getResources().getStringArray(R.array.city));

		showTwoWheelDialog(null, mProvIndex, mCityIndex, mProvList, mCityList);
	}

	public void showTwoWheelDialog(String json, int first, int second, ArrayList<String> mProvinces,
			ArrayList<ArrayList<String>> mCities) {
		twoWheelDialog = new WheelTwo(this, R.style.progress);
		twoWheelDialog.setProvinces(mProvinces);
		twoWheelDialog.setCities(mCities);
		twoWheelDialog.initIndex(first, second);
		twoWheelDialog.setDialogListener(new DialogListener() {
			@Override
			public void onPositive(Bundle data) {
				// Saving the wheel indices makes the dialog reopen at the last choice; the chosen
				// names then go through the municipality rule.
				mProvIndex = twoWheelDialog.mIndexP;
				mCityIndex = twoWheelDialog.mIndexC;
				initCityAndKey(data.getString("first"), data.getString("second"));
				twoWheelDialog.dismiss();
			}

			@Override
			public void onPositive(String data) {

			}

			@Override
			public void onNegative() {

			}
		});
		twoWheelDialog.show();
	}

	/**
	 * Copies a fix into locData, attaches mOverlay, then centres the map on the point in
	 * microdegrees.
	 */
	public void showLoc(BDLocation mLoc) {
		locData.latitude = mLoc.getLatitude();
		locData.longitude = mLoc.getLongitude();
		locData.accuracy = mLoc.getRadius();
		locData.direction = mLoc.getDerect();
		locData.direction = 2.0f;
		mOverlay.setData(locData);
		mMapView.getOverlays().add(mOverlay);
		mMapView.refresh();

		mMapController.animateTo(new GeoPoint((int) (locData.latitude * 1e6), (int) (locData.longitude * 1e6)),
				mHandler.obtainMessage(1));
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The map view is destroyed before the shared manager, and the manager is nulled so
		// onCreate can build a new one.
		mMapView.destroy();
		MyApp app = (MyApp) this.getApplication();
		if (app.mBMapManager != null) {
			app.mBMapManager.destroy();
			app.mBMapManager = null;
		}
		super.onDestroy();
	}

	// 保存地图信息
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	// 取出地图信息
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 
	 * @MethodName:initMapView
	 * @Description:按照设计要求组织地图操作界面
	 */
	private void initMapView() {
		// Sets zoom 16, enables taps and long presses, switches off satellite view and shows zoom
		// controls.
		mMapController = mMapView.getController();
		mMapController.setZoom(16f);// 设置地图zoom级别
		mMapController.enableClick(true);// 启用地图点击
		mMapView.setLongClickable(true);
		mMapView.setSatellite(false);// 关闭卫星视图
		mMapView.setBuiltInZoomControls(true);
	}

	/**
	 * Pin overlay; its constructor also creates the popup layer kept in the activity's pop field.
	 */
	class OverlayOne extends ItemizedOverlay<OverlayItem> {
		public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
		private Context mContext = null;

		public OverlayOne(Drawable marker, Context context, MapView mapView) {
			super(marker, mapView);
			mContext = context;
			pop = new PopupOverlay(mMapView, new PopupClickListener() {
				@Override
				public void onClickedPopup(int index) {

				}
			});

		}

		@Override
		protected boolean onTap(int index) {
			// 在此处理item点击事件，在标注上方显示地址按钮
			mMapView.removeView(button);
			// 将局部布局添加到地图中
			button.setGravity(Gravity.TOP);
			button.setPadding(0, PixelDpHelper.dip2px(LocationReach.this, 5f), 0, 0);

			button.setText(getItem(index).getTitle());
			MapView.LayoutParams layoutParam = new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, getItem(index).getPoint(),
					0);
			layoutParam.x = -PixelDpHelper.dip2px(LocationReach.this, 150f);
			layoutParam.y = -PixelDpHelper.dip2px(LocationReach.this, 50f);
			mMapView.addView(button, layoutParam);
			ViewGroup.LayoutParams mParam = button.getLayoutParams();
			mParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			button.setLayoutParams(mParam);
			return true;
		}

		/**
		 * A tap elsewhere on the map hides the popup; this returns false whatever the superclass
		 * returns.
		 */
		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			// 在此处理MapView的点击事件，隐藏泡泡
			if (pop != null) {
				pop.hidePop();
			}
			super.onTap(pt, mapView);
			return false;
		}
	}

	/**
	 * On a network exception, mBack is null and isSuccess is false.
	 */
	interface ICallBack {
		public void requestOver(ReachBack mBack, boolean isSuccess);
	}

	/**
	 * Adds one pin per result that has a location, titled with its address. The map animates only
	 * when result 0 has a location; if only later results do, they get pins but the map does not
	 * move.
	 */
	public void showPoisInMap(ArrayList<ReachPlace> mResult) {
		GeoPoint mUsing = null;
		for (int i = 0; i < mResult.size(); i++) {
			if (mResult.get(i).location != null) {
				GeoPoint mGeoPoint = new GeoPoint((int) (1E6 * Double.valueOf(mResult.get(i).location.lat)),
						(int) (1E6 * Double.valueOf(mResult.get(i).location.lng)));
				if (i == 0) {
					mUsing = mGeoPoint;
				}
				OverlayItem item = new OverlayItem(mGeoPoint, mResult.get(i).address, mResult.get(i).address);
				item.setMarker(getResources().getDrawable(R.drawable.pin));
				mOverLay.addItem(item);
			}
		}
		mMapView.refresh();
		if (mUsing != null) {
			mMapController.animateTo(mUsing, null);
		}
	}
}
