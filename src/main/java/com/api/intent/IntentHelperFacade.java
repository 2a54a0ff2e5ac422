package com.api.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solnevel.framework.util.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 开放接口管理类. <br>
 */
public final class IntentHelperFacade {

	/**
	 * 成功回调函数的key值.
	 */
	public static final String SUCCESS_CALLBACK = "closeFunc";

	/**
	 * 单例. <br>
	 */
	private static IntentHelperFacade instance;

	/**
	 * The Constant TAG.
	 */
	public static String TAG = "IntentHelper";

	/**
	 * Parses the JSON text into a flat map and calls toString on every value, so a nested object
	 * arrives as JSON text, e.g. {"id":5,"o":{"a":1}} gives id="5", o="{"a":1}". A null or empty
	 * string gives an empty map. Any exception is printed and nothing is started.
	 */
	public void startActivity(Context context,String intentName,String mValues,Intent nativeData,String clossFunc){
		try {
			Map<String, String> params = new HashMap<String, String>();
			if (!TextUtils.isEmpty(mValues)) {
				JSONObject json = new JSONObject(mValues);
				Iterator it = json.keys();
				while (it.hasNext()) {
					String key = it.next().toString();
					String value = json.get(key).toString();
					params.put(key, value);
				}
			}
			startActivity(context, intentName, params, nativeData, clossFunc);
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	public void startActivity(Context context,String intentName,String mValues,Intent nativeData){
		startActivity(context, intentName, mValues, nativeData, null);
	}

	
	/**
	 * 初始化IntentHelper.
	 * 
	 * @return the intent helper
	 */
	public static IntentHelperFacade getInstance() {
		// Created on first call. Its constructor registers all helpers, so the tables are filled
		// before any lookup.
		if (instance == null) {
			instance = new IntentHelperFacade();
		}
		return instance;
	}

	/**
	 * 注册列表.<br>
	 * 默认注册三个功能，具体可参考 {@link IntentWeb} 、 {@link IntentHome} 这两个类
	 */
	private final ArrayList<IIntentHelper> mRegisterList = new ArrayList<IIntentHelper>();

	/**
	 * 路由表.
	 */
	private final Map<String, Class> mClassMap = new HashMap<String, Class>();
	/**
	 * IntentFilter列表
	 */
	private final ArrayList<IntentFilter> mFilterList = new ArrayList<IntentFilter>();

	/**
	 * startActivityForResult 方式使用的RequestCode map,key:功能名; code:RequestCode
	 */
	private final Map<String, Integer> mRequestCodeMap = new HashMap<String, Integer>();

	/**
	 * ResultFilter列表
	 */
	private final ArrayList<ResultFilter> mResultFilterList = new ArrayList<ResultFilter>();

	/**
	 * 存储着处理完返回时使用的回调函数.key:功能名; value: 回调函数名
	 */
	private final Map<String, String> mCallbackMethodMap = new HashMap<String, String>();

	/**
	 * IntentHelper构造方法,初始化类<br>
	 */
	private IntentHelperFacade() {
		loadIntentHelper();
	}

	
	/**
	 * 加载子模块的IntentHelper
	 * 
	 */
	public void loadIntentHelper() {
		// 注册默认需要注册的对象:
		mRegisterList.add(new IntentWeb());
		// Registration order sets the order of the filter list, and the first matching filter that
		// accepts wins. A later registerClass that puts an existing key replaces the earlier
		// class. Each call of this public method adds new helpers and appends their filters again.
		mRegisterList.add(new IntentHome());
		mRegisterList.add(new IntentMedia());

		// 注册对象:class; requestCode;Filter;Result
		for (IIntentHelper register : mRegisterList) {
			register.registerClass(mClassMap);
			register.registerIntentFilter(mFilterList);
			register.registerRequestCode(mRequestCodeMap);
			register.registerResultFilter(mResultFilterList);
		}
	}

	

	/**
	 * Start an activity for result.<br>
	 * 
	 * @param mCon
	 *            the m con
	 * @param intentName
	 *            the intent name
	 * @param intentValue
	 *            the intent value
	 */
	public void startActivity(Context mCon, String intentName, Map<String, String> intentValue) {

		startActivity(mCon, intentName, intentValue, null);
	}

	/**
	 * Start an activity for result.
	 * 
	 * @param mCon
	 *            the m con
	 * @param intentName
	 *            the intent name
	 * @param intentValue
	 *            the intent value
	 * @param nativeData
	 *            the native data
	 */
	public void startActivity(Context mCon, String intentName, Map<String, String> intentValue,
			Intent nativeData) {

		startActivity(mCon, intentName, intentValue, nativeData, null);
	}

	/**
	 * 跳转到指定Page.<br>
	 * 
	 * @param mCon
	 *            the m con
	 * @param intentName
	 *            the intent name
	 * @param intentValue
	 *            the intent value
	 * @param nativeData
	 *            the native data
	 * @param clossFuns
	 *            the clossFuns
	 */
	public void startActivity(Context mCon, String intentName, Map<String, String> intentValue,
			Intent nativeData, String clossFuns) {

		// Intent 的替代跳转.
		for (IntentFilter fil : mFilterList) {
			// A filter that returns false does not stop the search. Later filters with the same
			// name are still tried, then the default path runs.
			if (TextUtils.equals(fil.getIntentName(), intentName)) {
				if (fil.startActivity(mCon, intentName, intentValue, nativeData)) { // 替代功能成功
					return;
				}
			}
		}

		// 常规的使用Intent跳转
		Trace.i(TAG, "使用系统默认操作.");
		// A caller-supplied Intent is reused and changed in place, so its extras and flags go
		// along with the launch.
		Intent intent = null;
		if (nativeData == null) {
			intent = new Intent();
		} else {
			intent = nativeData;
		}

		String successMethodStr = null;
		Class clazz = mClassMap.get(intentName);
		// If no filter accepted the name and no class is registered for it, nothing is started.
		if (clazz != null) {
			intent.setClass(mCon, clazz);
			if (intentValue != null) {
				for (String key : intentValue.keySet()) {
					intent.putExtra(key, intentValue.get(key));
				}
				// The callback name is also copied into the extras along with the other values.
				successMethodStr = intentValue.get(SUCCESS_CALLBACK);
			}

			// 跳转Activity
			if (TextUtils.isEmpty(successMethodStr)) {
				mCon.startActivity(intent);
			} else {
				// 以startActivityForResult的形式启动界面
				mCallbackMethodMap.put(intentName, successMethodStr);
				// With a non-Activity context nothing is started, but the callback stays recorded.
				if ((mCon instanceof Activity)){
					((Activity) mCon)
							.startActivityForResult(intent, getRequestCode(intentName));
				}
			}
		}

	}

	/**
	 * Start an activity for result.
	 * 
	 * @param mCon
	 *            the m con
	 * @param intentName
	 *            the intent name
	 * @param intentTextValue
	 *            the intent text value
	 */
	public void startActivity(Context mCon, String intentName, String intentTextValue) {

		startActivity(mCon, intentName, intentTextValue, null);
	}

	/**
	 * get the request code over the intent.
	 * 
	 * @param intentName
	 *            the intent name
	 * @return the request code
	 */
	public int getRequestCode(String intentName) {

		// The name must have a registered request code. Unboxing an absent entry throws
		// NullPointerException.
		return mRequestCodeMap.get(intentName);
	}

	public String getCallbackMethod(String intentName) {

		return mCallbackMethodMap.get(intentName);
	}

	/**
	 * 返回参数.<br>
	 * 
	 * @param context
	 *            the Context to resume
	 * @param requestCode
	 *            the request code from the {@link #mRequestCodeMap}
	 * @param resultCode
	 *            the result code
	 * @param data
	 *            the data intent has return from the Activity
	 */
	public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {

		for (ResultFilter filter : mResultFilterList) {
			// Filters with the matching code are tried in order. The first one returning true ends
			// the loop.
			if (filter.getRequestCode() == requestCode) {
				if (filter.onActivityResult(context, requestCode, resultCode, data)) {
					break;
				}
			}
		}
	}
	
	
	public Class getClassByPagename(String pageName) {
		return mClassMap.get(pageName);
	}

}
