/*
 * Fetches the server's config and spreads the reply into in-memory ParamInit fields, XmlDB keys,
 * the "mPermanent" preferences and MyApp counters. Once all of that is stored, it broadcasts
 * "mMenuIndexBroadcast" and syncs chat records into the local database. getConfigParam sends the
 * request. Its listener stores the data, and the callback, DefaultJsonCallback by default, starts
 * the socket and sets "mLoginSign" to 1, which Splash reads on the next start. The class also
 * builds a pipe-separated client string, clears account data, and runs a city sync that re-arms a
 * three-minute handler message after every reply or error.
 */
package com.caltatec.login.factory;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.conts.StringPools;
import com.db.XmlDB;
import com.entity.ChatEntity;
import com.entity.CitySameEntity;
import com.entity.ParamBack;
import com.entity.Upload;
import com.google.gson.Gson;
import com.caltatec.MyApp;
import com.caltatec.chat.Chat;
import com.net.callback.JsonCallback;
import com.net.listener.OnRequestListener;
import com.net.request.Request;
import com.socket.MiMessageReceiver;
import com.socket.series.SocketHandler;
import com.task.NumberClear;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.util.Phone;

import java.util.ArrayList;

public class ParamUtil {
	public static final String TAG = "ParamUtil";
	/**
	 * Replaced on every getInstance call, so it only holds the most recently created instance.
	 */
	private static ParamUtil sInstance;
	/**
	 * Set to the application object, so requests and preference reads do not depend on whichever
	 * screen created the instance.
	 */
	private Context mAct;
	public static boolean isNewComm;
	public static boolean isNewCommSocket;
	public static boolean isNewMsg;
	public static boolean isNewNotify;
	public static boolean isNewNotifySocket;
	public static boolean isNewMsg1;
    public static String mParamJson = "";
    public static int gIsAttentionCitySendFollow;
    public static int gIsVideoAuth = Integer.MAX_VALUE;//无默认值

	public void clearOldAccountInfo(Context mCon) {
        // The socket is closed before NumberClear starts, so no socket traffic overlaps the
        // cleanup.
        SocketHandler.getInstance(mCon).closeSocket();
        new NumberClear(mCon).execute();
    }

    public static void logBeforeInit(Context mCon) {
        new ParamInit().execute(mCon);
	}

	public static String bornUa(Context con, int type) {
		// Joins eight fields with '|'. For example, type 2 yields "a|<release>|2|<app
		// version>|<channel>|<device id>|<width>|<height>", with the width and height in pixels as
		// Phone reports them.
		return new StringBuilder().append("a").append('|')
                .append(Build.VERSION.RELEASE).append('|').append(type)
                .append('|').append(Phone.getMeiLiYueVersion())
                .append('|').append(StringPools.getChannel(con)).append('|')
                .append(Phone.getPhone(con).getDeviceId()).append('|')
                .append(Phone.getPhone(con).getWidth()).append('|')
                .append(Phone.getPhone(con).getHeight()).toString();
	}

	public static ParamUtil getInstance() {
		// Each call creates a fresh instance; only static state carries over between instances.
		sInstance = new ParamUtil();
		return sInstance;
	}

    public ParamUtil() {
		mAct = MyApp.gApp;
	}

    public void getConfigParam() {
        // A null callback makes the request use DefaultJsonCallback.
        getConfigParam(null);
    }

