/*
 * Holds the app's located coordinates and city choices in memory, through one shared singleton
 * plus freely created instances. Cities sit in three slots (registered, used, newly located)
 * indexed by the CITY_TYPE constants, and coordinates sit in slots indexed by the LOCATION_TYPE
 * constants. Only the singleton writes city changes to the "location_city" SharedPreferences: a
 * new city goes under suffix 0 and the used city under suffix 1. getSharedUseCity reads those back
 * for initCityFormFile. A cancel flag kept in the same preferences is cached in the isCancel
 * field.
 */
package com.eltevan.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.eltevan.baidu.ILocationData;

public class LBSLocation {
	public int mCode;
	/**
	 * 默认获取的坐标
	 */
	public static final int LOCATION_TYPE_GCJ02 = 0;
	/**
	 * 替换第百度坐标，需要的化可以使用
	 */
	public static final int LOCATION_TYPE_BD09LL = 1;

	/**
	 * 注册城市保存类型
	 */
	public static final int CITY_TYPE_REGIST = 0;
	/**
	 * 使用定位的城市保存类型
	 */
	public static final int CITY_TYPE_LOCATE_USED = 1;
	/**
	 * 新定位的城市保存类型
	 */
	public static final int CITY_TYPE_LOCATE_NEW = 2;
	/**
	 * Three states: 0 means not yet read from preferences, 1 means cancelled and -1 means not
	 * cancelled. isCancel(Context) loads it lazily and saveIsCancel overwrites it.
	 */
	private int isCancel;

	private CityInfo[] mCityInfos = new CityInfo[3];

	private Location[] mLocations = new Location[3];

	private static LBSLocation mLocation = new LBSLocation();

	private LBSLocation() {
	}

	public Location getLocation(int type) {
		return mLocations[type];
	}

	/**
	 * 获取当前使用的坐标
	 * 
	 * @return
	 */
	public Location getLocation() {
		return getLocation(LOCATION_TYPE_GCJ02);
	}

	/**
	 * 从文件中初始化定位城市信息
	 * 
	 * @param city
	 * @param newCity
	 */
	public void initCityFormFile(CityInfo city, CityInfo newCity) {
		mCityInfos[CITY_TYPE_LOCATE_USED] = city;
		mCityInfos[CITY_TYPE_LOCATE_NEW] = newCity;
	}

	/**
	 * 更新指定类型的城市
	 * 
	 * @param prov
	 * @param city
	 */
	public void updateCity(String prov, String city, int cityType,
			Context context) {
		CityInfo mCityInfo = mCityInfos[cityType];
		if (mCityInfo == null) {
			mCityInfo = new CityInfo();
			mCityInfos[cityType] = mCityInfo;
		}
		// prov and city must be non-null because equals is called on them. An unchanged pair
		// returns without touching memory or preferences.
		if (!prov.equals(mCityInfo.prov) || !city.equals(mCityInfo.city)) {
			mCityInfo.prov = prov;
			mCityInfo.city = city;
			boolean instance = this == getInstance();
			if (!instance) {
				if (getCity() == null) {
					// The used slot now holds the same CityInfo object as the cityType slot, so
					// later in-place updates to that slot change the used city too. The singleton
					// branch below does the same.
					mCityInfos[CITY_TYPE_LOCATE_USED] = mCityInfo;
				}
			} else {
				// For the singleton, a registered-city change stays in memory only. A newly
				// located city is persisted under suffix 0, and when neither a used nor a
				// registered city exists it is also adopted and persisted as the used city.
				if (cityType == CITY_TYPE_LOCATE_NEW) {
					saveCityInfo(getCity(CITY_TYPE_LOCATE_NEW), true, context);
					if (getCity() == null) {
						mCityInfos[CITY_TYPE_LOCATE_USED] = mCityInfo;
						saveCityInfo(getCity(CITY_TYPE_LOCATE_USED), false,
								context);
					}
				} else if (cityType == CITY_TYPE_LOCATE_USED) {
					saveCityInfo(getCity(CITY_TYPE_LOCATE_USED), false, context);
					// Choosing a used city also records the cancel flag as false (-1).
					saveIsCancel(false, context);
				}
			}
		}
	}

	public CityInfo getCity() {
		CityInfo mCityInfo = null;
		if (mCityInfos[CITY_TYPE_LOCATE_USED] != null) {
			mCityInfo = mCityInfos[CITY_TYPE_LOCATE_USED];
		} else if (mCityInfos[CITY_TYPE_REGIST] != null) {
			mCityInfo = mCityInfos[CITY_TYPE_REGIST];
		}
		return mCityInfo;
	}

	public CityInfo getCity(int cityType) {
		return mCityInfos[cityType];
	}

