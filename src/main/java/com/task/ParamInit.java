/*
 * Supplies the menu, order, filter, upload, user-info and socket settings. Each is kept as a JSON
 * string under the keys below, either in the "mPermanent" preferences or in XmlDB. Most preference
 * getters fall back to the bundled asset "menuconfig", parsed as a ParamBack, when their key is
 * empty, and they write the parsed part back so later calls skip the asset. Run as a task,
 * doInBackground seeds those preferences on first launch, assigns and opens the shared
 * StringPools.mDBManager, and sends earlier crash reports. Several results are also cached in
 * public static fields, some of which NumberClear resets.
 */
package com.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.conts.StringPools;
import com.db.DBManager;
import com.db.XmlDB;
import com.entity.MoreMenu;
import com.entity.ParamBack;
import com.entity.ParamImg;
import com.entity.ParamImgChat;
import com.entity.ParamMenuItem;
import com.entity.ParamMyInfo;
import com.entity.ParamOrder;
import com.entity.ParamSocket;
import com.entity.ParamSort;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltatec.MyApp;
import com.solnevel.framework.util.Trace;
import com.util.CrashHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ParamInit extends AsyncTask<Context, Void, Void>{
	private static final String TAG = "ParamInit";
	public static final String mFilterKey = "mFilter";
	public static final String mOrderKey = "mOrder";
	public static final String mToastKey = "mToast";
	public static final String mUploadKey = "mUpload";
	public static final String mUploadImgKey = "mUploadImg";
	public static final String mUploadImgChatKey = "mUploadImgChat";
	public static final String mMoreKey = "mMore";
	public static final String mInfoKey = "mInfo";
	public static final String mSocketKey = "mSocket";
	public static final String mMenuVerKey = "mMenuVerKey";
	public static final String mMenuListKey = "mMenu";
	public static final String mMenuBottomKey = "mMenuBottom";
	public static String mToastInfo;
	/**
	 * Returns the side-menu list, stored JSON first and asset second. Any exception is caught and
	 * gives null. For example, an unreadable asset yields "", which Gson parses to null, so
	 * param.menu throws.
	 */
	public static ArrayList<ParamMenuItem> getListMenu(Context mCon){//获取左侧展开列表数据
		ArrayList<ParamMenuItem> mTemp = null;
		try {
			SharedPreferences mPref = mCon.getSharedPreferences("mPermanent", Context.MODE_PRIVATE);
			String f = mPref.getString(mMenuListKey, "");
			//标志位存入内存
			XmlDB xmlDB = XmlDB.getInstance(mCon);
			if(!TextUtils.isEmpty(f)){
				List<ParamMenuItem> tempList = new Gson().fromJson(f, new TypeToken<List<ParamMenuItem>>(){}.getType());
				// The first non-empty tag becomes eatTag only while eatTag is still empty, so a
				// saved value is never overwritten. For example, tags null, "a", "b" on a fresh
				// install save "a". This only happens when the menu comes from preferences, not
				// from the asset branch.
				for (ParamMenuItem paramMenuItem : tempList) {
					if (!TextUtils.isEmpty(paramMenuItem.tag)) {
						if (TextUtils.isEmpty(xmlDB.getKeyStringValue("eatTag", ""))){
							xmlDB.saveKey("eatTag", paramMenuItem.tag);
						}
					}
				}
				mTemp = new Gson().fromJson(f, new TypeToken<List<ParamMenuItem>>(){}.getType());
			}else{
				SharedPreferences.Editor mEditor = mPref.edit();
				String mParamStr = getAssetMenu(mCon);
				ParamBack param =  new Gson().fromJson(mParamStr, ParamBack.class);
				mEditor.putString(mMenuListKey, new Gson().toJson(param.menu)).commit();
				mTemp = param.menu;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mTemp;
	}
	/**
	 * Same stored-or-asset pattern for the bottom tool bar, but without exception handling. It
	 * parses with MyApp.getSelfGson() and writes with a plain Gson. menuPriorInit never writes
	 * mMenuBottomKey, so the first call always takes the asset branch.
	 */
	public static ArrayList<ParamMenuItem> getNumMenu(Context mCon){ //获取底部的按钮
		ArrayList<ParamMenuItem> mTemp = null;
		SharedPreferences mPref = mCon.getSharedPreferences("mPermanent", Context.MODE_PRIVATE);
		String f = mPref.getString(mMenuBottomKey, "");
		if(!TextUtils.isEmpty(f)){
			mTemp = new Gson().fromJson(f, new TypeToken<List<ParamMenuItem>>(){}.getType());
		}else{
			SharedPreferences.Editor mEditor = mPref.edit();
			String mParamStr = getAssetMenu(mCon);
			Trace.i(TAG, "mParamStr: "+mParamStr);
			ParamBack param =  MyApp.getSelfGson().fromJson(mParamStr, ParamBack.class);
			
			Trace.i(TAG, "param after");
			mEditor.putString(mMenuBottomKey, new Gson().toJson(param.tool_bar)).commit();
			Trace.i(TAG, "param after commit");
			mTemp = param.tool_bar;
		}
		return mTemp;
	}
	/**
	 * Set from the first argument passed to execute.
	 */
	private Context mCon;
	public static ParamMyInfo mParamInfo;
	public static ParamSocket mParamSocket;
	public static ParamImg mParamImg;
	public static ParamImgChat mParamImgChat;
	@Override
	protected Void doInBackground(Context... params) {
		// The menu is seeded before the database opens. StringPools.mDBManager is assigned only
		// here, and other tasks such as ChatListCache and NumberClear use it, so this task must
		// finish first.
		mCon = params[0];
		menuPriorInit(mCon);
		StringPools.mDBManager = DBManager.Instance(mCon);
		StringPools.mDBManager.open();
		CrashHandler ex = CrashHandler.getInstance(mCon);
		ex.sendPreviousReportsToServer();
		return null;
	}
	/**
	 * A stored empty value is not cached and returns null, so each such call reads preferences
	 * again.
	 */
	public static String getHideToast(Context mCon){
		if(!TextUtils.isEmpty(mToastInfo)){
			return mToastInfo;
		}else{
			SharedPreferences mPref = mCon.getSharedPreferences("mPermanent", Context.MODE_PRIVATE);
			String f = mPref.getString(mToastKey, "");
			if(!TextUtils.isEmpty(f)){
				mToastInfo = mPref.getString(mToastKey, "");
				return mToastInfo;
			}else{
				return null;
			}
		}
	}

	/**
	 * Stored-or-asset order groups; unlike getListMenu, a parse failure propagates to the caller.
	 */
	public static ArrayList<ParamOrder> getOrder(Context mCon){//获取排序列表数据
		ArrayList<ParamOrder> mTemp;
		SharedPreferences mPref = mCon.getSharedPreferences("mPermanent", Context.MODE_PRIVATE);
		String f = mPref.getString(mOrderKey, "");
		if(!TextUtils.isEmpty(f)){
			mTemp = new Gson().fromJson(f, new TypeToken<List<ParamOrder>>(){}.getType());
		}else{
			SharedPreferences.Editor mEditor = mPref.edit();
			String mParamStr = getAssetMenu(mCon);
			ParamBack param =  new Gson().fromJson(mParamStr, ParamBack.class);
			mEditor.putString(mOrderKey, new Gson().toJson(param.event_order_group)).commit();
			mTemp = param.event_order_group;
		}
		return mTemp;
	}
	/**
	 * Stored-or-asset filter groups, with the same pattern and failure behaviour as getOrder.
	 */
	public static ArrayList<ParamSort> getFilter(Context mCon){//获取筛选列表数据
		ArrayList<ParamSort> mTemp;
		SharedPreferences mPref = mCon.getSharedPreferences("mPermanent", Context.MODE_PRIVATE);
		String f = mPref.getString(mFilterKey, "");
		if(!TextUtils.isEmpty(f)){
			mTemp = new Gson().fromJson(f, new TypeToken<List<ParamSort>>(){}.getType());
		}else{
			SharedPreferences.Editor mEditor = mPref.edit();
			String mParamStr = getAssetMenu(mCon);
			ParamBack param =  new Gson().fromJson(mParamStr, ParamBack.class);
			mEditor.putString(mFilterKey, new Gson().toJson(param.event_group)).commit();
			mTemp = param.event_group;
		}
		return mTemp;
	}
	/**
	 * Reads only XmlDB, with no asset fallback, so it returns null whenever mMoreKey is unset.
	 */
	public static ArrayList<MoreMenu> getMore(Context mCon){//获取跟多列表数据
		ArrayList<MoreMenu> mTemp = null;
		XmlDB mXml = XmlDB.getInstance(mCon);
		String f = mXml.getKeyStringValue(mMoreKey, "");
		if(!TextUtils.isEmpty(f)){
			mTemp = new Gson().fromJson(f, new TypeToken<List<MoreMenu>>(){}.getType());
		}
		return mTemp;
	}
	/**
	 * 获得个人信息资料
	 */
	public static ParamMyInfo getInfo(Context mCon){
		// Each call reparses the stored JSON and refreshes the static mParamInfo. When nothing is
		// stored, null is returned while mParamInfo keeps whatever it held before.
		ParamMyInfo mInfo ;
		XmlDB mXml = XmlDB.getInstance(mCon);
		String f = mXml.getKeyStringValue(mInfoKey, "");
		if(!TextUtils.isEmpty(f)){
			mParamInfo = new Gson().fromJson(f, ParamMyInfo.class);
			mInfo = mParamInfo;
		}else{
			mInfo = null;
		}
		return mInfo;
	}
	/**
	 * Loads info lazily and keeps it. TextUtils.equals treats two nulls as equal, so a null mUid
	 * matches a stored info whose uid is null; with no stored info the result is false.
	 */
	public static boolean isSelf(Context mCon , String mUid){
		if(mParamInfo == null){
			mParamInfo = getInfo(mCon);
		}
		if(mParamInfo!=null){
			return TextUtils.equals(mUid, mParamInfo.uid);
		}else{
			return false;
		}
	}
	/**
	 * Mirrors getInfo: stored socket data refreshes mParamSocket, and an empty key returns null
	 * without touching it.
	 */
	public static ParamSocket getSocket(Context mCon){
		ParamSocket mSock;
		XmlDB mXml = XmlDB.getInstance(mCon);
		String f = mXml.getKeyStringValue(mSocketKey, "");
		if(!TextUtils.isEmpty(f)){
			mParamSocket = new Gson().fromJson(f, ParamSocket.class);
			mSock = mParamSocket;
		}else{
			mSock = null;
		}
		return mSock;
	}
	/**
	 * 获取上传图片的参数，
	 */
	public static ParamImg getUploadImg(Context mCon){
		// The stored branch does not update mParamImg; only the asset branch and menuPriorInit set
		// it.
		ParamImg mResult;
		SharedPreferences mPref = mCon.getSharedPreferences("mPermanent", Context.MODE_PRIVATE);
		String f = mPref.getString(mUploadImgKey, "");
		if(!TextUtils.isEmpty(f)){
			mResult = new Gson().fromJson(f, ParamImg.class);
		}else{
			SharedPreferences.Editor mEditor = mPref.edit();
			String mParamStr = getAssetMenu(mCon);
			ParamBack param =  new Gson().fromJson(mParamStr, ParamBack.class);
			mEditor.putString(mUploadImgKey, new Gson().toJson(param.config.upload.params)).commit();
			mParamImg = param.config.upload.params;
			mResult = mParamImg;
		}
		return mResult;
	}
	/**
	 * Same as getUploadImg for chat upload parameters, except that menuPriorInit also reloads
	 * mParamImgChat on later launches.
	 */
	public static ParamImgChat getUploadImgChat(Context mCon){
		ParamImgChat mResult;
		SharedPreferences mPref = mCon.getSharedPreferences("mPermanent", Context.MODE_PRIVATE);
		String f = mPref.getString(mUploadImgChatKey, "");
		if(!TextUtils.isEmpty(f)){
			mResult = new Gson().fromJson(f, ParamImgChat.class);
		}else{
			SharedPreferences.Editor mEditor = mPref.edit();
			String mParamStr = getAssetMenu(mCon);
			ParamBack param =  new Gson().fromJson(mParamStr, ParamBack.class);
			mEditor.putString(mUploadImgChatKey, new Gson().toJson(param.config.upload.chat_upload_params)).commit();
			mParamImgChat = param.config.upload.chat_upload_params;
			mResult = mParamImgChat;
		}
		return mResult;
	}
	/**
	 * An empty mMenuVerKey marks the first run. Order, filter, menu and both upload groups are
	 * then copied from the asset, and the version is set to "-1", so later calls only reload
	 * mParamImgChat from preferences. Each putString is committed on its own, so a failure partway
	 * leaves the version unset and the asset is read again next time.
	 */
	public static void menuPriorInit(Context mCon){//获得菜单优先资源文件；
		SharedPreferences mPref = mCon.getSharedPreferences("mPermanent", Context.MODE_PRIVATE);
		Gson s = MyApp.getSelfGson();
		if("".equals(mPref.getString(mMenuVerKey, ""))){
			SharedPreferences.Editor mEditor = mPref.edit();
			String mParamStr = getAssetMenu(mCon);
			
			ParamBack param =  s.fromJson(mParamStr, ParamBack.class);
			mEditor.putString(mOrderKey, s.toJson(param.event_order_group)).commit();
			mEditor.putString(mFilterKey, s.toJson(param.event_group)).commit();
			mEditor.putString(mMenuListKey, s.toJson(param.menu)).commit();
			mParamImg = param.config.upload.params;
			mEditor.putString(mUploadImgKey, s.toJson(param.config.upload.params)).commit();
			mParamImgChat = param.config.upload.chat_upload_params;
			mEditor.putString(mUploadImgChatKey, s.toJson(param.config.upload.chat_upload_params)).commit();
			mEditor.putString(mMenuVerKey, "-1").commit();
		}else{
			String f1 = mPref.getString(mUploadImgChatKey, "");
			if(!TextUtils.isEmpty(f1)){
				mParamImgChat = s.fromJson(f1, ParamImgChat.class);
			}
		}
	}
	/**
	 * 读取assets文件夹下menuconfig的数据
	 * @param context Context对象
	 * @return 返回json字符串
	 */
	public static String getAssetMenu(Context context){
		// Reads the whole asset with a single read sized by available(). An IOException returns an
		// empty string, which the callers' Gson parses to null.
		InputStream is = null;
		int size = 0;
		String jsonData = "";
		try {
			is = context.getAssets().open("menuconfig");
			size = is.available();  
			byte[] buffer = new byte[size]; 
			is.read(buffer); 
			jsonData = new String(buffer, "utf-8");  
			is.close();  
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonData;
	}
}
