package com.caltatec;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.map.MKEvent;
import com.caltatec.base.DialogActivity;
import com.caltatec.chat.Chat;
import com.caltatec.chat.entity.ChatListEntity;
import com.caltatec.consts.ObjectPools;
import com.caltatec.login.Login;
import com.caltatec.login.factory.ParamUtil;
import com.caltatec.main.Home;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.entity.BaseEntity;
import com.entity.BuilderTypeAdapter;
import com.entity.ParamSocket;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.net.listener.GolabListener;
import com.net.request.HttpRequestFactroy;
import com.net.request.IGlobalCallbackHandle;
import com.selnerel.view.ImageCache;
import com.socket.HttpCallbackHandler;
import com.socket.ListenerService;
import com.socket.NetworkReceiver;
import com.socket.factory.ISocketRegister;
import com.socket.series.SocketHandler;
import com.socket.series.SocketHandlerChat;
import com.socket.series.SocketRegister;
import com.socket.series.SocketWorker;
import com.solnevel.framework.gson.GsonString;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.callback.ICallback;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.util.RequestQueueFactory;
import com.task.ParamInit;
import com.util.ActPools;
import com.util.UtilAudio;
import com.xiaomi.mipush.sdk.MiPushClient;

import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Application of the native client. It extends the hybrid client's JJDDApplication, so the
 * casts of both generations hold. onCreate does the start-up work no screen does: the global
 * request hooks, the start-up task (ParamInit), the socket message handler and the shared
 * handler; the fields below hold the state the screens share (badge counters, chat and lock
 * state).
 */
public class MyApp extends JJDDApplication {
	public static final String TAG = "MyApp";

	public static MyApp gApp;

	/** Shared handler: 1 recording reached its length limit, 2 recording failed, 3 city sync. */
	public static Handler mHandler;

	/** Dialog shown over the current screen; screens dismiss it when they stop. */
	public static Dialog mDialog;

	/** Kick-out state, set by the socket handler, and the text to show. */
	public static boolean isKickOut;
	public static String mKickOutDes;
	/** Set before Home is brought up only to log out (see showHome). */
	public static boolean isLogout;
	/** A camera/picker was opened (isPicing) and paused the screen (isPiced): skip the lock once. */
	public static boolean isPicing;
	public static boolean isPiced;

	/** toString() of the last paused and resumed screens and when (seconds), for the lock screen. */
	public static String mOnPauseStr = "";
	public static String mOnResumeStr = "";
	public static long mPauseTime;
	public static long mResumeTime;

	/** Badge counters from menu/index and the socket. */
	public static int msg_unread;
	public static int fans_new;
	public static int friend_new;
	public static int visit_new;
	public static int notification_unread;
	public static int publish_new;
	public static int join_new;
	public static int city_new;
	public static int follow_count;
	public static int is_msg_tips;
	public static int show_new_ico;
	/** Default chat text from menu/index. */
	public static String mChatShow;

	/** The conversation being opened. */
	public static ChatListEntity mListEntity;

	public static android.text.ClipboardManager mClipboard;

	/** Baidu navigation key, from the manifest meta-data BAIDU_KEY_META. */
	public static String mPubKey;

	private static final String BAIDU_KEY_META = "com.baidu.lbsapi.API_KEY";
	private static final String MI_APP_ID = "YOUR_MI_APP_ID";
	private static final String MI_APP_KEY = "YOUR_MI_APP_KEY";
	/** Host whose cookies carry the login session (the login pages are served there). */
	public static final String SESSION_HOST = "mapi.app.example";

	/** Shown when the kick-out message carries no text. */
	private static final String KICK_OUT_TIP = "您的帐号已在其他设备登录，请重新登录";

	public static final int MSG_RECORD_MAX = 1;
	public static final int MSG_RECORD_ERROR = 2;
	public static final int MSG_SYNC_CITY = 3;

	private static Gson sSelfGson;

