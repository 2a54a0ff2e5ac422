package com.caltatec.lbs;

import android.location.Location;
import android.util.Log;

import com.caltatec.JJDDClient;
import com.caltatec.db.XmlDB;

import java.util.Date;

public class LocationJsManager {
	
	private JJDDClient mClient;
	private GpsJsManager gpsJsManager;
	private JJDDLocationManager locManager;
	private XmlDB mXmlDB;

	public LocationJsManager(){
		
	}
	
	public LocationJsManager(JJDDClient client){
		this.mClient = client;
		mXmlDB = XmlDB.getInstance(client);
	}
	
	public void init(){
		gpsJsManager = new GpsJsManager();
		mClient.mBodyWebView.addJavascriptInterface(gpsJsManager, "jjddLBS");
		locManager = new JJDDLocationManager(mClient);
		locManager.init(Double.parseDouble(mXmlDB.getKeyStringValue("minLatDiff", "0.0")), 
				        Double.parseDouble(mXmlDB.getKeyStringValue("minLngDiff", "0.0")));	
	}
	
	public class GpsJsManager{

		public void asyncObtainLatLng(String callbackFucntion){

			try {
				if (callbackFucntion != null) {
					if (!"".equals(callbackFucntion.trim())) {
						CallBackThread callThread = new CallBackThread();
						
						callThread.action = callbackFucntion;
						Thread callBackFunction = new Thread(callThread);
						callBackFunction.start();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private void startConfigCallJs(String action, String params) {		
			try {
				mClient.mViewManager.mViewJsInterface.callJs("bodyView", action, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		class CallBackThread implements Runnable {

			public String action;
			
			@Override
			public void run() {
				String latLng = "";
				try {
					Location loc = locManager.getLocation(mClient.getMainLooper());
					Date d = new Date();
					String jtime = Math.round(Double.valueOf(d.getTime()) / 1000.0) + "" ;
					if (loc != null) {
						latLng = "{lat:" + loc.getLatitude() + ",lng:" + loc.getLongitude() + ",jtime:" + jtime +"}";
						startConfigCallJs(this.action, latLng);
					}				
					Log.i("MapsAcitivity", ".....getLatLng.." + latLng);
				} catch (Exception e) {				
					e.printStackTrace();
				}
			}

		}
	}
}