    public void getConfigParam(JsonCallback<ParamBack> callback) {
        Request request = new Request();
		request.setUrl("http://api.service.example/menu/index");
        Trace.i("MyApp", "getConfigParam Request");
        request.setRequsetListener(new OnRequestListener<ParamBack>() {
            @Override
            public void onAfterBackground(final ParamBack mParams) {
                // Nothing is stored for a null reply or when ok is not 1, so earlier cached values
                // stay in place.
                if (mParams == null || mParams.ok != 1) {
                    return;
                }
                if (mParams.myinfo != null) {
                    ParamInit.mParamInfo = mParams.myinfo
                    ;
                    XmlDB.getInstance(mAct).saveKey("mInfo",
                            new Gson().toJson(mParams.myinfo));
                }
                SharedPreferences mPref = mAct.getSharedPreferences(
                        "mPermanent", Context.MODE_PRIVATE);
                // One editor is shared, and each block commits right after its put, so every
                // section present is written immediately. Sections absent from the reply keep
                // their old stored values.
                SharedPreferences.Editor e = mPref.edit();
                if (mParams.event_group != null) {
                    e.putString("mFilter", new Gson()
                            .toJson(mParams.event_group)).commit();
                }
                if (mParams.event_order_group != null) {
                    e.putString("mOrder",
                            new Gson().toJson(mParams.event_order_group))
                    .commit();
                }
                if (mParams.menu != null) {
                    e.putString("mMenu", new Gson().toJson(mParams.menu))
                    .commit();
                }
                if (mParams.tool_bar != null) {
                    e.putString("mMenuBottom",
                            new Gson().toJson(mParams.tool_bar)).commit();
                }
                if (mParams.config != null && mParams.config.socket != null) {
                    ParamInit.mParamSocket = mParams.config.socket;
                    XmlDB.getInstance(mAct).saveKey("mSocket",
                            new Gson().toJson(mParams.config.socket));
                }
                // Chat image upload parameters are kept in ParamInit and also persisted, so they
                // survive a restart.
                if (mParams.config != null
                        && mParams.config.upload != null
                        && mParams.config.upload.chat_upload_params != null) {
                    ParamInit.mParamImgChat = mParams.config.upload.chat_upload_params;
                    e.putString("mUploadImgChat",
                            new Gson().toJson(mParams.config.upload.chat_upload_params)).commit();
                }
                // 缓存图片上传参数
                if (mParams.config != null
                        && mParams.config.upload != null
                        && mParams.config.upload.params != null) {
                    ParamInit.mParamImg = mParams.config.upload.params
                    ;
                    e.putString("mUploadImg",
                            new Gson().toJson(mParams.config.upload.params)
                    ).commit();
                }

                // Only uid, time and key from the upload section are saved, as a separate Upload
                // record under "mUpload".
                if (mParams.config != null && mParams.config.upload != null) {
                    // 图片上传所需参数
                    Upload u = new Upload();
                    u.uid = mParams.config.upload.uid;
                    u.time = mParams.config.upload.time;
                    u.key = mParams.config.upload.key;
                    XmlDB.getInstance(mAct).saveKey("mUpload",
                            new Gson().toJson(u));
                }

                // These MyApp fields are overwritten on every successful reply, even when the
                // reply leaves them at Java defaults such as 0 or null.
                MyApp.is_msg_tips = mParams.is_msg_tips;
                MyApp.follow_count = mParams.follow_count;
                MyApp.msg_unread = mParams.msg_unread;
                MyApp.mChatShow = mParams.chat_default;
                // 发现红点通知
                MyApp.fans_new = mParams.fans_new;
                MyApp.friend_new = mParams.friend_new;
                MyApp.visit_new = mParams.visit_new;
                MyApp.show_new_ico = mParams.show_new_ico;
                MyApp.notification_unread = mParams.notification_unread;
                // 保存app 是否开启推送
                XmlDB.getInstance(mAct).saveKey("pushDetailHidden",
                        mParams.push_detail_hidden);
                XmlDB.getInstance(mAct).saveKey("pushVisit",
                        mParams.push_visit);
                // The broadcast goes out after every store above, so receivers read the new
                // values.
                mAct.sendBroadcast(new Intent("mMenuIndexBroadcast"));
                updateDbAndSyncTime(mParams.sync_msg_data,
                        mParams.last_sync_mtime);
            }
        });
        // A caller-supplied callback replaces DefaultJsonCallback entirely, so socket start-up and
        // the "mLoginSign" flag then depend on that caller.
        if (callback == null) {
            request.setCallback(new DefaultJsonCallback()
                    .setGson(MyApp.getSelfGson()).setBackType(
                            ParamBack.class));
        } else {
            request.setCallback(callback.setGson(MyApp.getSelfGson()).setBackType(ParamBack.class));
        }
        // open_type
        GuideHelper temp = GuideHelper.getInstance(mAct);
        // open_type is 0 when the eat guide has already been shown. Otherwise it is 1 for a fresh
        // install and 2 for an upgrade. For example, after a first install the stored version is
        // 0, so isNewInstall is true, and the eat flag reset to 1 gives 1.
        int t = 0;
        if (temp.isEatGuideShow()) {
            if (temp.isNewInstall()) {
                t = 1;
            } else {
                t = 2;
            }
        }
        request.addUrlParam("open_type", t);
        request.execute(mAct.getApplicationContext());
	}

