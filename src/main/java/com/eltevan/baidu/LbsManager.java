package com.eltevan.baidu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.eltevan.entity.LBSLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's location service. Fixes come from the device's LocationManager (GPS and network
 * providers, WGS-84) and are stored in an LBSLocation in the two systems the app uses: index 0
 * GCJ-02 (what the server speaks) and index 1 BD09LL (what the map shows). Province and city come
 * from android.location.Geocoder. Answers reach the listener on the UI thread.
 */
public class LbsManager {

	private static final String TAG = "LbsManager";

	/**
	 * CITY: coordinates plus province and city (LBSLocation city slot 2, the new located city).
	 * LOCATION / LOCATION_BD09LL: coordinates only (both systems are always filled).
	 */
	public enum LbsType {
		CITY, LOCATION, LOCATION_BD09LL
	}

	/** A fix younger than this is reused instead of asking the providers again. */
	private static final long FIX_MAX_AGE_MS = 2 * 60 * 1000L;
	/** How long to wait for a new fix before falling back to the last known one. */
	private static final long FIX_TIMEOUT_MS = 20 * 1000L;
	private static final int PERMISSION_REQUEST = 0x1b5;

	private static LbsManager sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** Last device fix (WGS-84) and when it arrived (elapsed realtime). */
	private Location mLastFix;
	private long mLastFixTime;
	/** The fix whose province and city were looked up last, with the names found. */
	private Location mGeocodedFix;
	private String mGeocodedProv, mGeocodedCity;
	private boolean mCitiesLoaded;

	/** Lookups waiting for the fix being requested now (UI thread only). */
	private final List<Pending> mPending = new ArrayList<Pending>();
	private LocationManager mRequestManager;
	private LocationListener mRequestListener;

	private static class Pending {
		final Context context;
		final LbsListener listener;
		final LbsType type;

		Pending(Context context, LbsListener listener, LbsType type) {
			this.context = context;
			this.listener = listener;
			this.type = type;
		}
	}

	private LbsManager() {
	}

	public static synchronized LbsManager getInstance() {
		if (sInstance == null) {
			sInstance = new LbsManager();
		}
		return sInstance;
	}

	public void getLocation(Context context, LbsListener listener) {
		getLocation(context, listener, LbsType.CITY, false);
	}

	/**
	 * @param refresh true asks the providers for a new fix even when a recent one is known
	 */
	public void getLocation(Context context, LbsListener listener, boolean refresh) {
		getLocation(context, listener, LbsType.CITY, refresh);
	}

	public void getLocation(Context context, LbsListener listener, LbsType type) {
		getLocation(context, listener, type, false);
	}

