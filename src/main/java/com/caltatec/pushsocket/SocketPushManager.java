/*
 * Exposes push-socket controls to page scripts. init creates one SocketJsInterface and registers
 * it as "socket" on the body, head and foot web views, then creates and initializes the PushClient
 * that the interface methods forward to. Scripts call the config methods, then connect, logIn,
 * send and close. The onConnect, onRecieve and onError callbacks pass socket events back to the
 * body view through callJs. The enablePush, enableSocketPush and mPushInterval fields are shared
 * by the interface and the outer manager, and config reads them when it runs, so set them first.
 */
package com.caltatec.pushsocket;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;

public class SocketPushManager{

	private static final int UNLOGIN = 0;
	private JJDDClient mClient;
	public SocketJsInterface mSocketJsInterface = null;
	private boolean cmdProcessed = false;
	private int cmdResult = 0;
	public boolean enablePush = true;
	public boolean enableSocketPush = true;
	public int mPushInterval = 60000;
	public PushClient mPushClient = null;
	
	
	/**
	 * A single instance is registered on all three web views, so a call from any view changes the
	 * same outer fields and the same setConnected flag.
	 */
	public class SocketJsInterface{
		
		/**
		 * Makes repeated connect and close calls from scripts act only once, while the force
		 * variants set it without checking it first.
		 */
		boolean setConnected=false;

		SocketJsInterface(){}

		public void configLbs(boolean lbsHttpPushEnable, boolean lbsHttpOnOpenEnable, int lbsPushInterval,
				double minLngDiff, double minLatDiff, int desiredAccuracy, double distanceFilter, 
				int lbsMode, String androidConfigVersion, String cookie, int lbsProvider){
			
			  Common.logD("minLatDiff", "-" + minLatDiff);
			  Common.logD("minLngDiff", "-" + minLngDiff);
			mPushClient.configLbs(lbsHttpPushEnable, lbsHttpOnOpenEnable, lbsPushInterval,
					minLngDiff, minLatDiff, desiredAccuracy, distanceFilter, lbsMode, androidConfigVersion, cookie, lbsProvider);
		}
		
		/**
		 * enableSocketPush and mPushInterval are read here, so setSocketPushEnable and
		 * setPushInterval only take effect if they are called before config.
		 */
		public int config(String host, int port, int timeout, int heartDelay,int reconnectDelay, String loginString, 
				boolean enableGetOffineMessage, boolean disablePushSound){
			
			mPushClient.config(host, port, timeout, heartDelay, reconnectDelay,loginString, enableGetOffineMessage, disablePushSound, mPushInterval);
			mPushClient.configClientRunning(true);
			mPushClient.configSocketPushEnable(enableSocketPush);
			return 1;
		}
		
