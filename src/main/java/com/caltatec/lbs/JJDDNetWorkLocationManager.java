package com.caltatec.lbs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.caltatec.Common;
import com.caltatec.db.XmlDB;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONObject;

public class JJDDNetWorkLocationManager {
	private final String TAG = "JJDDNetWorkLocationManager";
	private Context mCtx;
	
	private XmlDB mXmlDB;
	
	private String mPostUrl;
	
	private String mHost;
	
	private boolean requestAddress = false;
	
	private String mVersion;

	ArrayList<CellIDInfo> mCellLst;
	
	private ArrayList<WifiInfo> mWifiLst;
	
	private WifiManager mWifiManager;
	
	public	String mStreet;
	
	private Location mLoc;
		
	private JSONObject mData, mCurrentData;
	
	private JSONObject mHolder;
	
	public static int mCellId = 0;
	
	public static String mac;
	
	public JJDDNetWorkLocationManager(){ 
		
	}
	
	public JJDDNetWorkLocationManager(Context ctx){
		mCtx = ctx;
		mXmlDB = XmlDB.getInstance(ctx);
	}
	
	protected void init(){
		mLoc = new Location(LocationManager.NETWORK_PROVIDER);
		try{
		mPostUrl = mXmlDB.getKeyStringValue("postURL", "https://www.google.com/loc/json");
		mHost = mXmlDB.getKeyStringValue("lbsHost", "maps.google.com");
		mVersion = mXmlDB.getKeyStringValue("version", "1.1.0");
		mData = new JSONObject();
		}catch(Exception e){
			mCellId = 0;
			mac  = null;
			e.printStackTrace();
			Common.logD(TAG, e.getMessage());
		}
	}
	
	private ArrayList<WifiInfo> getWifiInfo(){
		ArrayList<WifiInfo> wifi = new ArrayList<WifiInfo>();
		try{
		mWifiManager  = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = new WifiInfo();
		info.mac = mWifiManager.getConnectionInfo().getBSSID();
		info.ssid = mWifiManager.getConnectionInfo().getSSID();
		wifi.add(info);		
		mWifiLst = wifi;
		}catch(Exception e){
			mCellId = 0; 
			mac = null;
			e.printStackTrace();
			Common.logD(TAG, e.getMessage());
		}
		return wifi;
	}
	
	public boolean checkCellIsChanage(){
		ArrayList<CellIDInfo> cells = getCellID();
		CellIDInfo cell; 
		if(cells != null && cells.size() > 0){
			cell = cells.get(0);
		}else{
			cell  = new CellIDInfo();
		}
		try{
			if(mCellId == 0){
				mCellId = cell.cellId;
			}else{
				if(mCellId == cell.cellId){
					return false;
				}else{
					mCellId = cell.cellId;
					return true;					
				}
			}
		}catch(Exception e){
			mCellId = 0;
			mac = null;
			e.printStackTrace();
		}
		return true;
	}
	
	public boolean checkWifiIsChange(){
		WifiInfo  wifi;
		ArrayList<WifiInfo> wifis = getWifiInfo();
		if(wifis != null && wifis.size() > 0){
			wifi = wifis.get(0);
		}else {
			return true;
		}		
		try{
			Common.logD("lbs", "mac == " + mac);
			if(mac == null){
				mac = wifi.mac;
			}else {
				if(mac.equals(wifi.mac)){
					return false;
				}
				mac = wifi.mac;
			}
			Common.logD("lbs", "mac2 == " + wifi.mac);
		}catch(Exception e){
			mCellId = 0;
			mac = null;
			e.printStackTrace();
		}	
		return true;
	}