	/**
	 * Looks up the device's position (and, for CITY, its province and city). A recent fix is
	 * answered at once (on the caller's thread when that is the UI thread); otherwise the
	 * providers are asked and the listener hears back later.
	 */
	public void getLocation(final Context context, final LbsListener listener, final LbsType type,
			final boolean refresh) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					getLocation(context, listener, type, refresh);
				}
			});
			return;
		}
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		loadSavedCities(app);
		Pending pending = new Pending(app, listener, type);

		if (!refresh && mLastFix != null
				&& SystemClock.elapsedRealtime() - mLastFixTime < FIX_MAX_AGE_MS) {
			answer(pending, mLastFix);
			return;
		}
		if (!hasPermission(app)) {
			Activity act = listener.getActivity4Dialog();
			if (act != null && !act.isFinishing()) {
				ActivityCompat.requestPermissions(act, new String[] {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION }, PERMISSION_REQUEST);
			}
			complete(listener, target(listener), LbsListener.LbsResult.NoPermission);
			return;
		}
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = enabledProviders(lm);
		if (providers.isEmpty()) {
			Location last = lastKnown(lm);
			if (last != null) {
				// Switched off now, but an earlier fix is still better than nothing.
				answer(pending, last);
			} else {
				askToEnable(listener.getActivity4Dialog());
				complete(listener, target(listener), LbsListener.LbsResult.Disabled);
			}
			return;
		}
		mPending.add(pending);
		if (mRequestListener == null) {
			startRequest(lm, providers);
		}
	}

	/**
	 * Looks up the province and city of a point given in GCJ-02 (as the server sends shops). The
	 * point itself is stored as location 0 (and its BD09LL form as 1), the names as city slot 2.
	 */
	public void getAddrMode(Context context, final double lat, final double lng,
			final LbsListener listener, final LbsType type) {
		final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		final LBSLocation target = pointTarget(listener);
		storePoint(target, lat, lng);
		if (type != LbsType.CITY) {
			complete(listener, target, LbsListener.LbsResult.Success);
			return;
		}
		new Thread("LbsGeocode") {
			@Override
			public void run() {
				double[] wgs = gcj02ToWgs84(lat, lng);
				final String[] names = geocode(app, wgs[0], wgs[1]);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (names == null) {
							complete(listener, target, LbsListener.LbsResult.Fail);
						} else {
							target.updateCity(names[0], names[1], LBSLocation.CITY_TYPE_LOCATE_NEW, app);
							complete(listener, target, LbsListener.LbsResult.Success);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Converts a GCJ-02 point to BD09LL. The point is stored as location 0 and the converted one as
	 * location 1; the listener is answered at once, on the caller's thread.
	 */
	public void reviseGcj02ToBd09ll(Context context, double lat, double lng, LbsListener listener,
			LbsType type) {
		LBSLocation target = pointTarget(listener);
		storePoint(target, lat, lng);
		listener.onComplete(target, LbsListener.LbsResult.Success);
	}

	/**
	 * Distance from the device's last fix to a GCJ-02 point, as "850m" or "3.2km"; "未知" when
	 * there is no fix yet or the point is unset (0,0).
	 */
	public static String getPointDistance(double lat, double lng) {
		LBSLocation.Location me = LBSLocation.getInstance().getLocation(LBSLocation.LOCATION_TYPE_GCJ02);
		if (me == null || (me.latitude == 0 && me.longitude == 0) || (lat == 0 && lng == 0)) {
			return "未知";
		}
		double meters = distance(me.latitude, me.longitude, lat, lng);
		if (meters < 1000) {
			return Math.round(meters) + "m";
		}
		return String.format(Locale.US, "%.1fkm", meters / 1000);
	}

	// ---- device fixes ----

	private void startRequest(final LocationManager lm, List<String> providers) {
		mRequestManager = lm;
		mRequestListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				finishRequest(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			for (String provider : providers) {
				lm.requestLocationUpdates(provider, 0, 0, mRequestListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Log.w(TAG, "location request refused", e);
			finishRequest(null);
			return;
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "location request failed", e);
		}
		final LocationListener current = mRequestListener;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mRequestListener == current) {
					finishRequest(lastKnown(lm));
				}
			}
		}, FIX_TIMEOUT_MS);
	}

	/** Ends the running request and answers everyone waiting; null means no fix could be had. */
	private void finishRequest(Location fix) {
		if (mRequestListener != null) {
			try {
				mRequestManager.removeUpdates(mRequestListener);
			} catch (SecurityException e) {
				Log.w(TAG, "removeUpdates", e);
			}
		}
		mRequestListener = null;
		mRequestManager = null;
		List<Pending> waiting = new ArrayList<Pending>(mPending);
		mPending.clear();
		for (Pending p : waiting) {
			if (fix == null) {
				complete(p.listener, target(p.listener), LbsListener.LbsResult.Fail);
			} else {
				answer(p, fix);
			}
		}
	}

	/**
	 * Stores a device fix for one lookup and answers it, looking up the city first when asked
	 * and not already known for this fix.
	 */
	private void answer(final Pending p, final Location fix) {
		if (fix != mLastFix) {
			mLastFix = fix;
			mLastFixTime = SystemClock.elapsedRealtime();
		}
		final LBSLocation target = target(p.listener);
		double[] gcj = wgs84ToGcj02(fix.getLatitude(), fix.getLongitude());
		// The shared instance always holds the device position (getPointDistance reads it).
		storePoint(LBSLocation.getInstance(), gcj[0], gcj[1]);
		storePoint(target, gcj[0], gcj[1]);
		if (p.type != LbsType.CITY) {
			complete(p.listener, target, LbsListener.LbsResult.Success);
			return;
		}
		if (fix == mGeocodedFix) {
			target.updateCity(mGeocodedProv, mGeocodedCity, LBSLocation.CITY_TYPE_LOCATE_NEW, p.context);
			complete(p.listener, target, LbsListener.LbsResult.Success);
			return;
		}
		new Thread("LbsGeocode") {
			@Override
			public void run() {
				final String[] names = geocode(p.context, fix.getLatitude(), fix.getLongitude());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (names == null) {
							complete(p.listener, target, LbsListener.LbsResult.Fail);
							return;
						}
						mGeocodedFix = fix;
						mGeocodedProv = names[0];
						mGeocodedCity = names[1];
						target.updateCity(names[0], names[1], LBSLocation.CITY_TYPE_LOCATE_NEW, p.context);
						complete(p.listener, target, LbsListener.LbsResult.Success);
					}
				});
			}
		}.start();
	}

	private static boolean hasPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/** Network first (quick), then GPS; only providers that are switched on. */
	private static List<String> enabledProviders(LocationManager lm) {
		List<String> list = new ArrayList<String>();
		if (lm == null) {
			return list;
		}
		String[] wanted = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		for (String provider : wanted) {
			try {
				if (lm.isProviderEnabled(provider)) {
					list.add(provider);
				}
			} catch (IllegalArgumentException e) {
				// the device has no such provider
			}
		}
		return list;
	}

	/** The newest last-known fix of any provider, or null. */
	private static Location lastKnown(LocationManager lm) {
		if (lm == null) {
			return null;
		}
		Location best = null;
		try {
			for (String provider : lm.getAllProviders()) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			Log.w(TAG, "last known location refused", e);
		}
		return best;
	}

	private static void askToEnable(final Activity act) {
		if (act == null || act.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(act)
				.setMessage("定位服务未开启，请在设置中打开位置信息。")
				.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							act.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						} catch (ActivityNotFoundException e) {
							Log.w(TAG, "no location settings screen", e);
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	// ---- province and city ----

	/**
	 * Province and city names at a WGS-84 point, in Chinese and without the administrative suffix
	 * ("广东省" gives "广东", "深圳市" gives "深圳"); null when the lookup fails. Blocks.
	 */
	private static String[] geocode(Context context, double lat, double lng) {
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> list = new Geocoder(context, Locale.SIMPLIFIED_CHINESE).getFromLocation(lat, lng, 1);
			if (list == null || list.isEmpty()) {
				return null;
			}
			Address a = list.get(0);
			String prov = a.getAdminArea();
			String city = a.getLocality();
			if (TextUtils.isEmpty(city)) {
				city = a.getSubAdminArea();
			}
			if (TextUtils.isEmpty(city)) {
				// municipalities come back with the province only
				city = prov;
			}
			if (TextUtils.isEmpty(prov)) {
				prov = city;
			}
			if (TextUtils.isEmpty(prov)) {
				return null;
			}
			return new String[] { shortName(prov), shortName(city) };
		} catch (Exception e) {
			Log.w(TAG, "geocode failed", e);
			return null;
		}
	}

	private static final String[] SUFFIXES = { "特别行政区", "壮族自治区", "回族自治区", "维吾尔自治区", "自治区", "省", "市" };

	private static String shortName(String name) {
		String s = name.trim();
		for (String suffix : SUFFIXES) {
			if (s.length() > suffix.length() && s.endsWith(suffix)) {
				return s.substring(0, s.length() - suffix.length());
			}
		}
		return s;
	}

	/** The saved used and new located cities go into the shared instance once per run. */
	private void loadSavedCities(Context context) {
		if (mCitiesLoaded) {
			return;
		}
		mCitiesLoaded = true;
		LBSLocation shared = LBSLocation.getInstance();
		if (shared.getCity(LBSLocation.CITY_TYPE_LOCATE_USED) == null
				&& shared.getCity(LBSLocation.CITY_TYPE_LOCATE_NEW) == null) {
			shared.initCityFormFile(shared.getSharedUseCity(false, context), shared.getSharedUseCity(true, context));
		}
	}

	// ---- results ----

	private static LBSLocation target(LbsListener listener) {
		return LBSLocation.getInstance(listener);
	}

	/**
	 * Where a point lookup writes. A listener left on the shared instance gets a fresh one, so a
	 * shop's or message's point never replaces the device position.
	 */
	private static LBSLocation pointTarget(LbsListener listener) {
		LBSLocation target = target(listener);
		return target == LBSLocation.getInstance() ? LBSLocation.getNewInstance() : target;
	}

	private static void storePoint(LBSLocation target, double gcjLat, double gcjLng) {
		target.updateLocation(gcjLat, gcjLng, LBSLocation.LOCATION_TYPE_GCJ02);
		double[] bd = gcj02ToBd09(gcjLat, gcjLng);
		target.updateLocation(bd[0], bd[1], LBSLocation.LOCATION_TYPE_BD09LL);
	}

	private static void complete(LbsListener listener, LBSLocation target, LbsListener.LbsResult result) {
		try {
			listener.onComplete(target, result);
		} catch (RuntimeException e) {
			// one caller's fault must not stop the others waiting on the same fix
			Log.e(TAG, "listener failed", e);
		}
	}

	// ---- coordinate systems ----

	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	private static boolean outOfChina(double lat, double lng) {
		return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}

	/** WGS-84 (GPS) to GCJ-02; points outside China are unchanged. Returns {lat, lng}. */
	static double[] wgs84ToGcj02(double lat, double lng) {
		if (outOfChina(lat, lng)) {
			return new double[] { lat, lng };
		}
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lng + dLng };
	}

	/** GCJ-02 back to WGS-84, by two rounds of the forward offset (error well under a metre). */
	static double[] gcj02ToWgs84(double lat, double lng) {
		double wLat = lat, wLng = lng;
		for (int i = 0; i < 2; i++) {
			double[] g = wgs84ToGcj02(wLat, wLng);
			wLat -= g[0] - lat;
			wLng -= g[1] - lng;
		}
		return new double[] { wLat, wLng };
	}

	/** GCJ-02 to BD09LL (Baidu's coordinates). Returns {lat, lng}. */
	static double[] gcj02ToBd09(double lat, double lng) {
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6378137.0;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