	public NotificationManager mNotifMan;
	public BMapManager mBMapManager;

	public boolean isAppOnForeground;
	/** The screen receiving socket pushes (Home or Chat). */
	public ISocketRegister mISocketRegister;

	public boolean isInChatPage;
	public String mChatUid;
	public Chat mChatting;

	private ImageCache mImageCache;
	private final List<WeakReference<OnLowMemoryListener>> mLowMemoryListeners = new ArrayList<WeakReference<OnLowMemoryListener>>();

	private SocketHandlerChat mSocketMsgHandler;
	private BroadcastReceiver mNetworkReceiver;

	/** Something that drops its caches when memory runs low. */
	public interface OnLowMemoryListener {
		void onLowMemoryReceived();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		gApp = this;
		Trace.initTrace(this);
		PtrLocalDisplay.init(this);
		// The inherited crash handler stores its logs through this store.
		if (ObjectPools.mDBManager == null) {
			ObjectPools.mDBManager = new com.caltatec.db.DBManager(this);
		}
		mNotifMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mClipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		mHandler = new AppHandler(this);
		mPubKey = readMetaData(BAIDU_KEY_META);

		RequestHooks hooks = new RequestHooks();
		BaseRequest.gRequestBuilderInit = hooks;
		HttpRequestFactroy.setGolabListener(hooks);

		// Seeds the menus and settings from the asset menuconfig, opens the chat database.
		ParamUtil.logBeforeInit(this);
		UtilAudio.instance().putSound();
		regSocketMsgReceiver();
		// Xiaomi push: the registration id reaches MiMessageReceiver, which reports it.
		MiPushClient.registerPush(this, MI_APP_ID, MI_APP_KEY);
	}

