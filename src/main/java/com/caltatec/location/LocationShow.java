/*
 * Shows one stored location as a pin on a Baidu map and centres the map on it. The coordinates
 * arrive as the "location" intent extra. onCreate first sets up the map through initMapView, which
 * must run before the delayed task because that task uses mMapController. It then builds the
 * OverlayOne pin layer, makes it the only overlay and posts a delayed pan to the point. The
 * lifecycle methods pass each event on to the MapView. Tapping the pin opens the popup that
 * OverlayOne keeps in the activity's pop field, and tapping anywhere else on the map closes it.
 */
package com.caltatec.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.solnevel.framework.util.Trace;
import com.util.ClickHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LocationShow extends AbstractActivity implements View.OnClickListener{

	public static final String TAG = "LocationShow";

	public GeoPoint mGeoPoint;
	public  String[] l;

	public  OverlayOne mOverLay;

	public Button mBackBtn;
	public TextView mTitle;

	
	MapView mMapView = null;
	PopupOverlay pop = null;
	
	private MapController mMapController = null;
	
	public  LocationData locData = null;

    Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentViewWithNoTitle(R.layout.location_show);
		
		mBackBtn = (Button)this.findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
		
		mTitle = (TextView)this.findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		
		mTitle.setText(R.string.mAddrShowTitle);		
		mMapView = (MapView)findViewById(R.id.bmapView);
		
		initMapView();
		
		Drawable mark= getResources().getDrawable(R.drawable.pin);		
		mOverLay = new OverlayOne(mark,this,mMapView);
		
		String location = getIntent().getStringExtra("location");
		Trace.i(TAG, "location: "+location);
		// The extra is "lat,lng", already BD-09 (DBManager.insertOneChat converted the message
		// when it was stored), so it is shown as it is; only exactly two fields place a pin.
		l = location.split(",");
		if(l != null && l.length == 2){
			double dLat = Double.valueOf(l[0]);
			double dLng = Double.valueOf(l[1]);
			// Degrees are scaled to integer microdegrees, and the cast cuts off the fraction: a
			// latitude of 31.2304567 becomes 31230456.
			mGeoPoint = new GeoPoint((int)(dLat*1E6),(int)(dLng*1E6));
			OverlayItem item1 = new OverlayItem(mGeoPoint, "item", "item");
			item1.setMarker(getResources().getDrawable(R.drawable.pin));
			mOverLay.addItem(item1);
			// Clearing first leaves mOverLay as the only layer drawn.
			mMapView.getOverlays().clear();
			mMapView.getOverlays().add(mOverLay);
			
			mMapView.refresh();
			// The pan runs 500 ms later on the main thread through mHandler, and onDestroy cancels
			// it if the screen closes sooner.
			mHandler.postDelayed(new Runnable(){
				public void run() {
					mMapController.animateTo(mGeoPoint);
				}
			    }, 500);
		}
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
		// Clicks that ClickHelper reports as a fast repeat are dropped, so the back button cannot
		// call finish twice.
		if (!ClickHelper.isFastDoubleClick()){
			switch (v.getId()) {
				case R.id.mBackBtn:
		        	finish();
		        	break;
				default:
					break;
			}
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
		// Pending delayed tasks are dropped before the map is destroyed, so none of them runs
		// against a destroyed map.
		mHandler.removeCallbacksAndMessages(null);
		mMapView.destroy();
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

	
	class OverlayOne extends ItemizedOverlay<OverlayItem> {
		public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
		private Context  mContext = null;

		Toast  mToast = null;
		public OverlayOne(Drawable marker,Context context,MapView mapView) {
			super(marker,mapView);
			mContext = context;
			
			// Building the overlay is what sets the activity's pop field, so pop stays null until
			// OverlayOne exists; the popup's click listener does nothing here.
			pop = new PopupOverlay(mMapView,new PopupClickListener() {
				@Override
				public void onClickedPopup(int index) {
				}
			}); 
		}
		/**
		 * The stream is closed in the finally block even when decoding throws; the result is
		 * whatever BitmapFactory returns for the asset.
		 */
		private Bitmap decodeAsset(String name) throws IOException {
			InputStream in = mContext.getAssets().open(name);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		}
		@Override
		protected boolean onTap(int index) {
			//在此处理item点击事件
			
			Bitmap[] bmps = new Bitmap[3];
			// Even item indices get the three bitmaps in the order marker1, marker2, marker3, and
			// odd indices get them reversed; the single pin here has index 0, so it takes the even
			// order. If an asset fails to open, the array entries not yet filled stay null.
			if(index%2 == 0)
			{
				try {
					bmps[0] = decodeAsset("marker1.png");
					bmps[1] = decodeAsset("marker2.png");
					bmps[2] = decodeAsset("marker3.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else
			{
				try {
					bmps[2] = decodeAsset("marker1.png");
					bmps[1] = decodeAsset("marker2.png");
					bmps[0] = decodeAsset("marker3.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			pop.showPopup(bmps,
					getItem(index).getPoint(),
					32);
			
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