		/**
		 * Out-of-range values are replaced before forwarding. A pushInterval of 0 becomes 600, a
		 * status outside 0..2 becomes 0, a start outside 0..23 becomes 22 and an end outside 0..23
		 * becomes 10; for example, start=25 and end=-1 are sent as 22 and 10. The push URL is
		 * HOST_URL followed by the HTTP_PUSH_URL string resource.
		 */
		public int configHttpPush(String UID, String sex, String token, int pushInterval, boolean httpPushEnable,  int status, 
				int start, int end){
			enablePush = httpPushEnable;
			String url = mClient.HOST_URL + mClient.getString(R.string.HTTP_PUSH_URL);
			
			
			if(pushInterval == 0){
				pushInterval = 600;
			}
			if(status > 2 || status < 0){
				status = 0;
			}
			if(start > 23 || start < 0){
				start = 22;
			}
			if(end > 23 || end < 0){
				end = 10;
			}
			mPushClient.configHttpPush(UID, sex, token, pushInterval, httpPushEnable, url,  status, start, end);
			mPushClient.configClientRunning(true);
			// Package info is read only so that the version code can be logged below.
			PackageInfo pinfo = null;
			try {
				pinfo = mClient.getPackageManager().getPackageInfo("com.caltatec",
						PackageManager.GET_CONFIGURATIONS);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			int versionCode = pinfo.versionCode;
			
			Common.logD("HTTPPUSH", "configHttpPush is called");
			Common.logD("HTTPPUSH", "configHttpPush version" +versionCode);
			Common.logD("HTTPPUSH", "uid is called" + UID);
			Common.logD("HTTPPUSH", "configHttpPush is called,token set=" + (token != null));
			Common.logD("HTTPPUSH", "configHttpPush is called,status=" + status);
			Common.logD("HTTPPUSH", "configHttpPush is called,start =" + start);
			Common.logD("HTTPPUSH", "configHttpPush is called,end =" + end);
			Common.logD("HTTPPUSH", "configHttpPush, sex:" + sex);
			Common.logD("HTTPPUSH", "configHttpPush, pushInterval:" + pushInterval);
			Common.logD("HTTPPUSH", "configHttpPush, enable:" + httpPushEnable);
			
			return 1;
		}

		public int connect(){
			if(!setConnected){
				setConnected = true;	
				mPushClient.connect(false);
			}
			return 1;
		}	
		
		public int logIn(){
			mPushClient.sendDataToService(22, null);
			return 1;
		}
		public int send(String data){
			Common.logD("JJDDPush", "sending data:" + data);
			mPushClient.sendDataToService(20, data);
			return 1;
		}
		
		public int setPushEnable(boolean enable){
			enablePush = enable;
			return 1;
		}
		
		public int setSocketPushEnable(boolean enable){
			enableSocketPush = enable;
			return 1;
		}
		
		/**
		 * Zero or negative values are ignored, so the previous interval is kept (60000 ms unless
		 * it was changed).
		 */
		public int setPushInterval(int intervalMilliSeconds){
			if(intervalMilliSeconds > 0){
				mPushInterval = intervalMilliSeconds;
			}
			return 1;
		}
		
		/**
		 * Acts only after a connect. It sends code 21 to the service, but it drops the socket only
		 * when logInFlag equals UNLOGIN (0), so any other flag leaves the connection open.
		 */
		public int close(int logInFlag){
			if(setConnected){
					setConnected = false;
					mPushClient.sendDataToService(21, null);
					if(logInFlag == UNLOGIN){
						mPushClient.disConnect();
						Common.logD("JJDDPush", "unlogin socket closed");
					}
					Common.logD("JJDDPush", "socket closed");
			}	
			return 1;
		}
		/**
		 * Unlike connect, this reconnects even when already marked connected, and it passes true
		 * to the client.
		 */
		public int forceConnect(){
			setConnected = true;	
			mPushClient.connect(true);
			return 1;
		}
		
		
		public int forceClose(){
			setConnected = false;	
			mPushClient.sendDataToService(21, null);
			mPushClient.disConnect();
			Common.logD("JJDDPush", "socket closed");
			return 1;
		}
		
		/**
		 * Records the script's result for the message just delivered; each on* callback clears the
		 * flag again before the next delivery.
		 */
		public int cmdProcessed(int result){
			cmdProcessed = true;
			cmdResult = result;
			return 1;
		}
		
		public int onConnect(String msg){
			cmdProcessed = false;
			mClient.mViewManager.mViewJsInterface.callJs("bodyView","socketOnConnect",msg);
			return 1;
		}
		public int onRecieve(String msg){
			cmdProcessed = false;
			Common.logD("JJDDPush","sending data to socketOnData:" + msg );
			// Single quotes become double quotes before the text reaches callJs; for example,
			// {'a':1} is passed as {"a":1}.
			msg = msg.replaceAll("'", "\"");
			mClient.mViewManager.mViewJsInterface.callJs("bodyView","socketOnData",msg);
			Common.logD("JJDDPush","data sent to socketOnData:" + msg );
			return 1;
		}
		public int onError(String errorMsg){
			cmdProcessed = false;
			mClient.mViewManager.mViewJsInterface.callJs("bodyView","socketOnError",errorMsg);
			return 1;
		}
	}

	public SocketPushManager(JJDDClient client) {
		mClient = client;
	}
	
	public void init(){
		mSocketJsInterface = new SocketJsInterface();
		mClient.mBodyWebView.addJavascriptInterface(mSocketJsInterface, "socket");
		mClient.mHeadWebView.addJavascriptInterface(mSocketJsInterface, "socket");
		mClient.mFootWebView.addJavascriptInterface(mSocketJsInterface, "socket");
		mPushClient = new PushClient(mClient);
		mPushClient.init();
	}
	
	/**
	 * Sends code 21, then "unregister client" with code 2, and marks the client as not running. It
	 * then force-connects, which sets setConnected back to true.
	 */
	public int startPushMode(){
		Common.logD("JJDDPush", "starting push mode...");
		mPushClient.sendDataToService(21, null);
		mPushClient.sendDataToService(2, "unregister client");
		mPushClient.configClientRunning(false);
		mSocketJsInterface.forceConnect();
		return 1;
	}
}
