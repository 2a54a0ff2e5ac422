/*
 * Handles bridge calls that read or change device and account info, such as client details,
 * location, a small int cache, user broadcasts, logout and QQ pay setup. Most methods parse the
 * page's JSON for a "successFunc" name and answer through invokeJsCallabck. A missing key throws
 * JSONException, which is logged, and the page then gets no callback. The location methods answer
 * later from an LbsManager listener.
 */
package com.api.func;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.api.intent.IntentHelperFacade;
import com.db.XmlDB;
import com.google.gson.Gson;
import com.caltatec.MyApp;
import com.caltatec.activities.BasicFragment;
import com.caltatec.login.factory.ParamUtil;
import com.caltatec.web.factory.TecentHelper;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.dalvelix.JsInfo;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;
import com.solnevel.framework.util.Trace;
import com.util.ClickHelper;
import com.util.Phone;

import org.json.JSONException;
import org.json.JSONObject;

public class FuncHelperInfo extends BaseFunctionHelper implements JsInfo {

	private static final String TAG = "FuncHelperInfo";

	/**
	 * Raw JSON of the latest getLocationArea or getArea call; a newer call overwrites it. The
	 * listeners use their own captured copy instead.
	 */
	public String mSuccessCallBack;

	public FuncHelperInfo(Activity activity, BasicFragment mFragment) {
		super(activity, mFragment);
	}

	/**
	 * 打开lbsPage页面
	 * 
	 * @param json
	 */
	@Override
	public void getPoi(String json) {
		IntentHelperFacade.getInstance().startActivity(getActivity(), "lbsPage", json,null);
	}

	@Override
	public void getLocation(String json) {
		Trace.d(TAG, "getLocation():json = " + json);
		// Posts message 3 to a JsRule activity; the JSON argument is only logged.
		sendMessage(3);
	}