	public void updateLocation(double latitude, double longitude,
			int coordinateType) {
		Location mLocation = mLocations[coordinateType];
		if (mLocation == null) {
			mLocation = new Location();
			mLocations[coordinateType] = mLocation;
		}

		mLocation.latitude = latitude;
		mLocation.longitude = longitude;
	}

	/**
	 * True when no current city exists or when it differs from the newly located one. A null new
	 * city counts as changed, since CityInfo.equals rejects null.
	 */
	public boolean isCityChanged() {

		return (getCity() == null)
				|| !(getCity().equals(this.getCity(CITY_TYPE_LOCATE_NEW)));
	}

	public static LBSLocation getNewInstance() {
		return new LBSLocation();
	}

	public static LBSLocation getInstance(ILocationData loction) {
		if (loction == null) {
			return mLocation;
		} else {
			return loction.getLocationInstance();
		}
	}

	public static LBSLocation getInstance() {
		return mLocation;
	}

	/**
	 * 保存定位城市信息
	 * 
	 * @param city
	 */
	public void saveCityInfo(CityInfo city, boolean isNewCityInfo,
			Context context) {

		SharedPreferences sharePrefs = context.getSharedPreferences(
				"location_city", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePrefs.edit();
		// isNewCityInfo true writes the keys "city_0" and "prov_0"; false writes "city_1" and
		// "prov_1". commit writes synchronously, and city must be non-null.
		editor.putString("city_" + (isNewCityInfo ? CITY_TYPE_REGIST : 1),
				city.city);
		editor.putString("prov_" + (!isNewCityInfo ? 1 : 0), city.prov);

		editor.commit();
	}

	public CityInfo getSharedUseCity(boolean isNewCityInfo, Context context) {
		SharedPreferences sharePrefs = context.getSharedPreferences(
				"location_city", Context.MODE_PRIVATE);

		CityInfo city = new CityInfo();
		city.city = sharePrefs.getString("city_"
				+ (isNewCityInfo ? CITY_TYPE_REGIST : 1), null);
		city.prov = sharePrefs.getString("prov_" + (!isNewCityInfo ? 1 : 0),
				null);

		// Returns null only when both keys are missing. A single stored value still yields a
		// CityInfo whose other field is null.
		if (city.prov == null && city.city == null) {
			return null;
		}
		return city;
	}

	public void saveIsCancel(boolean isCancel, Context context) {
		String key = "isCancel";
		SharedPreferences sharePrefs = context.getSharedPreferences(
				"location_city", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePrefs.edit();
		this.isCancel = isCancel ? 1 : -1;
		editor.putInt(key, this.isCancel);
		editor.commit();
	}

	public boolean isCancel(Context context) {
		String key = "isCancel";
		SharedPreferences sharePrefs = context.getSharedPreferences(
				"location_city", Context.MODE_PRIVATE);
		// Preferences are read only while the cache is 0. A missing key defaults to -1, so a
		// never-saved flag reads as not cancelled and is not read again.
		if (isCancel == 0) {
			isCancel = sharePrefs.getInt(key, -1);
		}
		return isCancel == 1 ? true : false;
	}

	public static class Location {
		public double latitude;
		public double longitude;
	}

	public static class CityInfo {
		public String city;
		public String prov;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CityInfo)) {
				return false;
			}
			CityInfo other = (CityInfo) o;
			return TextUtils.equals(other.prov, prov)
					&& TextUtils.equals(other.city, city);
		}
	}

	/**
	 * Mutates and returns the same object. For the seven listed province values the city is
	 * overwritten with the province string itself, so a CityInfo with prov "上海" ends with city
	 * "上海" whatever it held before. Other provinces pass through unchanged, and a null argument
	 * throws.
	 */
	public static CityInfo changeCity(CityInfo cCityInfo) {
		if (TextUtils.equals(cCityInfo.prov, "上海")) {
			cCityInfo.city = "上海";
		}
		if (TextUtils.equals(cCityInfo.prov, "北京")) {
			cCityInfo.city = "北京";
		}
		if (TextUtils.equals(cCityInfo.prov, "天津")) {
			cCityInfo.city = "天津";
		}
		if (TextUtils.equals(cCityInfo.prov, "重庆")) {
			cCityInfo.city = "重庆";
		}
		if (TextUtils.equals(cCityInfo.prov, "香港")) {
			cCityInfo.city = "香港";
		}
		if (TextUtils.equals(cCityInfo.prov, "澳门")) {
			cCityInfo.city = "澳门";
		}
		if (TextUtils.equals(cCityInfo.prov, "台湾")) {
			cCityInfo.city = "台湾";
		}

		return cCityInfo;
	}

}