	private ArrayList<CellIDInfo> getCellID() {
		
		ArrayList<CellIDInfo> cells = new ArrayList<CellIDInfo>();
		CellIDInfo cell = new CellIDInfo();
		try {
			TelephonyManager tm = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
			GsmCellLocation gsm = (GsmCellLocation) tm.getCellLocation();

			if (gsm == null) {
				mCellId = 0;
				cells = null;
			} else {
				cell.cellId = gsm.getCid();	
				cells.add(cell);	
				mCellLst = cells;
			}
		} catch (Exception e) {
			mCellId = 0; 
			mac = null;
			e.printStackTrace();
			Common.logD(TAG, e.getMessage());
		}
		return cells;
	}
	
	
	// 获取wifi 数据包
	public JSONObject gearWifiConfig(){
		Common.logD("lbs", "--------------wifi------------");
		JSONObject wifiHolder = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			wifiHolder.put("version",mVersion);
			wifiHolder.put("host",mHost);
			wifiHolder.put("request_address",requestAddress);
			wifiHolder.put("address_language","ch");
			if(mWifiLst.get(0) ==  null){
				mac = null; mCellId= 0;
				wifiHolder = null;
			}else {
				if(mWifiLst.get(0).mac != null){
					data.put("mac_address",mWifiLst.get(0).mac);
					data.put("ssid", mWifiLst.get(0).ssid);			
					JSONArray array = new JSONArray();
					array.put(data);
					wifiHolder.put("wifi_towers",array);
				}else {
					wifiHolder = null;
				}
			}
		}catch(Exception e){
			mCellId = 0; 
			mac = null;
			e.printStackTrace();
			Common.logD(TAG, e.getMessage());	
		}		
		return wifiHolder;
	}
	
	// 获取gsm 数据包
	public JSONObject gearCellConfig(){
		JSONObject cellHolder = new JSONObject();		
		try {
			cellHolder.put("version",mVersion);
			cellHolder.put("host",mHost);
			cellHolder.put("request_address",requestAddress);
			cellHolder.put("address_language","ch");
			JSONArray array = new JSONArray();
			mCurrentData = new JSONObject();
			mCurrentData.put("cell_id", mCellLst.get(0).cellId);
			array.put(mCurrentData);
			if(mCellLst.size() > 2){
				for(int  i = 1;i < mCellLst.size(); i++){
					JSONObject data = new JSONObject();
					data.put("cell_id", mCellLst.get(i).cellId);
					array.put(data);
				}	
			}
			cellHolder.put("cell_towers", array);
		}catch(Exception e){
			cellHolder = null;
			mCellId = 0; 
			e.printStackTrace();
			Common.logD(TAG, e.getMessage());
		}		
		return cellHolder;
	}
	
	// 根据 wifi 获取 地址位置
	public Location getLocationByGearWifi(){
		try {					
			mHolder = gearWifiConfig();			
			if(mHolder == null){
				return null;
			}
			mLoc = httpAccessLocation();				
		}catch(Exception e){
			mCellId = 0; 
			mac = null;
			e.printStackTrace();
			Common.logD(TAG, e.getMessage());
		}
		return mLoc;
	}
	
	// 根据 基站 获取 地址位置
	public Location getLocationByGearCell(){
		try {					
			mHolder = gearCellConfig();			
			if(mHolder == null){
				return mLoc;
			}
			mLoc = httpAccessLocation();		
		} catch (Exception e) {
			mCellId = 0;
			mac = null;
			e.printStackTrace();
			Common.logD(TAG, e.getMessage());
		}
		return mLoc;
	}
	
	private Location httpAccessLocation(){
		DefaultHttpClient httpClient = null;
		// A new fix each time: a failed request answers latitude 0 (no fix), not the last place.
		mLoc = new Location(LocationManager.NETWORK_PROVIDER);
		try {
			
			httpClient = new DefaultHttpClient();

			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 3000);
			
			HttpPost post = new HttpPost(mPostUrl);
			
			StringEntity se = new StringEntity(mHolder.toString());
			Common.logD("lbs","holder = "+ mHolder.toString());
			post.setEntity(se);
			HttpResponse resp = httpClient.execute(post);
			HttpEntity entity = resp.getEntity();
			BufferedReader br = new  BufferedReader(new InputStreamReader(entity.getContent()));
			StringBuffer sb= new StringBuffer();
			String result = br.readLine();
			 while (result != null) {
				 Common.logD("lbs", "result=" + result);
				 sb.append(result);
				 result = br.readLine();
			 }	
		         
			br.close();
			mData = new JSONObject(sb.toString());
			mData = (JSONObject) mData.get("location");
			
			mLoc.setLatitude((Double)mData.get("latitude"));
			mLoc.setLongitude((Double) mData.get("longitude"));
			mLoc.setAccuracy(Float.parseFloat(mData.get("accuracy").toString()));
			mLoc.setTime(new Date().getTime());
			mHolder = null;
			mCurrentData = null;
		}catch(Exception e){
			mac = null;
			mCellId = 0;
			e.printStackTrace();
			Common.logD(TAG, e.getMessage());
		}finally{
			if(httpClient != null){
				httpClient.getConnectionManager().shutdown();
			}
		}
		return mLoc;
	}
			
	class CellIDInfo {   
        public int cellId;
        public  int locationAreaCode;
        public  String mobileCountryCode;
        public String mobileNetworkCode;
        public  String radioType;
	 }   
	 
	 class WifiInfo{
		 public String ssid;
		 public String mac;
	 }
}