	@Override
	public void getClientInfo(String json) {
		// Serializes the client info with Gson before "successFunc" is read, so this work happens
		// even when the key is missing.
		String data = new Gson().toJson(Phone.getClientInfo(getActivity()));
		Trace.i(TAG, "getClientInfo Json: " + data);
		try {
			JSONObject jsonObject = new JSONObject(json);
			String successFunc = jsonObject.getString("successFunc");
			invokeJsCallabck(successFunc, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否支持谷歌地图API
	 * 
	 * @return
	 */
	public boolean isSuportGoogleMapApi() {
		boolean flag = false;
		try {
			// The call succeeds only if that class is on the classpath. Any failure, such as
			// ClassNotFoundException, yields false.
			Class.forName("com.google.android.maps.MapActivity");
			flag = true;
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	@Override
	public void getMeetAddrInfo(String mJson) {
		Trace.i(TAG, "getMeetAddrInfo: " + mJson);
		IntentHelperFacade.getInstance().startActivity(getActivity(), "Reach", mJson, null,null);
	}

	@Override
	public void cacheGet(String json) {
		Trace.i(TAG, "cacheGet json: " + json);
		try {
			JSONObject jsonData = new JSONObject(json);
			String successFunc = jsonData.getString("successFunc");
			// A key that was never saved reads as 0, so the page gets the string "0".
			int kissNewNum = XmlDB.getInstance(getActivity()).getKeyIntValue(jsonData.getString("key"), 0);
			invokeJsCallabck(successFunc, String.valueOf(kissNewNum));
		} catch (JSONException e) {
			Trace.e(TAG, e.toString());
		}
	}

	/**
	 * 缓存设置
	 * 
	 * @param json
	 */
	@Override
	public void cacheSet(String json) {
		Trace.i(TAG, "cacheSet json: " + json);
		try {
			JSONObject jsonData = new JSONObject(json);
			// Both "key" and "value" are read before saving. A missing or non-integer value
			// throws, so nothing is stored.
			XmlDB.getInstance(getActivity()).saveKey(jsonData.getString("key"), jsonData.getInt("value"));
			if (jsonData != null) {
				String key = jsonData.getString("key");// 获取key
				if ("kissNew".equals(key)) {

				}
			}
		} catch (JSONException e) {
			Trace.i(TAG, e.toString());
		}
	}

	public void handleCallBack(String json, boolean isSuccess) {
		try {
			JSONObject jsonData = new JSONObject(json);
			String successFunc = jsonData.getString("successFunc");
			if (successFunc != null) {
				// Sends "1" or "0" as the string argument, according to isSuccess.
				invokeJsCallabck(successFunc, isSuccess ? "1" : "0");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setUserInfo(String json) {
		// Broadcasts action "mFaceImgChanged" with the page's JSON as the "ui" extra.
		// getActivity() must be non-null here.
		Intent intent = new Intent("mFaceImgChanged");
		intent.putExtra("ui", json);
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void refreshHome(String json) {
		Trace.i("WebCommon", "refreshHome json: " + json);
	}
	
	
	@JavascriptInterface
	@Override
	public void logout(String json) {
		// Quick repeated calls are ignored, so a double tap does not run logout twice.
		if (!ClickHelper.isFastDoubleClick()) {
			Trace.i("WebCommon", "logout json: " + json);
			if (getActivity() != null) {
				// 清空帐号相关信息
				ParamUtil.getInstance().clearOldAccountInfo(MyApp.gApp);
				MyApp.gApp.showHome(getActivity());

			}
		}
	}

	@JavascriptInterface
	@Override
	public void superTopUser(String json) {
		// Passes the page's JSON on unchanged as the "user" extra.
		Intent intent = new Intent("com.meiliyue.NearTopRefresh");
		intent.putExtra("user", json);
		getActivity().sendBroadcast(intent);
	}

	@JavascriptInterface
	@Override
	public void qqpayInit(String json) {
		// The UnipayPlugAPI is created and bound on the UI thread. The callback is set before
		// binding, and the result is stored in the static TecentHelper.unipayAPI.
		mAct.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Trace.i(TAG, "qqpayInit");
				TecentHelper.unipayAPI = new UnipayPlugAPI(mAct);
				TecentHelper.unipayAPI.setCallBack(TecentHelper.mQQCallBack);
				TecentHelper.unipayAPI.bindUnipayService();
			}
		});
	}

	@JavascriptInterface
	@Override
	public void getLocationArea(final String mJson) {
		mSuccessCallBack = mJson;
		Trace.i(TAG, "mJson: " + mJson);
		LbsListener listener = new LbsListener() {
			@Override
			public void onComplete(LBSLocation locationInfo, LbsListener.LbsResult result) {
				if (result == LbsListener.LbsResult.Success) {
					StringBuilder b = new StringBuilder();
					// Builds "prov,city" from getCity(2); for example, a province P and city C
					// give "P,C".
					b.append(locationInfo.getCity(2).prov);
					b.append(',');
					b.append(locationInfo.getCity(2).city);
					Trace.i(TAG, "b.toString(): " + b.toString());
					try {
						JSONObject jsonData = new JSONObject(mJson);
						invokeJsCallabck(jsonData.getString("successFunc"), b.toString());
					} catch (JSONException e) {
						Trace.e(TAG, e.toString());
					}
				} else {
					try {
						JSONObject jsonData = new JSONObject(mJson);
						invokeJsCallabck(jsonData.getString("successFunc"), "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};

		// The listener reparses the captured mJson when it fires, so the reply always uses this
		// call's successFunc.
		LbsManager.getInstance().getLocation(getActivity(), listener, true);
	}

	@Override
	@JavascriptInterface
	public void getArea(final String mJson) {
		// Does the same as getLocationArea, apart from the log line.
		mSuccessCallBack = mJson;
		Trace.i(TAG, "getArea mJson: " + mJson);
		LbsListener listener = new LbsListener() {
			@Override
			public void onComplete(LBSLocation locationInfo, LbsListener.LbsResult result) {
				if (result == LbsListener.LbsResult.Success) {
					StringBuilder b = new StringBuilder();
					b.append(locationInfo.getCity(2).prov);
					b.append(',');
					b.append(locationInfo.getCity(2).city);
					try {
						JSONObject jsonData = new JSONObject(mJson);
						invokeJsCallabck(jsonData.getString("successFunc"), b.toString());
					} catch (JSONException e) {
						Trace.e(TAG, e.toString());
					}
				} else {
					try {
						JSONObject jsonData = new JSONObject(mJson);
						invokeJsCallabck(jsonData.getString("successFunc"), "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};

		// Both branches of the listener answer through the same "successFunc" key; an empty
		// argument means the location was not found.
		LbsManager.getInstance().getLocation(getActivity(), listener, true);
	}
}
