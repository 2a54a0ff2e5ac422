package com.caltatec.location;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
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
 * Shows one place on the map with its name, and offers route planning to it. Extras: "mName"
 * (the place's name) and "mLngLat" ("longitude,latitude" in GCJ-02, as the server sends shops).
 */
public class AddrNaviMap extends AbstractActivity implements View.OnClickListener {

	public static final String TAG = "AddrNaviMap";

	private MapView mMapView;
	private MapController mMapController;
	private PlaceOverlay mOverlay;
	private String mName;
	private String mLngLat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mName = getIntent().getStringExtra("mName");
		mLngLat = getIntent().getStringExtra("mLngLat");

		// The map manager must exist before the layout holding the MapView is inflated.
		MyApp app = (MyApp) getApplication();
		app.initEngineManager(this);
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new MyApp.MyGeneralListener());
		}
		setContentViewWithNoTitle(R.layout.addrnavi);

		Button back = (Button) findViewById(R.id.mBackBtn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		Button navi = (Button) findViewById(R.id.mNextBtn);
		navi.setVisibility(View.VISIBLE);
		navi.setText(R.string.mNaviTitleStr);
		navi.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.mTitle);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.mAddrShowTitle);
		TextView name = (TextView) findViewById(R.id.mAddrValue);
		name.setText(mName);
		name.setVisibility(TextUtils.isEmpty(mName) ? View.GONE : View.VISIBLE);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.setLongClickable(true);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		mMapController.setZoom(16);
		mMapController.enableClick(true);
		mOverlay = new PlaceOverlay(getResources().getDrawable(R.drawable.pin), mMapView);
		mMapView.getOverlays().clear();
		mMapView.getOverlays().add(mOverlay);

		showPlace();
	}

	/**
	 * The place is sent in GCJ-02 and the map draws BD09LL, so it is converted before pinning.
	 */
	private void showPlace() {
		double[] lngLat = parseLngLat(mLngLat);
		if (lngLat == null) {
			Trace.showShortToast(R.string.mLocFailStr);
			return;
		}
		LbsManager.getInstance().reviseGcj02ToBd09ll(this, lngLat[1], lngLat[0], new LbsListener() {
			@Override
			public void onComplete(LBSLocation locationInfo, LbsResult result) {
				if (result != LbsResult.Success) {
					return;
				}
				LBSLocation.Location bd = locationInfo.getLocation(LBSLocation.LOCATION_TYPE_BD09LL);
				GeoPoint point = new GeoPoint((int) (bd.latitude * 1E6), (int) (bd.longitude * 1E6));
				OverlayItem item = new OverlayItem(point, mName, mName);
				item.setMarker(getResources().getDrawable(R.drawable.pin));
				mOverlay.addItem(item);
				mMapView.refresh();
				mMapController.animateTo(point);
			}
		}, LbsManager.LbsType.LOCATION_BD09LL);
	}

	/** "lng,lat" to {lng, lat}; null when it is not two numbers. */
	private static double[] parseLngLat(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		String[] parts = value.split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		if (ClickHelper.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.mBackBtn:
			finish();
			break;
		case R.id.mNextBtn:
			if (parseLngLat(mLngLat) == null) {
				Trace.showShortToast(R.string.mLocFailStr);
				break;
			}
			// RoutePlan takes the same extras and plans from the device's position.
			Intent i = new Intent(this, RoutePlan.class);
			i.putExtra("mLngLat", mLngLat);
			i.putExtra("mName", mName);
			startActivity(i);
			break;
		}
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
		mMapView.destroy();
		MyApp app = (MyApp) getApplication();
		if (app.mBMapManager != null) {
			app.mBMapManager.destroy();
			app.mBMapManager = null;
		}
		super.onDestroy();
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

	/** The place's pin; tapping it shows the name. */
	class PlaceOverlay extends ItemizedOverlay<OverlayItem> {

		PlaceOverlay(Drawable marker, MapView mapView) {
			super(marker, mapView);
		}

		@Override
		protected boolean onTap(int index) {
			String title = getItem(index).getTitle();
			if (!TextUtils.isEmpty(title)) {
				Toast.makeText(AddrNaviMap.this, title, Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	}
}
