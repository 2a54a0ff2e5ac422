/*
 * Runs the app's main web-view screen. On create it resolves the host address from the launching
 * intent and moves the saved cookie into XmlDB, then builds the location, view, payment, video,
 * push and sound managers and loads the body page. Key presses and page events are passed to
 * JavaScript in the body web view, or to the dialog and sound managers. Lifecycle callbacks switch
 * cookie syncing and isRunning on and off, and post an online notification on stop unless killSelf
 * set confirmFinish. The cache-clearing methods use marker directories' modification times to
 * decide when background tasks wipe the image or voice folders and their database records.
 */
package com.caltatec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.caltatec.consts.IntPools;
import com.caltatec.consts.ObjectPools;
import com.caltatec.consts.StringPools;
import com.caltatec.consts.UrlPools;
import com.caltatec.db.DBManager;
import com.caltatec.db.XmlDB;
import com.caltatec.grade.GradeView;
import com.caltatec.lbs.JJDDLocationManager;
import com.caltatec.lbs.LocationJsManager;
import com.caltatec.manager.DialogManager;
import com.caltatec.manager.SoundManager;
import com.caltatec.manager.ViewManager;
import com.caltatec.msg.view.MsgChatView;
import com.caltatec.nearby.FilterChoose;
import com.caltatec.nearby.LbsHandler;
import com.caltatec.nearby.NearbyManager;
import com.caltatec.pay.PayManager;
import com.caltatec.photo.PersonPhotoManagerActivity;
import com.caltatec.photo.PhotoContentProvide;
import com.caltatec.pushsocket.PushService;
import com.caltatec.pushsocket.SocketPushManager;
import com.caltatec.util.HttpUtil;
import com.caltatec.util.LaunchApp;
import com.caltatec.util.NetworkHelper;
import com.caltatec.util.file.FolderHandler;
import com.caltatec.video.VideoManager;
import com.phonegap.DroidGap;

import java.io.File;
import java.util.HashMap;

public class JJDDClient extends DroidGap implements DialogInterface.OnCancelListener{
	
	public int sex;
	public int vip;
	public int vip_page;
	public int isShowSexIcon;
	public int isShowVideoauth;
	//是否检测过header和footer
	public boolean hasCheckedHeaderFooter = false;
	//是否自动同步Cookie
	public boolean autoSyncCookie = true;
	//js/css及图片数据包的地址
	public String zipUrls[] = null;
	//关于cookie
	public String mCookie;
	
	public HashMap<String,String> memory=new HashMap<String,String>();

	//app application
	public JJDDApplication mApp;

	/**
	 * Page fragment taken from the launching or newest intent's "fragment" extra; it is passed to
	 * the first body load in onCreate and to goNotificationUrl in onNewIntent, and becomes null
	 * when that extra is absent.
	 */
	public String fragment = "";

	/**
	 * Copied from the "clientRunning" extra, which defaults to false; in onNewIntent a true value
	 * makes the view open the fragment's notification page.
	 */
	public boolean notifiyRunning;

	/**
	 * Set by killSelf and cleared in onStart, both under this object's lock; while it is true,
	 * onStop posts no online notification.
	 */
	public boolean confirmFinish = false;

	public String uid="12345";

	public boolean isNearby = false;

	public JJDDLocationManager mLocation;

	/**
	 * True between onResume and onPause.
	 */
	public boolean isRunning;
	public PhotoContentProvide photoContentProvide;

	public LbsHandler lbsHandler;


	public FilterChoose mFilter;
	public NearbyManager mNearbyManager;
	public PersonPhotoManagerActivity mPersonPhotoMangr;
	public ViewManager mViewManager;
	public PayManager mPayManager;
	public LaunchApp mLaunchApp;