	public static void updateDbAndSyncTime(ArrayList<ChatEntity> mEntity,
			String last_sync_mtime) {
		Trace.i(Chat.TAG,
				"updateDbAndSyncTime Save last_sync_mtime : "
						+ last_sync_mtime);
		// An empty or null sync time keeps the previously saved sync mark.
		if (!TextUtils.isEmpty(last_sync_mtime)) {
			XmlDB.getInstance(MyApp.gApp).saveKey(StringPools.mSyncMtimeKey, last_sync_mtime);
		}
		Trace.i(Chat.TAG, "mEntity: " + mEntity);
		// A null or empty list writes nothing. Otherwise each record is inserted or updated one at
		// a time through the shared DB manager.
		if (mEntity != null && mEntity.size() > 0) {
			Trace.i(Chat.TAG, "Sync chat data size: " + mEntity.size());
			for (int i = 0; i < mEntity.size(); i++) {
				StringPools.mDBManager.insertOrUpdateOneSyncChat(mEntity.get(i));
			}
		}
	}
	
	/**
	 * 城市同频
	 * 
	 * @param mLngLat
	 *            经纬度
	 */
	public void syncCity(String mLngLat) {
        // Posts the given coordinates and schedules the next sync itself, so one call starts a
        // repeating loop.
        Request request = new Request();
		request.addPostParam("long_lat", mLngLat);
		request.setUrl("http://api.service.example/sync/lbs/");
		request.setHttpType("post");
		request.setCallback(new JsonCallback<CitySameEntity>() {
					@Override
					public void callback(CitySameEntity mJson) {
                        // Only a reply with ok == 1 and same_city_new == 1 sets city_new and
                        // broadcasts "CityRefresh". In every case, message 3 is re-posted after 3
                        // × 60 × 1000 = 180000 ms.
                        if (mJson != null && mJson.ok == 1) {
							Trace.i("JsonCallback", "mJson: " + mJson);
                            if (mJson.same_city_new == 1) {
								MyApp.city_new = 1;
                                Intent i = new Intent("CityRefresh");
								MyApp.gApp.sendBroadcast(i);
							}
						}
						// 3分钟定时器
                        MyApp.mHandler
								.sendEmptyMessageDelayed(3, 3 * 60 * 1000);
					}

					@Override
					public void onHasAnyException(Throwable throwable) {
						super.onHasAnyException(throwable);
						// 网络异常也重新发送
                        MyApp.mHandler
								.sendEmptyMessageDelayed(3, 3 * 60 * 1000);
					}
				}.setBackType(CitySameEntity.class));
        request.execute(MyApp.gApp);
	}

	/**
	 * An inner class, so each instance holds its ParamUtil; it is the default callback for
	 * getConfigParam.
	 */
	public class DefaultJsonCallback extends JsonCallback<ParamBack> {

		@Override
		public void callback(ParamBack mParam) {
            Trace.i("JsonCallback", "DefaultJsonCallback ");
            MiMessageReceiver.uploadRegId(MyApp.gApp);
            // 再一次检测socket
            MyApp.gApp.launchSocketAfterLogin();
            SharedPreferences mPref = MyApp.gApp.getSharedPreferences(
                    "mPermanent", Context.MODE_PRIVATE);
            mPref.edit().putInt("mLoginSign", 1).commit();
            mPref.edit().putInt("isBeforeSocket", -1).commit();
		}

		@Override
		public void onHasAnyException(Throwable throwable) {
			super.onHasAnyException(throwable);
		}
	}

}
