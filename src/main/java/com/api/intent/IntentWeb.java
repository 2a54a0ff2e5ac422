/*
 * Connects named requests from web pages to native screens and sends each screen's result back to
 * JavaScript. Each IntentFilter stores the parameter map it was started with, builds an explicit
 * Intent and starts its activity for result under a fixed request code. The ResultFilter built
 * with the same code reads "successFunc" from that stored map, packs the returned data into JSON
 * and runs the callback through invokeJs. A start must therefore come before its result, and the
 * context must be an Activity when starting and a WebCommon when the result arrives.
 */
package com.api.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.api.func.CallBackUtils;
import com.entity.LbsObj;
import com.caltatec.location.LocationReach;
import com.caltatec.location.Navigation;
import com.caltatec.visit.Visit;
import com.caltatec.web.WebCommon;
import com.solnevel.framework.util.Trace;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentWeb implements IIntentHelper {

	protected static final String TAG = "IntentWeb";
	
	//visit页面要点的Intenttype
	public static final String NAME_VISIT = "visit";
	
	public static final String NAME_REACH = "Reach";
	/**
	 * Request codes pair each started activity with the ResultFilter built with the same value, so
	 * the three codes here (1, 2 and 0x60) must stay distinct.
	 */
	public static final int ResultReachCode = 1;
	
	public static final int ResultWebCode = 0x60;
	public static final String NAME_WEB = "web";
	
	public static final int ResultChooseAddrCode = 2;
	public static final String NAME_C_ADDR = "lbsPage";

	@Override
	public void registerClass(Map<String, Class> classMap) {
		// Keys are the intent names that callers use to find the target activity class.
		classMap.put(NAME_WEB, WebCommon.class);
		classMap.put(NAME_REACH, LocationReach.class);
		classMap.put(NAME_VISIT, Visit.class);
		classMap.put(NAME_C_ADDR, Navigation.class);
	}

	@Override
	public void registerRequestCode(Map<String, Integer> requestCodeMap) {
		
	}

	/**
	 * Unlike the web filter, this one reads the map without a null check, so it needs a non-null
	 * map and passes on only its "prov" and "city" entries.
	 */
	IntentFilter mReachIntentFilter = new IntentFilter(NAME_REACH) {
		private Map<String, String> intentValue = null;
		
		@Override
		public boolean startActivity(Context context, String intentName,
				Map<String, String> intentValue, Intent nativeData) {
			// The map is kept so the result handler can later read the callback name from it, and
			// each new start replaces it.
			this.intentValue = intentValue; 
			Intent i = new Intent();
			i.putExtra("prov", intentValue.get("prov"));
			i.putExtra("city", intentValue.get("city"));
			i.setClass(context, LocationReach.class);
			((Activity) context).startActivityForResult(i, ResultReachCode);
			return true;
		}

		@Override
		public Map<String, String> getIntentValue() {
			return intentValue;
		}
	};

	ResultFilter mReachResultFilter = new ResultFilter(ResultReachCode) {
		@Override
		public boolean onActivityResult(Context context, int requestCode, int resultCode,
				Intent data) {
			Trace.i("WebCommon", "resultCode: "+resultCode+"  data:"+data);
			// When the screen is cancelled or returns no data, nothing reaches JavaScript, yet the
			// result still returns true.
			if (resultCode == Activity.RESULT_OK && data != null) {
				// If mReachIntentFilter was never started, getIntentValue is null here and this
				// line throws.
				String jsCallback = mReachIntentFilter.getIntentValue().get("successFunc");
				try {
					// Payload shape: {"address", "name", "location":{"lng","lat"}}, with "address"
					// taken from the "City" extra.
					JSONObject p = new JSONObject();
					p.put("address", data.getStringExtra("City"));
					p.put("name", data.getStringExtra("name"));
					JSONObject p1 = new JSONObject();
					p1.put("lng", data.getStringExtra("lng"));
					p1.put("lat", data.getStringExtra("lat"));
					p.put("location", p1);
					Trace.i("WebCommon", "p.toString(): "+p.toString());
					// The callback name and JSON text go to CallBackUtils.getFunc, and the script
					// it returns runs in the calling WebCommon page.
					String successFunc = CallBackUtils.getFunc(jsCallback, p.toString());
					((WebCommon) context).invokeJs(successFunc);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
	};
	
	IntentFilter mWebIntentFilter = new IntentFilter(NAME_WEB) {
		private Map<String, String> intentValue = null;
		@Override
		public boolean startActivity(Context context, String intentName,
				Map<String, String> intentValue, Intent nativeData) {
			this.intentValue = intentValue;
			Intent i = new Intent();
			// Each map entry is forwarded as a string extra, so the page decides what the new
			// WebCommon receives; a null map starts it with no extras.
			if (intentValue != null) {
				for (String key:intentValue.keySet()) {
					i.putExtra(key, intentValue.get(key));
				}
			}
			i.setClass(context, WebCommon.class);
			((Activity) context).startActivityForResult(i, ResultWebCode);
			return true;
		}

		@Override
		public Map<String, String> getIntentValue() {
			return intentValue;
		}
	};

	/**
	 * Results from a child web page are accepted and ignored.
	 */
	ResultFilter mWebResultFilter = new ResultFilter(ResultWebCode) {
		@Override
		public boolean onActivityResult(Context context, int requestCode, int resultCode,
				Intent data) {
			return true;
		}
	};

	IntentFilter mCAddrIntentFilter = new IntentFilter(NAME_C_ADDR) {
		private Map<String, String> intentValue = null;
		
		@Override
		public boolean startActivity(Context context, String intentName,
				Map<String, String> intentValue, Intent nativeData) {
			this.intentValue = intentValue;
			Trace.i(TAG, "intentValue: "+intentValue);
			Trace.i(TAG, "intentName: "+intentName);
			Intent i = new Intent();
			// Only the map's "data" entry is passed on, under the extra name "value".
			i.putExtra("value", intentValue.get("data"));
			i.setClass(context, Navigation.class);
			((Activity) context).startActivityForResult(i, ResultChooseAddrCode);
			return true;
		}

		@Override
		public Map<String, String> getIntentValue() {
			return intentValue;
		}
		
	};

	ResultFilter mCAddrResultFilter = new ResultFilter(ResultChooseAddrCode) {
		@Override
		public boolean onActivityResult(Context context, int requestCode, int resultCode,
				Intent data) {
			if (resultCode == Activity.RESULT_OK && data != null && data != null) {
				// The chosen place arrives as an LbsObj stored under "d" in the bundle extra "dd".
				LbsObj o = (LbsObj) data.getBundleExtra("dd").getSerializable("d");
				Trace.i(TAG, "o.lat: "+o.lat);
				Trace.i(TAG, "o.lng: "+o.lng);
				
				String jsCallback =  mCAddrIntentFilter.getIntentValue().get("successFunc");
				try {
					// Payload shape: {"place":{name, longitude, latitude, shop_id, address},
					// "city", "prov"}, with city and province set from fixed constants, not from
					// the result.
					JSONObject p = new JSONObject();
					p.put("name", o.shopName);
					p.put("longitude", o.lng);
					p.put("latitude", o.lat);
					p.put("shop_id", o.shop_id);
					p.put("address", o.address);
					
					JSONObject p1 = new JSONObject();
					p1.put("place", p);
					p1.put("city", "\u4e0a\u6d77");
					p1.put("prov", "\u4e0a\u6d77");
					Trace.i("WebCommon", "p1.toString(): "+p1.toString());
					String successFunc = CallBackUtils.getFunc(jsCallback, p1.toString());
					((WebCommon) context).invokeJs(successFunc);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		
	};
	
	@Override
	public void registerIntentFilter(List<IntentFilter> intentFilterList) {
		intentFilterList.add(mReachIntentFilter);
		intentFilterList.add(mWebIntentFilter);
		intentFilterList.add(mCAddrIntentFilter);
	}

	@Override
	public void registerResultFilter(List<ResultFilter> resultFilterList) {
		resultFilterList.add(mReachResultFilter);
		resultFilterList.add(mWebResultFilter);
		resultFilterList.add(mCAddrResultFilter);
	}
}