	/**
	 * onStart cancels and showNotification posts under the same id R.string.NOTIFY, so at most one
	 * such notification is shown at a time.
	 */
	public NotificationManager mNotifyManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//初始化地址等变量
		initHostUrl();
		init();
		// When storage is unavailable only the error dialog is shown, and everything below is
		// skipped (database, managers, first page load), so those fields stay null.
		if (!FolderHandler.getInstance().getSdcarStatus()) {
			//弹窗
			DialogManager.getInstance(this).showErrorSdCardDialog();
		}else{
		   	//初始化数据库
		   	ObjectPools.mDBManager = new DBManager(this);

		//初始化Application对象
		mApp = (JJDDApplication)this.getApplication();
		mApp.setJJDDClient(this);
		
		mApp.sendReport();
		
		//生成目录
		FolderHandler.getInstance().initCachePath();
		
		initData();
		
		mLocation = new JJDDLocationManager(this);
		
		// LbsHandler runs on the looper of its own started HandlerThread, so its messages are
		// handled off the main thread; onDestroy quits that looper to end the thread.
		HandlerThread lbsTreader = new HandlerThread("lbs");
		lbsTreader.start();
		lbsHandler = new LbsHandler(this, lbsTreader.getLooper());
		lbsHandler.sendEmptyMessage(1);
		
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		mViewManager = new ViewManager(this);
		mViewManager.init();
		mLaunchApp = new LaunchApp(this);
		//创建支付类
		mPayManager = new PayManager(this);
		mPayManager.init();
		//创建视频类
		mVideoManager = new VideoManager(this);
		mVideoManager.init();
		
		mNearbyManager = new NearbyManager(this);
		mNearbyManager.init();
		
		mGradeView = new GradeView(this);
		
		mFilter = new FilterChoose(this);
		mSocketPushManager = new SocketPushManager(this);
		mSocketPushManager.init();
		new LocationJsManager(this).init();
		mViewManager.loadBodyUrl(3000,true,true,fragment);
		
		mSoundManager = new SoundManager(this);
		mSoundManager.init();
		
		
		mSoundManager.addSound(1,"heixiu.ogg");
		mSoundManager.addSound(2,"grade.mp3");
		
		photoContentProvide=new PhotoContentProvide(this);
		
	}
	}
	/**
	 * Fills HOST_URL from the intent extra, falling back to the R.string.HOST_URL resource, and
	 * derives zipUrls from it; it also reads fragment and clientRunning so that onCreate's first
	 * page load sees them.
	 */
	public void initHostUrl(){
		 Intent mIntent = getIntent();
		 //获取传过来的地址
		    HOST_URL = mIntent.getStringExtra(StringPools.HOST_URL_KEY);
		    if(HOST_URL == null){
		    	//地址为  R.string.HOST_URL
		    	HOST_URL = this.getString(R.string.HOST_URL);
		    }
		    // A toast shows the address whenever it differs from the default UrlPools.mHostUrl.
		    if(!HOST_URL.equals(UrlPools.mHostUrl)){
			  //不是默认地址
		    	Common.show(this, "your current url is"+" "+ HOST_URL);
		    }
		    //js及css、图片数据包的存放地址   zipUrls
		    zipUrls = new String[]{HOST_URL.replace("mapi", "mpic") + UrlPools.JS_CSS_URL_SNIP,
		    		HOST_URL.replace("mapi", "mpic") + UrlPools.IMG_URL_SNIP};
		    //获取  Intent 传入的参数
		   fragment = mIntent.getStringExtra("fragment");
			notifiyRunning = mIntent.getBooleanExtra("clientRunning", false);
	}
	
	/**
	 * Loads the shared alpha animation, turns on cookie acceptance, creates the CookieSyncManager
	 * that onResume, onPause and onPageFinished rely on, and fills mCookie.
	 */
	public void initData() {
		
		IntPools.Anim_Alpha = AnimationUtils.loadAnimation(this,R.anim.alpha_action);

		// 关于cookie：首次运行时把WebView里的cookie保存到XmlDB，之后以XmlDB为准
		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.setAcceptCookie(true);

		CookieSyncManager.createInstance(this);

		CookieSyncManager.getInstance().sync();
		


		// The upgrade flag is set to 1 even when no WebView cookie existed to copy, so this
		// migration runs at most once per install.
		if (XmlDB.getInstance(this).getKeyIntValue(Common.mUpgradeKey, 0) == 0) {
			if (cookieManager.hasCookies()) {
				//得到cookie
				String mStr = cookieManager.getCookie("mapi.app.example");
				if (mStr != null) {
					XmlDB.getInstance(this).saveKeyStringValue(Common.COOKIE_KEY,mStr);
				}
			}
			XmlDB.getInstance(this).saveKeyIntValue(Common.mUpgradeKey,1);

		}
		// mCookie is "" when no cookie was ever saved.
		mCookie = XmlDB.getInstance(this).getKeyStringValue(Common.COOKIE_KEY,"");

	}

	
	/**
	 * Every branch returns false. With the chat view open, back closes the chat page when offline;
	 * otherwise it hides the emoticon panel if it is visible, or else calls the page's chat-close
	 * callback.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 处理返回键、菜单键和搜索键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mMsgView != null){
				if(!NetworkHelper.getInstance(this).isConnected()){
					mViewManager.mViewJsInterface.closeChatPage();
				}else{
					if(mMsgView.mEmoticonView != null && mMsgView.mEmoticonView.getVisibility() == View.VISIBLE){
						mMsgView.mEmoticonView.setVisibility(View.GONE);
					}
					else{
						mViewManager.mViewJsInterface.callJs("bodyView", "$gIM2.chatPageCloseCallback", "");//聊天返回js方法
					}
		        }
			}
			else{
				if(mPersonPhotoMangr!=null){
					// Each back press steps the photo manager's view level down by one and
					// returns: 2 goes to 1 and sends message 7, 1 goes to 0 and sends message 8.
					// At level 0 the press falls through to the web page or to backKeyTriggered.
					if(mPersonPhotoMangr.showOrHideView==2){
						mPersonPhotoMangr.showOrHideView=1;
						mPersonPhotoMangr.pHandler.sendEmptyMessage(7);
						return false;
					}
					if(mPersonPhotoMangr.showOrHideView==1){
						mPersonPhotoMangr.showOrHideView=0;
						mPersonPhotoMangr.pHandler.sendEmptyMessage(8);
						return false;
					}
				}

		     // When the inherited key binding is active, the page's own back handler runs through
		     // JavaScript; otherwise the native backKeyTriggered path handles the press.
		     if (mKey.isBound()) {

		     mBodyWebView.loadUrl("javascript:document.keyEvent.backTrigger()");
		     } else {

		     backKeyTriggered();
		     }

		}

			} else if (keyCode == KeyEvent.KEYCODE_MENU) {
		     // Menu and search keys are forwarded to JavaScript handlers on the body web view.
		     mBodyWebView.loadUrl("javascript:keyEvent.menuTrigger()");

		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
		     mBodyWebView.loadUrl("javascript:keyEvent.searchTrigger()");

		}
		return false;

	}
	
	/**
	 * Stops any playing sound before the web view navigates away.
	 */
	@Override
	public void shouldOverrideUrlLoadingTriggered() {
		//窗口跳转前
		mSoundManager.soundJsInterface.stop();
	}
	
	@Override
	public void backKeyTriggered() {
		// Sound is stopped only when DialogManager.back reports that it did not handle the press.
		if(!DialogManager.getInstance(this).back(mBodyWebView,this)){
			mSoundManager.soundJsInterface.stop();
		}
	}


	@Override
	public void loadHeaderFooterUrl() {

		mViewManager.loadHeaderFooterURL();
	}
	
	@Override
	public void onStartShowingPleaseWait(String url, boolean longtime) {
		DialogManager.getInstance(this).showLoadingDialog(this);
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		// Writes cookies to storage after each finished page while autoSyncCookie is on.
		if (autoSyncCookie) {
			CookieSyncManager.getInstance().sync();
		}
		
		// Only the first finished page checks the inherited pageErrorNumber, and it shows a
		// network error toast if any page error was counted.
		if(!hasCheckedHeaderFooter){
		    hasCheckedHeaderFooter = true;
		    if(pageErrorNumber > 0){
		    	DialogManager.getInstance(this).showShortToast(R.string.neterror);
		    }
		}

	}

	public void doStartService(Intent toService) {
		startService(toService);
	}
	
	public void doStopService(){
		this.stopService(new Intent(this, PushService.class));
	}

	public void doBindService(ServiceConnection connection) {
		Common.logD("JJDDPush", "doBindService() is called");
		// BIND_AUTO_CREATE creates PushService if it is not already running.
		bindService(new Intent(this, PushService.class), connection,Context.BIND_AUTO_CREATE);
	}

	public void doUnbindService(boolean state, ServiceConnection connection) {
		// Callers pass whether the connection is bound, because unbindService throws
		// IllegalArgumentException for a connection that was never bound.
		if (state) {
			unbindService(connection);
			
		}
	}

	protected void onStart() {
		super.onStart();

		// Uses the same lock as killSelf, so a returning activity clears confirmFinish and removes
		// the online notification that onStop posted.
		synchronized (this) {
			this.confirmFinish = false;
			if (mNotifyManager != null) {
				mNotifyManager.cancel(R.string.NOTIFY);
			}
		}
	}

	protected void onRestart() {
		super.onRestart();
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null) {
			// showNotification's intent carries clientRunning false, so reopening from that
			// notification leads to no navigation here.
			fragment = intent.getStringExtra("fragment");
			notifiyRunning = intent.getBooleanExtra("clientRunning", false);
			if (notifiyRunning) {
				mViewManager.mViewJsInterface.goNotificationUrl(fragment);
			}
		}
	}

	protected void onResume() {
		// Hides the emoticon panel and stops any recording before the screen resumes.
		if(mMsgView != null){
			 mMsgView.mEmoticonView.setVisibility(View.GONE);
			 mMsgView.stopRecord();
		 }
		super.onResume();
		 
		isRunning = true;
		// CookieSyncManager.getInstance throws IllegalStateException when createInstance never
		// ran, which is the case after onCreate took the missing-storage branch; the catch lets
		// resume and pause go on.
		try {
			 CookieSyncManager.getInstance().startSync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	protected void onPause() {

		super.onPause();

		isRunning = false;
		try {
			// 关闭cookie同步线程
			CookieSyncManager.getInstance().stopSync();
		}catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	protected void onStop() {
		super.onStop();
		
		// The online notification is posted only when the user did not leave through killSelf and
		// Common.isOauthFinish is true.
		if (!confirmFinish && Common.isOauthFinish) {
			
			showNotification("简简单单","在线");
		}
	}

	public void onDestroy() {

		super.onDestroy();
		
		if(mSoundManager != null){
			mSoundManager.release();
		}

		if(lbsHandler != null){
			// Ends the "lbs" HandlerThread started in onCreate.
			lbsHandler.getLooper().quit();
		}

		DialogManager.getInstance(JJDDClient.this).close();

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a single exit item with id 2, which onOptionsItemSelected maps to the exit dialog.
		menu.add(Menu.NONE, 2, 1,getString(R.string.EXIT_TITLE)).setIcon(R.drawable.menu_quit);
		return true;
	}

	public boolean onOptionsItemSelected(final MenuItem item) {
		Common.logD("JJDDLog", "onOptionsItemSelected");
		switch (item.getItemId()) {
			case 2:
				DialogManager.getInstance(this).showExitDialog(this);
			break;
			
			case 3:
				createEditorDiag();
			break;
		}
		return true;
	}
	
	private void createEditorDiag() {
	
		final EditText input = new EditText(this);
		AlertDialog diag = new AlertDialog.Builder(this).setIcon(
			   R.drawable.icon).setTitle("测试").setView(input)
		           .setPositiveButton("访问", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			                String value = input.getText().toString().trim();
			                // Loads HOST_URL plus "/" plus the trimmed text, so an input of " a/b
			                // " loads HOST_URL + "/a/b".
			                loadUrl(HOST_URL+"/"+value);
			           }
		       })
		       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                dialog.dismiss();
		           }
		       })
		       .create();
		diag.show();

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {	
		// The loading dialog is shown for every request code, before any result is handled.
		DialogManager.getInstance(this).showLoadingDialog(this); 
		
		// Request code 0 is a video recording written to video.mp4 in the cache path. On RESULT_OK
		// a non-empty file is uploaded and a missing or empty one reports "2"; any other result
		// deletes the file and reports the intent's respCode, or "0" when there is no intent or no
		// such extra.
		if(requestCode == 0){
			//创建路径  和 名字
			File videoFile = new File(Common.mCachePath,"video.mp4");
			if(resultCode == RESULT_OK){
				if(videoFile.exists() && videoFile.length() > 0){
					mVideoManager.uploadVideo(Uri.fromFile(videoFile));
				}
				else{
					mVideoManager.mVideoJsManager.validateCallback("2");
				}
			}else{
				if(videoFile.exists()){
					videoFile.delete();
				}
				//返回错误码
				mVideoManager.mVideoJsManager.validateCallback(String.valueOf(intent != null ? intent.getIntExtra("respCode", 0) : 0));
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);	
	}
	
	public synchronized void killSelf() {
		// Marks a deliberate exit so onStop skips the notification, then stops downloads and
		// finishes the application's phone activity.
		confirmFinish = true;
		if(mLogoManager != null){
			mLogoManager.closeDownload();
		}
		
		DialogManager.getInstance(this).getDialog();
		//停止下载
		if(((JJDDApplication)this.getApplication()).getDownHandler()!=null)
		((JJDDApplication)this.getApplication()).getDownHandler().stop();
		((JJDDApplication)this.getApplication()).getPhoneAct().finish();
			
	}
	
	public void showAppView(){
	}

	public void hideAppView(){
	}
	public void showNotification(String contentTitle,String contentMessage) {
		

        Notification n = new Notification(R.drawable.notification, "", System.currentTimeMillis());
       
        // Tapping reopens this activity with clientRunning false and an empty fragment;
        // NEW_TASK|CLEAR_TOP brings back the running instance, and FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing PendingIntent.
        Intent notifyIntent = new Intent(this, JJDDClient.class);
        notifyIntent.putExtra("clientRunning", false);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyIntent.putExtra("fragment","");
		PendingIntent pI = PendingIntent.getActivity(this, 0,notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The first Notification only supplies the empty ticker text and the timestamp for the
		// compat builder, whose result replaces it.
		n = new android.support.v4.app.NotificationCompat.Builder(this).setSmallIcon(R.drawable.notification).setTicker(n.tickerText).setWhen(n.when).setContentTitle(contentTitle).setContentText(contentMessage).setContentIntent(pI).build();

		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.flags |= Notification.FLAG_ONGOING_EVENT;

		n.sound = null;

		if (mNotifyManager != null) {
			mNotifyManager.notify(R.string.NOTIFY, n);
		}

	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
	}
	

	//删除缓存的图片（超过7天或剩余量不足时）
	public void deleteCachePhoto(){
		try {
			Common.logD("Photo", "photo delete");
			Common.logD("Photo", "time="+System.currentTimeMillis());
			// .flag2 is a marker directory whose modification time records when the image cache
			// was last cleared.
			File dir=new File(Common.mCachePath+"/.flag2");
			
			Long mPhotoRemain=HttpUtil.readSystem()[1];
			Common.logD("Photo", "-"+(System.currentTimeMillis()-dir.lastModified()<1000l*60*60*24*7 ? false:true));
			if(dir.exists()){
				// Clears when the marker is at least 7 days old (1000*60*60*24*7 = 604,800,000 ms,
				// so 8 days = 691,200,000 ms qualifies) or when element 1 of HttpUtil.readSystem()
				// is at most 10, then stamps the marker with the current time.
				if(System.currentTimeMillis()-dir.lastModified()>=1000L*60*60*24*7 || mPhotoRemain<=10L){
					DeleteCachePhotoTask mPhotoCacheTask = new DeleteCachePhotoTask();
					mPhotoCacheTask.execute(Common.mCachePath+ "/img");
					dir.setLastModified(System.currentTimeMillis());
				}
			}else{
				// With no marker yet, creates it and clears the image cache at once.
				dir.mkdir();
				DeleteCachePhotoTask mPhotoCacheTask = new DeleteCachePhotoTask();
				mPhotoCacheTask.execute(Common.mCachePath + "/img");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the voices folder and all chat records every time, with no marker check.
	 */
	public void loginOutDeleteCacheChat(){
		try {
			DeleteCacheChatTask loginOutDelete=new DeleteCacheChatTask();
			loginOutDelete.execute(Common.mCachePath+ "/voices");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//删除缓存的语音（超过14天或剩余量不足时）
	public void deleteCacheChat(){
		try {
			File dir=new File(Common.mCachePath+"/.flag3");
			Long mPhotoRemain=HttpUtil.readSystem()[1];
			if(dir.exists()){
				// Same scheme as deleteCachePhoto, using marker .flag3: the age limit is 14 days
				// (1,209,600,000 ms), and the space check triggers below 1 instead of at most 10.
				if(System.currentTimeMillis()-dir.lastModified()>=1000L*60*60*24*14 || mPhotoRemain<1L){
					DeleteCacheChatTask mPhotoCacheTask = new DeleteCacheChatTask();
					mPhotoCacheTask.execute(Common.mCachePath+ "/voices");
					dir.setLastModified(System.currentTimeMillis());
				}
			}else{
				dir.mkdir();
				DeleteCacheChatTask mPhotoCacheTask = new DeleteCacheChatTask();
				mPhotoCacheTask.execute(Common.mCachePath+ "/voices");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes each entry directly inside the given folder, then every chat record through
	 * photoContentProvide. A missing folder is created instead, and its records are kept. Errors
	 * are only printed.
	 */
	public class DeleteCacheChatTask extends AsyncTask<String, Void, Void> {
		private File mPhotoDir;
		@Override
		protected Void doInBackground(String... params) {
			try {
				mPhotoDir = new File(params[0]);
				//获取文件集合
				if (mPhotoDir.exists()) {
					File[] files = mPhotoDir.listFiles();
					Common.logD("cache size=" + files.length);
					for (File child : files) {
						Common.logD("Photo", "child=" + child.getName());
						child.delete();
					}
					photoContentProvide.mDbPhoto.delAllChatInfo();
				} else {
					mPhotoDir.mkdir();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Runs on the main thread after the background work and stamps the folder's own
			// modification time.
			mPhotoDir.setLastModified(System.currentTimeMillis());
		}
	}
	

	/**
	 * 清除缓存的图片
	 */
	public class DeleteCachePhotoTask extends AsyncTask<String, Void, Void> {
		private File mPhotoDir;
		@Override
		protected Void doInBackground(String... params) {
			try {
				// Works like DeleteCacheChatTask, but removes the photo records through delAll.
				mPhotoDir = new File(params[0]);
				//获取图片集合
				if (mPhotoDir.exists()) {
					File[] files = mPhotoDir.listFiles();
					Common.logD("cache size=" + files.length);
					for (File child : files) {
						Common.logD("Photo", "child=" + child.getName());
						child.delete();
					}
					photoContentProvide.mDbPhoto.delAll();
				} else {
					mPhotoDir.mkdir();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			mPhotoDir.setLastModified(System.currentTimeMillis());
		}
	}

	public MsgChatView mMsgView;

	public GradeView mGradeView;

	public VideoManager mVideoManager;

	public SocketPushManager mSocketPushManager;
	
	public SoundManager mSoundManager;
	
}
