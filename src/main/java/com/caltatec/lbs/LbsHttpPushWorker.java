package com.caltatec.lbs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.caltatec.Common;
import com.caltatec.R;
import com.caltatec.pushsocket.PushService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LbsHttpPushWorker {

	private PushService mPushService;

	public static String mLbsURL;
	public int mLbsPushInterval = 10*60;

	private JJDDLocationManager wgManager;

	private ScheduledThreadPoolExecutor mLbsPushExecutor = null;
	private LbsPushThread mLbsPushThread = null;
	public boolean mLbsPushExecutorRunning = false;

	public boolean mLbsHttpPushEnable;
	public boolean mLbsHttpOnOpenEnable;

	private double minLngDiff;
	private double minLatDiff;

	public static String mStrCurrLng="0.0"; 
	private static String mStrCurrLat="0.0"; 

	private String mCookie;

	public LbsHttpPushWorker(PushService pushService) {
		super();
		this.mPushService = pushService;
	}

	public void init() {
		try{
			mLbsURL = mPushService.getString(R.string.HOST_URL) + "/api/set_location";
			Common.logD("lbs","lbsHttpPushWoker  is called  lbsURL ."+mLbsURL);
			wgManager = new JJDDLocationManager(mPushService); 
		}catch(Exception e){
			Common.logD("lbs",e.getMessage());
		}
		mLbsPushExecutorRunning = false;
	}

	public static void getPushMessage(String cookie) {
		if (mStrCurrLat.equals("0.0") || mStrCurrLng.equals("0.0")) {
			Common.logD("lbs", "return getPushMessage");
			return;
		}
		if (!JJDDLocationManager.mIsPostLatLng) {
			Common.logD("lbs", "return getPushMessage 2..");
			return;
		}
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(mLbsURL);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("lat", mStrCurrLat));
			nameValuePairs.add(new BasicNameValuePair("lng", mStrCurrLng));
			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			Common.logD("lbs", "lat=" + mStrCurrLat + "-lng="+ mStrCurrLng);
			httpPost.setHeader("Cookie",cookie);
			httpClient.execute(httpPost);
		} catch (Exception e) {

			JJDDNetWorkLocationManager.mac = null;
			JJDDNetWorkLocationManager.mCellId = 0;

			Common.logD("lbs", e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	public void config(Intent intent, SharedPreferences configParams) {
		if (mLbsPushExecutor != null || mLbsPushThread != null) {
			stopPush();
		}
		wgManager.mLbsIntent = intent;
		
		mCookie = intent.getStringExtra("cookie");
		if (mCookie == null || "".equals(mCookie)) {
			mCookie = configParams.getString(Common.COOKIE_KEY, "");
		}

		wgManager.mAndroidConfigVersion = intent
				.getStringExtra("androidConfigVersion");
		if (wgManager.mAndroidConfigVersion == null
				|| "".equals(wgManager.mAndroidConfigVersion)) {
			mLbsHttpOnOpenEnable = intent.getBooleanExtra(
					"lbsHttpOnOpenEnable", false);
		}

		mLbsPushInterval = intent.getIntExtra("lbsPushInterval", configParams	.getInt("lbsPushInterval", 5 * 60));

		mLbsHttpPushEnable = intent.getBooleanExtra("lbsHttpPushEnable",
				configParams.getBoolean("lbsHttpPushEnable", true));

		minLngDiff = intent.getDoubleExtra("minLngDiff", Double.parseDouble(configParams.getString("minLngDiff", "0.0")));
		try {
			minLatDiff = intent.getDoubleExtra("minLatDiff", Double.parseDouble(configParams.getString("minLatDiff", "0.0")));
		} catch (Exception e) {
			minLatDiff = intent.getDoubleExtra("minLatDiff", 0.009);
		}
	}

	public void startClientRunning() {
		if (mLbsURL == null || "".equals(mLbsURL.trim())) {
			return;
		}
		if (!mLbsHttpOnOpenEnable) {
			return;
		}
		if (!mLbsPushExecutorRunning) {
			if (mLbsPushThread == null) {
				mLbsPushThread = new LbsPushThread();
			}
			if (mLbsPushExecutor == null) {
				mLbsPushExecutor = new ScheduledThreadPoolExecutor(1);
			}
			try {
				mLbsPushExecutor.scheduleAtFixedRate(mLbsPushThread, 0,
						mLbsPushInterval, TimeUnit.SECONDS);
				mLbsPushExecutorRunning = true;
			} catch (Exception e) {
				mLbsPushExecutorRunning = false;
				e.printStackTrace();
			}
		}
	}

	public void startPush() {
		if (mLbsURL == null || "".equals(mLbsURL.trim())) {
			return;
		}
		if (!mLbsHttpPushEnable) {
			return;
		}
		if (!mLbsPushExecutorRunning) {
			if (mLbsPushThread == null) {
				mLbsPushThread = new LbsPushThread();
			}
			if (mLbsPushExecutor == null) {
				mLbsPushExecutor = new ScheduledThreadPoolExecutor(1);
			}
			try {
				mLbsPushExecutor.scheduleAtFixedRate(mLbsPushThread, 0,
						mLbsPushInterval, TimeUnit.SECONDS);
				mLbsPushExecutorRunning = true;
			} catch (Exception e) {
				mLbsPushExecutorRunning = false;
				e.printStackTrace();
			}
		}
	}

	public void stopPush() {
		if (mLbsPushExecutor != null) {
			try {
				mLbsPushExecutorRunning = false;
				mLbsPushExecutor.remove(mLbsPushThread);
				mLbsPushExecutor.shutdownNow();
				mLbsPushExecutor = null;
				mLbsPushThread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void getLatLng(Looper mainLooper) {
		wgManager.init(minLatDiff, minLngDiff);
		wgManager.getLocation(mainLooper);
		mStrCurrLat = ""+mPushService.mApp.lat;
		mStrCurrLng = ""+mPushService.mApp.lng;
		Common.logD("lbs", mStrCurrLat+"-5-"+mStrCurrLng+"--minLngDiff-"+minLngDiff+"-minLatDiff-"+minLatDiff);
	}

	public class LbsPushThread implements Runnable {

		@Override
		public void run() {
			Common.logD("lbs", "run...");
			if (mPushService.mClientRunning && !mLbsHttpOnOpenEnable) {
				stopPush();
				return;
			}
			getLatLng(mPushService.getMainLooper());
			Common.show(mPushService, "lat=" + mStrCurrLat + "&lng="+ mStrCurrLng);
			if (mCookie == null || "".equals(mCookie)) {
				Common.logD("lbs", "return cookie is null..");
				return;
			}
			getPushMessage(mCookie);
		}

	}

}
