/*
 * A location picker screen: it finds the device with LbsManager, centres a Baidu map on it, posts
 * the coordinates to a nearby-places search and lists the results. The user's pick is returned
 * through setResult as an LbsObj stored under "d" in a Bundle under "dd". Control runs onCreate →
 * findView (views, province and city lists, map) → initData (location request) → handleResult,
 * which either searches around the device or first converts a place passed in the "value" extra
 * through mListener1, both ending in locSomeShops → getNearbyShops. mProv, mCity, mSearchLat and
 * mSerachLng are shared by every search path. Each search response fills the search dialog's list
 * while that dialog is showing, and the main list otherwise.
 */
package com.caltatec.location;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.entity.LbsObj;
import com.entity.ShopEntity;
import com.entity.ShopEntityBack;
import com.google.gson.Gson;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.solnevel.framework.util.Trace;
import com.util.AreaJsonHelper;
import com.obrora.rule.DialogListener;
import com.obrora.wheel.WheelTwo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Navigation extends AbstractActivity implements View.OnClickListener {

	/**
	 * Adapter over mActShops; getNearbyShops notifies it whenever a response arrives while the
	 * search dialog is not showing.
	 */
	public AddrAdapter mAddrAdapter;
	
	/**
	 * Device position, written only by handleResult: lat/lng hold the GCJ02 fix, which is sent to
	 * the search, and bLat/bLng hold the BD09LL fix, which is used for the map.
	 */
	public LbsObj lbsNow;

	public int mIndex;

	MyIcon mi;
	/**
	 * Raw JSON from the "value" extra, expected to carry "city" and a "place" entry that is parsed
	 * again as its own object holding "latitude" and "longitude".
	 */
	public String lbsInfo;
	/**
	 * Place passed in by the caller: lat/lng come straight from lbsInfo, while bLat/bLng are
	 * filled in later by mListener1 once the conversion returns.
	 */
	public LbsObj lbsSel;
	/**
	 * Coordinates reused by keyword searches in the dialog; set by getPosition and locSomeShops,
	 * so they follow the last place the map was centred on.
	 */
	public String mSearchLat;
	public String mSerachLng;
	protected static final String TAG = "Navigation";

	/**
	 * Receives the BD09LL conversion of lbsSel requested in handleResult; it relies on lbsSel
	 * having been created just before that request. After filling bLat/bLng it updates the city
	 * button and recentres and searches through locSomeShops.
	 */
	LbsListener mListener1 = new LbsListener() {

		@Override
		public void onComplete(LBSLocation locationInfo, LbsListener.LbsResult result) {
			if(result == LbsListener.LbsResult.Success) {
				// 1: BD09LL 坐标
				LBSLocation.Location mLoc = locationInfo.getLocation(1);
				lbsSel.bLat = String.valueOf(mLoc.latitude);
				lbsSel.bLng = String.valueOf(mLoc.longitude);
				// For these six regions the button shows the province name instead of the city;
				// the same check recurs throughout, and the keyword searches use it to choose
				// which name is sent as the city.
				if(TextUtils.equals(mProv, "北京")
						|| TextUtils.equals(mProv, "上海")
						|| TextUtils.equals(mProv, "天津")
						|| TextUtils.equals(mProv, "重庆")
						|| TextUtils.equals(mProv, "香港")
						|| TextUtils.equals(mProv, "台湾")) {
					mCityView.setText(mProv);
				} else {
					mCityView.setText(mCity);
				}
				locSomeShops(lbsSel);
			}
                }

		@Override
		public LBSLocation getLocation() {
			return LBSLocation.getNewInstance();
		}
	};

	private MapController mMapController = null;

	/**
	 * Single LocationData instance handed to myOverlay; handleResult and remarkNow write into it
	 * rather than replacing it, so the overlay keeps seeing the same object.
	 */
	private LocationData locData = null;
	public MyMapView mapView;
	private MyLocationOverlay myOverlay = null;
	private MyOverlay mOverlay = null;

	/**
	 * Backing list of the main list; when lbsNow exists, its first row is a synthetic "(当前位置)"
	 * entry built from the device position.
	 */
	private ArrayList<ShopEntity> mActShops = new ArrayList<ShopEntity>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNoTitle(R.layout.navigation);
		findView();
		initData();
	}

	/**
	 * Turns an E6 point into degree strings, e.g. latitudeE6 39915000 → 39.915 → "39.915000"
	 * (longitude keeps five decimals). It then reverse-geocodes that point to update mProv/mCity
	 * and the button, and searches there.
	 */
	public void getPosition(GeoPoint g) {
		DecimalFormat lat = new DecimalFormat("###.000000");
		DecimalFormat lng = new DecimalFormat("###.00000");
		mSearchLat = lat.format((float) g.getLatitudeE6() / 1000000);
		mSerachLng = lng.format((float) g.getLongitudeE6() / 1000000);
		LbsManager.getInstance().getAddrMode(Navigation.this, 
				Double.valueOf(mSearchLat), Double.valueOf(mSerachLng), new LbsListener() {
			
			@Override
			public void onComplete(LBSLocation locationInfo, LbsListener.LbsResult result) {
				if(result == LbsListener.LbsResult.Success) {
					LBSLocation.CityInfo city = locationInfo.getCity(2);
					mProv = city.prov;
					mCity = city.city;
					if(TextUtils.equals(mProv, "北京")
							|| TextUtils.equals(mProv, "上海")
							|| TextUtils.equals(mProv, "天津")
							|| TextUtils.equals(mProv, "重庆")
							|| TextUtils.equals(mProv, "香港")
							|| TextUtils.equals(mProv, "台湾")) {
						mCityView.setText(mProv);
					} else {
						mCityView.setText(mCity);
					}
					getNearbyShops(mSearchLat, mSerachLng, null, mCity);
				}
			}
			
			@Override
			public LBSLocation getLocation() {
				return LBSLocation.getNewInstance();
			}
		}, LbsManager.LbsType.CITY);

	}

	/**
	 * isNew lets remarkNow run only after the first fix; isRemarkNow, set by the locate button,
	 * makes handleResult search around the device even when a place was passed in.
	 */
	public boolean isNew = true;
	public boolean isRemarkNow = false;

	public void initData() {
		lbsInfo = getIntent().getStringExtra("value");
		Trace.i(TAG, "lbsInfo: " + lbsInfo);
		LbsManager.getInstance().getLocation(Navigation.this,
				new LbsListener() {
					
					@Override
					public void onComplete(LBSLocation locationInfo, LbsListener.LbsResult result) {
						if(result == LbsListener.LbsResult.Success) {
							handleResult(locationInfo);
						}
					}
										
				}, LbsManager.LbsType.LOCATION_BD09LL);
	}
	
	/**
	 * Records both coordinate systems of a fix into locData and lbsNow, then picks the search
	 * centre: the device when isRemarkNow is set or no usable lbsInfo exists, and otherwise the
	 * passed-in place after its GCJ02→BD09LL conversion.
	 */
	public void handleResult(LBSLocation locationInfo) {
		// 1: BD09LL 坐标, 0: GCJ02 坐标
		LBSLocation.Location mBD09LLLoc = locationInfo.getLocation(1);
		LBSLocation.Location mBDGcj02Loc = locationInfo.getLocation(0);
		LBSLocation.CityInfo cityInfo = locationInfo.getCity();
		if (cityInfo != null) {
			// mProv/mCity are replaced only when a non-empty city comes back, so a failed or
			// partial lookup keeps the previous names.
			cityInfo = LBSLocation.changeCity(cityInfo);
		}
		if(cityInfo != null && !TextUtils.isEmpty(cityInfo.city))
		{
			mProv = cityInfo.prov;
			mCity = cityInfo.city;
		}

		// Feeds the overlay the BD09LL values here. lbsNow keeps GCJ02 in lat/lng for the search.
		locData.latitude = mBD09LLLoc.latitude;
		locData.longitude = mBD09LLLoc.longitude;
		// lbsNow is reused across fixes, so fields that handleResult does not set (address, mType)
		// persist.
		if(lbsNow == null)
			lbsNow = new LbsObj();
		lbsNow.lat = String.valueOf(mBDGcj02Loc.latitude);
		lbsNow.lng = String.valueOf(mBDGcj02Loc.longitude);
		lbsNow.bLat = String.valueOf(mBD09LLLoc.latitude);
		lbsNow.bLng = String.valueOf(mBD09LLLoc.longitude);
		lbsNow.city = mCity;
		if (isRemarkNow) {
			if(TextUtils.equals(mProv, "北京")
					|| TextUtils.equals(mProv, "上海")
					|| TextUtils.equals(mProv, "天津")
					|| TextUtils.equals(mProv, "重庆")
					|| TextUtils.equals(mProv, "香港")
					|| TextUtils.equals(mProv, "台湾")) {
				mCityView.setText(mProv);
			} else {
				mCityView.setText(mCity);
			}
			locSomeShops(lbsNow);
		} else {
			// "{}" counts as no place passed in, just like an empty extra.
			if (!TextUtils.isEmpty(lbsInfo) && !TextUtils.equals("{}", lbsInfo)) {
				try {
					// If parsing throws, lbsSel keeps whatever fields were set, no conversion is
					// requested and therefore no search runs for this fix.
					lbsSel = new LbsObj();
					JSONObject j = new JSONObject(lbsInfo);
					String place = j.getString("place");
					JSONObject p = new JSONObject(place);
					String lng = p.getString("longitude");
					String lat = p.getString("latitude");
					lbsSel.lat = lat;
					lbsSel.lng = lng;
					lbsSel.city = j.getString("city");
					// Asynchronous; the map move and search for the passed-in place happen later
					// in mListener1.
					LbsManager.getInstance().reviseGcj02ToBd09ll(this, Double.valueOf(lat), Double.valueOf(lng), mListener1, LbsManager.LbsType.LOCATION_BD09LL);
                } catch (JSONException e) {
					e.printStackTrace();
                }
			} else {
				if(TextUtils.equals(mProv, "北京")
						|| TextUtils.equals(mProv, "上海")
						|| TextUtils.equals(mProv, "天津")
						|| TextUtils.equals(mProv, "重庆")
						|| TextUtils.equals(mProv, "香港")
						|| TextUtils.equals(mProv, "台湾")) {
					mCityView.setText(mProv);
				} else {
					mCityView.setText(mCity);
				}
				locSomeShops(lbsNow);
			}
		}
		// Only the first fix moves the my-location marker; later fixes from the locate button
		// update locData without calling remarkNow.
		if (isNew) {
			isNew = false;
			remarkNow();
		}
	}
	
	/**
	 * Centres the map with bLat/bLng but searches with lat/lng, e.g. bLat "39.915" → 39915000 E6.
	 * When mSel is null or lacks BD09LL values nothing happens, and the stored search coordinates
	 * and city stay unchanged.
	 */
	public void locSomeShops(LbsObj mSel) {
		GeoPoint g = null;
		if (mSel != null && !TextUtils.isEmpty(mSel.bLat)
				&& !TextUtils.isEmpty(mSel.bLng)) {
			g = new GeoPoint((int) (Double.valueOf(mSel.bLat) * 1e6),
					(int) (Double.valueOf(mSel.bLng) * 1e6));
			// Stored so that later keyword searches from the dialog reuse this centre and city.
			mSearchLat = mSel.lat;
			mSerachLng = mSel.lng;
			mCity = mSel.city;
			getNearbyShops(mSel.lat, mSel.lng, null, mSel.city);
		}
		if (g != null && mMapController != null && mapView != null) {
			mMapController.animateTo(g);
			mapView.refresh();
		}
	}

	/**
	 * 获取附近地点列表
	 * 
	 * @param lat
	 * @param lng
	 * @param keyWord
	 * @param city
	 */
	public void getNearbyShops(String lat, String lng, String keyWord,
			String city) {
		// keyword and city are posted only when non-empty, so the initial searches (keyword null)
		// are purely by position.
		Request req = new Request("http://mapi.example/locations/search");
		req.addPostParam("latitude", lat);
		req.addPostParam("longitude", lng);
		if(!TextUtils.isEmpty(keyWord)) {
			req.addPostParam("keyword", keyWord);
		}
		if(!TextUtils.isEmpty(city))
		{
			req.addPostParam("city", city);
		}
		Trace.i(TAG, "req.getPostParam(): " + req.getPostParam());
		req.setCallback(new JsonCallback<ShopEntityBack>() {
			@Override
			public void callback(ShopEntityBack mEntity) {
				// Responses with ok != 1, or null ones, are dropped without touching either list.
				if (mEntity == null || mEntity.ok != 1) {
					return;
				} else {
					// While the dialog is open, results go only to its list, and the main list
					// keeps its earlier rows.
					if(dlg != null && dlg.isShowing()){
						mDlgShops.clear();
						if(mEntity.list != null)
							mDlgShops.addAll(mEntity.list);
						dlgAdapter.notifyDataSetChanged();
					} else {
						mActShops.clear();
						if(lbsNow != null){
							// The current-position row is prepended only when the response has a
							// list; with a null list mActShops ends up empty.
							ShopEntity se = new ShopEntity();
							se.latitude = lbsNow.lat;
							se.longitude = lbsNow.lng;
							se.address = lbsNow.address;
							// The main list's click handler returns lbsNow itself for rows whose
							// mType is 2, so this copy decides how the current-position row
							// behaves.
							se.mType = lbsNow.mType;
							se.name = "(当前位置)";
							if(mEntity.list != null)
								mEntity.list.add(0, se);
							Trace.i("JsonCallback", "Now add.");
						}
						if(mEntity.list != null)
							mActShops.addAll(mEntity.list);
						mAddrAdapter.notifyDataSetChanged();
						// Scrolls back to the top so the first row is visible after each refresh.
						mAddrList.setSelection(0);
					}
				}
			}

			@Override
			public void onHasAnyException(Throwable e) {
				// Shows a network-error toast, then lets JsonCallback's own handling run.
				Trace.showShortToast(R.string.mNetError);
				super.onHasAnyException(e);
			}
		}.setBackType(ShopEntityBack.class)).execute(this);
	}

	public ListView mAddrList;
	public Button mCityView;

	/**
	 * Runs before initData, so the views, map controller and locData exist before any location
	 * callback writes into them.
	 */
	public void findView() {
		mCityView = (Button) findViewById(R.id.mCityView);
		mCityView.setOnClickListener(this);
		// Index i of mProvList is assumed to pair with mCityList.get(i); the city-button handler
		// relies on this alignment.
		mProvList = AreaJsonHelper.initProvs(getResources().getStringArray(R.array.province));
		mCityList = AreaJsonHelper.initCities(getResources().getStringArray(R.array.city));

		Button mNextBtn = (Button) findViewById(R.id.mNextBtn);
		mNextBtn.setOnClickListener(this);
		mNextBtn.setVisibility(View.VISIBLE);
		mNextBtn.setText(R.string.mLocatingStr);

		Button mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
		mBackBtn.setVisibility(View.VISIBLE);

		TextView mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setText(R.string.mChoiceAddTitleStr);
		mTitle.setVisibility(View.VISIBLE);

		
		mAddrList = (ListView) findViewById(R.id.mAddrList);
		mAddrList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int mPos,
					long id) {
				Intent i = getIntent();
				ShopEntity se = mActShops.get(mPos);
				// Type 2 returns the stored lbsNow; every other row is copied into a new LbsObj
				// with mType 3. Both return the launching intent with the result, then finish.
				switch (se.mType) {
				case 2:
					Bundle l1 = new Bundle();
					l1.putSerializable("d",lbsNow);
					i.putExtra("dd", l1);
					setResult(Activity.RESULT_OK, i);
					finish();
					break;
				default:
					LbsObj o = new LbsObj();
					o.address = mActShops.get(mPos).address;
					o.shopName = mActShops.get(mPos).name;
					o.lat = mActShops.get(mPos).latitude;
					o.lng = mActShops.get(mPos).longitude;
					o.shop_id = mActShops.get(mPos).shop_id;
					o.mType = 3;
					Bundle l2 = new Bundle();
					l2.putSerializable("d", o);
					i.putExtra("dd", l2);
					setResult(Activity.RESULT_OK, i);
					finish();
					break;
				}
			}
		});
		mAddrAdapter = new AddrAdapter(Navigation.this, mActShops);
		mAddrList.setAdapter(mAddrAdapter);
		Button mShopSearchBtn = (Button) findViewById(R.id.mShopSearchBtn);
		mShopSearchBtn.setOnClickListener(this);

		initMapView();
		// MyIcon is laid over the whole window as an extra content view; shakeIcon animates it.
		mi = new MyIcon(Navigation.this);
		getWindow().addContentView(mi,
				new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT));
	}

	public void initMapView() {
		mapView = (MyMapView) findViewById(R.id.mNavView);
		mMapController = mapView.getController();
		// Zoom level 16 is set before any fix arrives; animateTo later only pans.
		mMapController.setZoom(16);
		mMapController.enableClick(true);
		mapView.setBuiltInZoomControls(true);
		locData = new LocationData();
		myOverlay = new MyLocationOverlay(mapView);
		myOverlay.setData(locData);
		myOverlay.enableCompass();
		mapView.getOverlays().add(myOverlay);
		// Shop marker overlay built with a transparent drawable.
		mOverlay = new MyOverlay(getResources().getDrawable(
				R.drawable.transparent), mapView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBackBtn:
			finish();
			break;
		case R.id.mNextBtn:
			// Makes the next handleResult search around the fresh fix instead of the passed-in
			// place.
			isRemarkNow = true;
			LbsManager.getInstance().getLocation(Navigation.this,
					new LbsListener() {
		
						@Override
						public void onComplete(LBSLocation locationInfo,
								LbsListener.LbsResult result) {
							if(result == LbsListener.LbsResult.Success)
							{
								handleResult(locationInfo);
							}
						}
					}, LbsManager.LbsType.LOCATION_BD09LL);
			break;
		case R.id.mCityView:
			// Names not found fall back to index 0, e.g. a null mProv gives indexOf → -1 → 0, so
			// the wheel opens on the first province and its first city.
			int pI = mProvList.indexOf(mProv);
			if(pI == -1)
				pI = 0;
			int cI = mCityList.get(pI).indexOf(mCity);
			if(cI == -1)
				cI = 0;
			Trace.i(TAG, "pI: " + pI);
			Trace.i(TAG, "cI: " + cI);
			showTwoWheelDialog(pI, cI, mProvList, mCityList);
			break;
		case R.id.mShopSearchBtn:
			showSearchDlg();
			break;
		default:
			break;
		}
	}
	
	 // 一级数据
    ArrayList<String> mProvList = new ArrayList<String>();
    // 二级数据
    ArrayList<ArrayList<String>> mCityList = new ArrayList<ArrayList<String>>();
    
    int first = 0;
    int second = 0;
    
    String mCity ;
    
    String mProv ; 
    
    /**
     * 二级联动
     * @param first 第一个点击的位置
     * @param second 第二个点击的位置
     * @param firstList 第一组数据
     * @param secondList 第二组数据
     */
    private void showTwoWheelDialog(int first, int second, ArrayList<String> firstList, ArrayList<ArrayList<String>> secondList) {
        WheelTwo mDialog = new WheelTwo(this, R.style.progress);
        mDialog.setProvinces(firstList);
        mDialog.setCities(secondList);
        mDialog.initIndex(first, second);
        // 监听btn时，返回所选的位置
        mDialog.setDialogListener(new DialogListener() {

            @Override
            public void onPositive(String data) {
            }

            @Override
            public void onPositive(Bundle data) {
                // result为返回的value
            	Map<String , String> map = new HashMap<String , String>();
            	if(!TextUtils.equals(data.getString("first") , "全部"))
            			{
                		map.put("first", data.getString("first"));
            			}
            	else
            		{
            		map.put("first", "");
            		}
            	if(!TextUtils.equals(data.getString("second") , "全部"))
        			{
                	map.put("second", data.getString("second"));
        			}
            	else
            		{
            		map.put("second", "");
            		}
            	Gson g = new Gson();
            	String result = g.toJson(map);
            	JSONObject j;
                try {
	                j = new JSONObject(result);
	                mProv = j.getString("first");
	                mCity = j.getString("second");
	                if(TextUtils.equals(mProv, "北京")
	    					|| TextUtils.equals(mProv, "上海")
	    					|| TextUtils.equals(mProv, "天津")
	    					|| TextUtils.equals(mProv, "重庆")
	    					|| TextUtils.equals(mProv, "香港")
	    					|| TextUtils.equals(mProv, "台湾")) {
	    				mCityView.setText(mProv);
	    			} else {
	    				mCityView.setText(mCity);
	    			}
                } catch (JSONException e) {
	                e.printStackTrace();
                }
            	Trace.i(TAG, "result: " + result);
            }

            @Override
            public void onNegative() {
            }
        });
        mDialog.show();
    }
	
	/**
	 * Moves the my-location marker to lbsNow's BD09LL position and redraws; it does nothing until
	 * bLat/bLng are set.
	 */
	public void remarkNow(){
		if(lbsNow != null && !TextUtils.isEmpty(lbsNow.bLng) && !TextUtils.isEmpty(lbsNow.bLat)){
			if(lbsNow != null 
					&&!TextUtils.isEmpty(lbsNow.bLat) 
					&& !TextUtils.isEmpty(lbsNow.bLng)) {
				    locData.latitude =  Double.valueOf(lbsNow.bLat);
					locData.longitude = Double.valueOf(lbsNow.bLng);

					myOverlay.setData(locData);
					mapView.refresh();
				}
		}
	}

	/**
	 * Plays the shake_y animation on the MyIcon overlay view.
	 */
	public void shakeIcon() {
		Animation shakeAnim = AnimationUtils.loadAnimation(Navigation.this,
				R.anim.shake_y);
		mi.startAnimation(shakeAnim);
	}

	/**
	 * Item taps are consumed (true), while taps on empty map return false.
	 */
	public class MyOverlay extends ItemizedOverlay {

		public MyOverlay(Drawable marker, MapView mapView) {
			super(marker, mapView);
		}

		@Override
		public boolean onTap(int index) {
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			return false;
		}
	}

	@Override
	protected void onPause() {
		// Each lifecycle call is forwarded to the map view, which is paused and destroyed before
		// super and saves and restores state after super.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mapView.onRestoreInstanceState(savedInstanceState);
	}

	private InputMethodManager imm;
	Dialog dlg;
	EditText mSearchTxt;
	ArrayList<ShopEntity> mDlgShops = new ArrayList<ShopEntity>();
	AddrAdapter dlgAdapter;

	/**
	 * Builds a new dialog on each call, seeded with a copy of mActShops. Every edit and each press
	 * of the search button runs getNearbyShops with the typed keyword, and since dlg is then
	 * showing the results land in mDlgShops.
	 */
	public void showSearchDlg() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		dlg = new Dialog(Navigation.this, R.style.searchDialog);
		dlg.setCanceledOnTouchOutside(true);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		dlg.setContentView(R.layout.friend_search_fullscreen);
		mSearchTxt = (EditText) dlg.findViewById(R.id.mSearchTxt);
		mSearchTxt.requestFocus();
		mSearchTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Sends the province name as the city for the six regions and mCity otherwise,
				// matching the button label.
				if(TextUtils.equals(mProv, "北京")
						|| TextUtils.equals(mProv, "上海")
						|| TextUtils.equals(mProv, "天津")
						|| TextUtils.equals(mProv, "重庆")
						|| TextUtils.equals(mProv, "香港")
						|| TextUtils.equals(mProv, "台湾")) {
					getNearbyShops(mSearchLat, mSerachLng, s.toString(), mProv); 
				} else {
					getNearbyShops(mSearchLat, mSerachLng, s.toString(), mCity);	
				}
				
			}

		});
		final Timer timer = new Timer();
		// Runs once after 300 ms on the Timer's thread, cancelling the timer, so the keyboard
		// opens after the dialog is shown.
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
				imm.showSoftInput(mSearchTxt, 0);
				Trace.i(TAG, "show softInput.");
			}
		}, 300);
		Button mSearchBtn = (Button) dlg.findViewById(R.id.mSearchBtn);
		mSearchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(mSearchTxt.getWindowToken(), 0);
				if(TextUtils.equals(mProv, "北京")
						|| TextUtils.equals(mProv, "上海")
						|| TextUtils.equals(mProv, "天津")
						|| TextUtils.equals(mProv, "重庆")
						|| TextUtils.equals(mProv, "香港")
						|| TextUtils.equals(mProv, "台湾")) {
					getNearbyShops(mSearchLat, mSerachLng, mSearchTxt.getText()
							.toString(), mProv);
				} else {
					getNearbyShops(mSearchLat, mSerachLng, mSearchTxt.getText()
							.toString(), mCity);
				}
			}
		});
		ListView mList = (ListView) dlg.findViewById(R.id.mShopList);
		dlgAdapter = new AddrAdapter(Navigation.this, mDlgShops);
		// Filled after the adapter is created and before it is attached, so the dialog opens
		// showing the last main results.
		mDlgShops.clear();
		mDlgShops.addAll(mActShops);
		mList.setAdapter(dlgAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int mPos,
					long id) {
				// Unlike the main list, every row here, including a copied current-position row,
				// is returned as a type-3 LbsObj.
				Intent i = getIntent();
				LbsObj o = new LbsObj();
				o.address = mDlgShops.get(mPos).address;
				o.shopName = mDlgShops.get(mPos).name;
				o.lat = mDlgShops.get(mPos).latitude;
				o.lng = mDlgShops.get(mPos).longitude;
				o.shop_id = mDlgShops.get(mPos).shop_id;
				o.mType = 3;
				Bundle l2 = new Bundle();
				l2.putSerializable("d", o);
				i.putExtra("dd", l2);
				setResult(Activity.RESULT_OK, i);
				 // The dialog is dismissed before finish so it does not outlive the activity.
				 dlg.dismiss();  
				finish();
			}
		});
		mList.setVisibility(View.VISIBLE);
		dlg.show();
	}

	RadioGroup.OnCheckedChangeListener radioButtonListener = null;
}
