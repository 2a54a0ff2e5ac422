/*
 * Maps province and city names to indices in resource-backed lists and parses area JSON into
 * parallel province and city lists. findProvAndCity loads the static lists from R.array.province
 * and R.array.city on first use and keeps them for the process. Row i of the city lists belongs to
 * province i. findProvCity rewrites the four municipality names, and readFileFromAssert supplies
 * asset text such as the input for parseAreaFromString.
 */
package com.util;

import android.content.Context;
import android.text.TextUtils;

import com.caltatec.R;
import com.solnevel.framework.util.Trace;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaJsonHelper {
	
	private static final String TAG = "AreaJsonHelper";
	
	/**
	 * Filled lazily by findProvAndCity; it relies on mCityList having a row for every province
	 * index.
	 */
	static ArrayList<String> mProvList = new ArrayList<String>();
	static ArrayList<ArrayList<String>> mCityList = new ArrayList<ArrayList<String>>();
	
	/**
	 * When the province equals one of the four names ending in 市, both entries become the bare
	 * name: ("上海市", anything) returns {"上海", "上海"}; any other input comes back unchanged.
	 */
	public static String[] findProvCity(Context mCon, String mProv1, String mCity1) {
		String mProvStr4_1 = "北京";
		String mProvStr4_2 = "北京";
		
		String mProvStr5_1 = "上海";
		String mProvStr5_2 = "上海";
		
		String mProvStr6_1 = "天津";
		String mProvStr6_2 = "天津";
		

		String mProvStr8_1 = "重庆";
		String mProvStr8_2 = "重庆";
		
		String[] mProvStrs1 = new String[] {mProv1, mCity1};
		
		if (TextUtils.equals(mProv1, "北京市")) {
			mProvStrs1[0] = mProvStr4_1;
			mProvStrs1[1] = mProvStr4_2;
		}
		if (TextUtils.equals(mProv1, "上海市")) {
			mProvStrs1[0] = mProvStr5_1;
			mProvStrs1[1] = mProvStr5_2;
		}
		if (TextUtils.equals(mProv1, "天津市")) {
			mProvStrs1[0] = mProvStr6_1;
			mProvStrs1[1] = mProvStr6_2;
		}
		
		if (TextUtils.equals(mProv1, "重庆市")) {
			mProvStrs1[0] = mProvStr8_1;
			mProvStrs1[1] = mProvStr8_2;
		}
		
		return mProvStrs1;
	}
	
	public static int[] findProvAndCity(Context mCon, String mProv1, String mCity1) {
		
		// The lists load only while empty, so an empty resource array would be reread on every
		// call.
		if (mProvList.size() == 0) {
			mProvList = initProvs(mCon.getResources().getStringArray(R.array.province));
		}
		
		if (mCityList.size() == 0) {
			mCityList = initCities(mCon.getResources().getStringArray(R.array.city));
		}
		
		int[] order = new int[2];
		
		// The first province whose name is contained in mProv1 wins; with no match, order[0] keeps
		// its default 0. mProv1 must be non-null.
		int i = 0;
		for (; i < mProvList.size(); i++) {
			if (mProv1.contains(mProvList.get(i))) {
				order[0] = i;
				break;
			}
		}
		
		// These city names skip the search and map to city index 0 within whatever province
		// matched.
		if (TextUtils.equals(mCity1, "北京") || TextUtils.equals(mCity1, "上海") || TextUtils.equals(mCity1, "天津") 
				|| TextUtils.equals(mCity1, "重庆") || TextUtils.equals(mCity1, "香港") || TextUtils.equals(mCity1, "台湾")) {
			order[1] = 0;
			return order;
		}
		
		// Only the matched province's city list is searched, so the index belongs to order[0].
		ArrayList<String> mC = mCityList.get(order[0]);
		// Same containment rule as the province search: with cities ["A","B"], a city of "B区"
		// gives order[1] = 1, and a city with no match stays 0. mCity1 must be non-null.
		for (int j = 0; j < mC.size(); j++) {
			if (mCity1.contains(mC.get(j))) {
				order[1] = j;
				return order;
			}
		}
		
		return order;
	}
	
	/** 读取文件 */
	public static String readFileFromAssert(Context context, String fileName)
			throws Exception {
		// 根据文件名来创建文件输入流
		InputStream inputStream = context.getAssets().open(fileName);
		// Uses the platform default charset; lines are appended without separators, so line breaks
		// in the asset are dropped.
		BufferedReader in = new BufferedReader(new InputStreamReader(
				inputStream));
		StringBuffer buffer = new StringBuffer();
		String line = "";
		try {
			while ((line = in.readLine()) != null)
				buffer.append(line);
		} finally {
			// Closing the reader in finally also closes the asset stream, even when a read throws.
			in.close();
		}
		return buffer.toString();
	}
	
	public static ArrayList<String> initProvs(String[] mProvs) {
		
		ArrayList<String> list = new ArrayList<String>();
		// Copied into an ArrayList so the result can grow, unlike the fixed-size Arrays.asList
		// view.
		list.addAll(Arrays.asList(mProvs));
		return list;
	}
	
	public static ArrayList<ArrayList<String>> initCities(String[] mCityArray) {
		
		ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
		for (int i = 0; i < mCityArray.length; i++) {
			ArrayList<String> itemList = new ArrayList<String>();
			// Each row is one comma-separated string, so "a,b,c" becomes [a, b, c]; String.split
			// drops trailing empty pieces, so "a,b," gives [a, b].
			for (int j = 0; j < mCityArray[i].split(",").length; j++) {
				itemList.add(mCityArray[i].split(",")[j]);
			}
			list.add(itemList);
		}
		
		return list;
	}

	/** 解析区域json数据, 写入省份列表和城市列表 */
	public static void parseAreaFromString(String content,
			ArrayList<String> mProvinces, ArrayList<ArrayList<String>> mCities)
			throws JSONException {
		
		Trace.i(TAG, "content: " + content);
		
		// Expects a JSON array of objects, each key a province name and each value a JSON array of
		// city names; malformed input throws JSONException.
		JSONArray jsonArray = new JSONArray(content);

		for (int i = 0; i < jsonArray.length(); i++) { // 循环每一个省
			JSONObject object = new JSONObject(jsonArray.getString(i));
			@SuppressWarnings("unchecked")
			Iterator<String> iterator = object.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				
				// 加入省份列表
				mProvinces.add(key);
				
				String value = object.getString(key);

				Trace.d(TAG, "key = " + key);
				Trace.d(TAG, "value = " + value);
				
				ArrayList<String> secondItem = new ArrayList<String>();
				
				JSONArray item = new JSONArray(value);
				for (int j = 0; j < item.length(); j++) {
					secondItem.add(item.getString(j));
					Trace.d(TAG, "cell = " + item.getString(j));
				}

				mCities.add(secondItem);
			}
		}
	}
}