	private String readMetaData(String key) {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get(key) != null) {
				return String.valueOf(info.metaData.get(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The Gson for server replies and socket messages: Editable fields read and write as plain
	 * strings (emoji tags kept), GsonString fields keep their raw JSON text.
	 */
	public static synchronized Gson getSelfGson() {
		if (sSelfGson == null) {
			sSelfGson = new GsonBuilder()
					.registerTypeHierarchyAdapter(Editable.class, new BuilderTypeAdapter(gApp))
					.registerTypeAdapter(GsonString.class, new RawJsonAdapter())
					.create();
		}
		return sSelfGson;
	}

	/** GsonString as raw JSON text: {"a":1} reads as the text {"a":1} and writes back as that object. */
	static class RawJsonAdapter implements JsonDeserializer<GsonString>, JsonSerializer<GsonString> {
		@Override
		public GsonString deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			GsonString s = new GsonString();
			if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
				s.setString(json.getAsString());
			} else {
				s.setString(json.toString());
			}
			return s;
		}

		@Override
		public JsonElement serialize(GsonString src, Type typeOfSrc, JsonSerializationContext context) {
			String text = src.getValue();
			if (text == null) {
				return JsonNull.INSTANCE;
			}
			try {
				return JsonParser.parseString(text);
			} catch (JsonParseException e) {
				return new JsonPrimitive(text);
			}
		}
	}

	// ------------------------------------------------------------------ images and memory

	public ImageCache getImageCache() {
		if (mImageCache == null) {
			mImageCache = new ImageCache(this);
		}
		return mImageCache;
	}

	public void registerOnLowMemoryListener(OnLowMemoryListener listener) {
		if (listener != null) {
			synchronized (mLowMemoryListeners) {
				mLowMemoryListeners.add(new WeakReference<OnLowMemoryListener>(listener));
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		synchronized (mLowMemoryListeners) {
			for (int i = 0; i < mLowMemoryListeners.size(); i++) {
				OnLowMemoryListener listener = mLowMemoryListeners.get(i).get();
				if (listener == null) {
					mLowMemoryListeners.remove(i);
					i--;
				} else {
					listener.onLowMemoryReceived();
				}
			}
		}
	}

	// ------------------------------------------------------------------ Baidu map

	/** Creates and initialises the map manager if there is none. */
	public void initEngineManager(Context context) {
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}
		if (!mBMapManager.init(new MyGeneralListener())) {
			Trace.showShortToast("地图初始化失败");
		}
	}

	/** Reports map network and key errors. */
	public static class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
			if (iError == MKEvent.ERROR_NETWORK_CONNECT) {
				Trace.showShortToast(R.string.mNetError);
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			if (iError == MKEvent.ERROR_PERMISSION_DENIED) {
				Trace.showShortToast("地图授权失败");
			}
		}
	}

	// ------------------------------------------------------------------ screens

	/**
	 * Leaves the current account's screens: an open Home is brought to the front with isLogout
	 * set, and Home's onNewIntent then opens Login; without Home, Login opens directly.
	 */
	public void showHome(Context context) {
		Intent intent = new Intent();
		if (hasLiveScreen(Home.class)) {
			isLogout = true;
			intent.setClass(context, Home.class);
		} else {
			intent.setClass(context, Login.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startScreen(context, intent);
	}

	public void showLogin(Context context) {
		Intent intent = new Intent(context, Login.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startScreen(context, intent);
	}

	private void startScreen(Context context, Intent intent) {
		if (context instanceof Activity) {
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	private static boolean hasLiveScreen(Class<?> cls) {
		for (WeakReference<Activity> ref : new ArrayList<WeakReference<Activity>>(ActPools.getContextObjects().values())) {
			Activity a = ref.get();
			if (a != null && cls.isInstance(a) && !a.isFinishing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells the user the account was signed out elsewhere (or locked); the dialog's button leaves
	 * to Home, which logs out. Shown once on top even when several screens ask.
	 */
	public static void showKickOutDialog2Home(String des, Activity act) {
		if (act == null || act.isFinishing()) {
			return;
		}
		Intent intent = new Intent(act, DialogActivity.class);
		intent.putExtra(DialogActivity.CONTENT, TextUtils.isEmpty(des) ? KICK_OUT_TIP : des);
		intent.putExtra(DialogActivity.TYPE, DialogActivity.SHOW_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		act.startActivity(intent);
	}

	// ------------------------------------------------------------------ chat and socket

	/** Plays a short sound for a new message (the sounds are loaded in onCreate). */
	public void alertNewMsg(int rawRes) {
		UtilAudio.instance().playSound(rawRes);
	}

	public void registMsg(ISocketRegister register) {
		mISocketRegister = register;
	}

	public void unregistMsg(ISocketRegister register) {
		if (mISocketRegister == register) {
			mISocketRegister = null;
		}
	}

	/** A conversation is open: its pushes go to the page and the socket stays connected. */
	public void inChat(String chatUid, Chat chat) {
		isInChatPage = true;
		mChatUid = chatUid;
		mChatting = chat;
		if (hasSocketConfig()) {
			SocketHandler.getInstance(this).InChat();
		}
	}

	public void outChat() {
		isInChatPage = false;
		mChatUid = null;
		mChatting = null;
		SocketHandler.getInstance(this).OutChat();
	}

	/**
	 * Registers the handler of every socket message (chat, visits, notices, kick-out) and the
	 * screen-unlock watcher that reconnects the socket (network changes reach the manifest's
	 * NetworkReceiver already; hearing them twice would send a waiting message twice). Called
	 * again by SocketMsgFilter when nothing is registered, so it registers each at most once.
	 */
	public synchronized void regSocketMsgReceiver() {
		if (mSocketMsgHandler == null) {
			mSocketMsgHandler = new SocketHandlerChat(this);
		}
		SocketRegister.unRegister(mSocketMsgHandler);
		SocketRegister.register(mSocketMsgHandler, "ALL", "ALL", "");
		if (mNetworkReceiver == null) {
			mNetworkReceiver = new NetworkReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_USER_PRESENT);
			registerReceiver(mNetworkReceiver, filter);
		}
	}

	/** Undoes regSocketMsgReceiver (logout). */
	public synchronized void unRegListener() {
		if (mSocketMsgHandler != null) {
			SocketRegister.unRegister(mSocketMsgHandler);
		}
		if (mNetworkReceiver != null) {
			try {
				unregisterReceiver(mNetworkReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			mNetworkReceiver = null;
		}
	}

	/** After the install report: connects the socket as a guest. */
	public void launchSocketBeforeLogin() {
		launchSocket(false);
	}

	/** After login or a menu refresh: connects, or reconnects with the user's login string. */
	public void launchSocketAfterLogin() {
		launchSocket(true);
	}

	private void launchSocket(final boolean afterLogin) {
		// The socket's handlers belong to the main thread; the web bridge calls from its own.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					launchSocket(afterLogin);
				}
			});
			return;
		}
		regSocketMsgReceiver();
		SocketHandler handler = SocketHandler.getInstance(this);
		if (!hasSocketConfig()) {
			// Fetches the socket settings; the network and heartbeat receivers connect later.
			handler.getWorker().config(this);
		} else if (!SocketWorker.isSocketRunning) {
			handler.startSocket();
		} else if (afterLogin) {
			// A guest connection logs in again with the user's login string.
			handler.getWorker().config(this);
			handler.reConnectSocket();
		}
		// Heartbeat service: restarts the socket when it drops.
		try {
			startService(new Intent(this, ListenerService.class));
		} catch (IllegalStateException e) {
			Trace.i(TAG, "heartbeat service not started: " + e);
		}
	}

	private boolean hasSocketConfig() {
		ParamSocket socket = ParamInit.mParamSocket != null ? ParamInit.mParamSocket : ParamInit.getSocket(this);
		return socket != null && !TextUtils.isEmpty(socket.host) && socket.port > 0;
	}

	// ------------------------------------------------------------------ shared handler

	static class AppHandler extends Handler {
		private final WeakReference<MyApp> mApp;

		AppHandler(MyApp app) {
			super(Looper.getMainLooper());
			mApp = new WeakReference<MyApp>(app);
		}

		@Override
		public void handleMessage(Message msg) {
			MyApp app = mApp.get();
			if (app == null) {
				return;
			}
			switch (msg.what) {
			case MSG_RECORD_MAX:
				Trace.showShortToast("已达到最长录音时间");
				break;
			case MSG_RECORD_ERROR:
				Trace.showShortToast("录音失败，请检查录音权限");
				break;
			case MSG_SYNC_CITY:
				removeMessages(MSG_SYNC_CITY);
				app.syncCity();
				break;
			default:
				break;
			}
		}
	}

	/** Sends the current location to /sync/lbs/, which schedules the next run in 3 minutes. */
	private void syncCity() {
		if (getSharedPreferences("mPermanent", MODE_PRIVATE).getInt("mLoginSign", 0) != 1) {
			return;
		}
		LbsManager.getInstance().getLocation(this, new LbsListener() {
			@Override
			public void onComplete(LBSLocation locationInfo, LbsListener.LbsResult result) {
				LBSLocation.Location loc = locationInfo == null ? null : locationInfo.getLocation();
				if (result == LbsListener.LbsResult.Success && loc != null) {
					ParamUtil.getInstance().syncCity(loc.longitude + "," + loc.latitude);
				} else {
					mHandler.sendEmptyMessageDelayed(MSG_SYNC_CITY, 3 * 60 * 1000);
				}
			}
		});
	}

	// ------------------------------------------------------------------ request hooks

	/** Cookie header for a host: its own cookies, plus the login session's. */
	static String cookieFor(String host) {
		CookieSyncManager.createInstance(gApp);
		CookieManager manager = CookieManager.getInstance();
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		addCookies(pairs, manager.getCookie(host));
		if (!SESSION_HOST.equalsIgnoreCase(host)) {
			addCookies(pairs, manager.getCookie(SESSION_HOST));
		}
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : pairs.entrySet()) {
			if (b.length() > 0) {
				b.append("; ");
			}
			b.append(e.getKey());
			if (e.getValue() != null) {
				b.append('=').append(e.getValue());
			}
		}
		return b.toString();
	}

	private static void addCookies(Map<String, String> pairs, String cookies) {
		if (TextUtils.isEmpty(cookies)) {
			return;
		}
		for (String part : cookies.split(";")) {
			String p = part.trim();
			if (p.length() == 0) {
				continue;
			}
			int eq = p.indexOf('=');
			String name = eq < 0 ? p : p.substring(0, eq);
			if (!pairs.containsKey(name)) {
				pairs.put(name, eq < 0 ? null : p.substring(eq + 1));
			}
		}
	}

	/** Runs a server event (BaseEntity.callback) a reply carries, on the screen that asked. */
	static void runReplyCallback(Object reply, Context context) {
		if (reply instanceof BaseEntity && context instanceof Activity) {
			GsonString callback = ((BaseEntity) reply).callback;
			if (callback != null && !TextUtils.isEmpty(callback.getValue())) {
				HttpCallbackHandler.handler(context, callback.getValue());
			}
		}
	}

	/**
	 * The hooks of both request stacks: session cookie and client header on every connection,
	 * the server events replies carry, cookies of Volley replies, the shared Volley queue.
	 */
	class RequestHooks implements GolabListener, IGlobalCallbackHandle, BaseRequest.IReqeustInit {

		@Override
		public void setGlobalHeader(HttpURLConnection conn) {
			conn.setRequestProperty("User-Agent", ParamUtil.bornUa(MyApp.this, 0));
		}

		@Override
		public void setGlobalCookie(HttpURLConnection conn) {
			String cookie = cookieFor(conn.getURL().getHost());
			if (!TextUtils.isEmpty(cookie)) {
				conn.setRequestProperty("Cookie", cookie);
			}
		}

		@Override
		public IGlobalCallbackHandle getGlobalCallbackHandle() {
			return this;
		}

		@Override
		public int handleBeforeCallback(Object netModel, Context context) {
			runReplyCallback(netModel, context);
			return DEFAULE_GLOBAL_CODE;
		}

		@Override
		public void handlerRequestBuilderBeforeExecute(BaseRequest<?> request) {
			try {
				request.addUrlParam("_ua", java.net.URLEncoder.encode(ParamUtil.bornUa(MyApp.this, 0), "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				request.addUrlParam("_ua", ParamUtil.bornUa(MyApp.this, 0));
			}
			try {
				String cookie = cookieFor(new java.net.URL(request.getUrl()).getHost());
				if (!TextUtils.isEmpty(cookie)) {
					request.addHeaderParams("Cookie", cookie);
				}
			} catch (java.net.MalformedURLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void handlerHeader(Map<String, List<String>> headers, String url) {
			if (headers == null || url == null) {
				return;
			}
			String host;
			try {
				host = new java.net.URL(url).getHost();
			} catch (java.net.MalformedURLException e) {
				return;
			}
			CookieSyncManager.createInstance(MyApp.this);
			CookieManager manager = CookieManager.getInstance();
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (e.getKey() != null && "set-cookie".equalsIgnoreCase(e.getKey()) && e.getValue() != null) {
					for (String c : e.getValue()) {
						manager.setCookie(host, c);
					}
				}
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public int handlerGlobalCallback(Object entity, Context context) {
			runReplyCallback(entity, context);
			return ICallback.CONTINUE;
		}

		@Override
		public int autoHandlerException(VolleyError error) {
			Trace.showShortToast(R.string.mNetError);
			return ICallback.BREAK;
		}

		@Override
		public RequestQueue getRequestQueue() {
			return RequestQueueFactory.getRequestQueueInstance(MyApp.this);
		}
	}
}
