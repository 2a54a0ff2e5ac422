/*
 * Obtains a device location through the platform LocationManager on a Handler thread and signals a
 * waiting caller when it is done. init reads the criteria flags, the update interval and the
 * provider choice from XmlDB, and creates the handler on the given Looper. getLocationByDefault
 * stores the caller's lock object and posts a message. handleMessage picks a provider, stores the
 * last known location in mAndroidLocation, registers this object for updates, and finally calls
 * setRunnFinish(true), which notifies waiters on that lock. Later fixes overwrite mAndroidLocation
 * through onLocationChanged, while getAddress and isSupport work on their own.
 */
package com.caltatec.lbs;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.caltatec.Common;
import com.caltatec.db.XmlDB;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidLocationManager implements LocationListener{
	
	public  Location mAndroidLocation;
	private Context  ctx;
	
	LocationManager  mLocationManager;
	private String	 Tag           = "AndroidLocationManager";
	/**
	 * Set false by getLocationByDefault and true once handleMessage completes; callers waiting for
	 * the lookup read it under mObj.
	 */
	private volatile boolean runnFinish 	= false;
	private RequestLocationHandler mLocationHandler;	
	/**
	 * Lock supplied by the caller of getLocationByDefault; it must be set before handleMessage or
	 * setRunnFinish run, because both synchronize on it.
	 */
	Object 		 mObj;
	private int   		 mLbsProvider;
	private int 	     mAccuracy;
	private boolean		 mAlt;
	private boolean		 mBearing;
	private boolean		 mCost;
	private int          minTime;
	private XmlDB	     mXmlDB;
	
	class RequestLocationHandler extends Handler{
		
		public RequestLocationHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			synchronized (mObj) {
				String provider = "";
				Common.logD("lbs", "====getLocationByDefault=== minTime = "+minTime);
				mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
				Criteria mCriter = new Criteria();
				 // 精度 低精度
		        mCriter.setAccuracy(Criteria.ACCURACY_COARSE);
		        mCriter.setAltitudeRequired(mAlt);
		        mCriter.setBearingRequired(mBearing);
		        mCriter.setCostAllowed(mCost);
		        mCriter.setPowerRequirement(Criteria.POWER_LOW);
		        try{
		        // lbsProvider 1 asks for the best enabled provider that matches the criteria, 2
		        // forces GPS, and 3 forces the network provider.
		        switch (mLbsProvider) {
				case 1:
					provider = mLocationManager.getBestProvider(mCriter, true);
					break;
				case 2:
					provider = LocationManager.GPS_PROVIDER;
					break;
				case 3:
					provider = LocationManager.NETWORK_PROVIDER;
					break;
				default:
					break;
				}
		        // getBestProvider returns null when no enabled provider matches, so GPS is used
		        // instead.
		        if (provider == null)
		        	provider = LocationManager.GPS_PROVIDER;        
		        mAndroidLocation = mLocationManager.getLastKnownLocation(provider);
		        Common.logD("lbs", "-android-"+mAndroidLocation);
		        // Updates arrive no more often than every minTime milliseconds, with no distance
		        // threshold, and land in onLocationChanged.
		        mLocationManager.requestLocationUpdates(provider, minTime , 0, AndroidLocationManager.this); 
		        }catch(Exception e){
		        	e.printStackTrace();
		        	Common.logD(Tag, e.getMessage());
		        }finally{
		        	// Runs even when the lookup throws, so a caller blocked in wait on mObj is
		        	// always woken.
		        	setRunnFinish(true);
		        }
			}
		}		
	}
	
	public AndroidLocationManager(Context context){
		ctx     = context;
		mXmlDB  =XmlDB.getInstance(ctx);
	}
	public AndroidLocationManager(){}
		
	public void setRunnFinish(boolean isFinish){
		synchronized (mObj) {
			Common.logD("lbs", "finish...");
			runnFinish = isFinish;
			mObj.notify();
		}
	}
	
	public boolean isRunnFinish(){
		synchronized (mObj) {			
			return runnFinish;
		}
	}

	public void init(Looper looper) {
		try{
			mAccuracy     = mXmlDB.getKeyIntValue("accuracy",   Criteria.ACCURACY_COARSE);
			mAlt          = mXmlDB.getKeyBooleanValue("altitude", false);
			mBearing      = mXmlDB.getKeyBooleanValue("bearing", false);
			mCost         = mXmlDB.getKeyBooleanValue("costAllowed",    true);
			Common.logD("lbs",mXmlDB.getKeyIntValue("lbsPushInterval", 350)+"<---");
			// The stored interval is in seconds; the default of 300 gives 300000 ms.
			minTime       = mXmlDB.getKeyIntValue("lbsPushInterval", 300)*1000;
			mLocationHandler = new RequestLocationHandler(looper);		
			mLbsProvider  = mXmlDB.getKeyIntValue("lbsProvider", 1);
			
			Common.logD("lbs","android default.."+mLbsProvider+"-"+mAccuracy+"-"+mBearing+"-"+mCost+"-"+mAlt);
		}catch(Exception e ){
			Common.logD(Tag, e.getMessage());
		}
	}
	
	
	public boolean isSupport(){
		boolean flag = false;
        try {
            mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // True when either GPS or the network provider is enabled; an exception leaves flag
            // false, so a failure reads as unsupported.
            flag   = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
	}
		
	public Location getLocationByDefault(Object obj){
		
		mObj    = obj;
		runnFinish = false;
		Common.logD("lbs", "bydefault="+mLocationHandler);
		// Returns before the lookup finishes; the caller must wait on obj until isRunnFinish is
		// true and then read mAndroidLocation.
		mLocationHandler.obtainMessage().sendToTarget();
		return null;
	}


	public JSONObject getAddress(double mLatitude, double mLongitude) {		
		JSONObject addrJSON=null;
		Geocoder mGC = new Geocoder(ctx, Locale.getDefault());
	    try{
	        StringBuffer sb = new StringBuffer();
	        // Asks the Geocoder for at most one address and appends each of its address lines
	        // followed by a newline; null is returned when the Geocoder throws IOException or the
	        // parse fails.
	        List<Address> mLA = mGC.getFromLocation(mLatitude, mLongitude, 1);
	        if(mLA.size()>0){
	            Address mAddress = mLA.get(0);
	            for(int i = 0;i <= mAddress.getMaxAddressLineIndex();i++){
	            	sb.append(mAddress.getAddressLine(i)).append("\n");
	            	Common.logD("lbs", sb.toString());
	            }
	        }	        
	        try {
				addrJSON  = new JSONObject(sb.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }catch(IOException e){
	        e.printStackTrace();
	    }
	    return addrJSON;
	}
	@Override
	public void onLocationChanged(Location location) {
		mAndroidLocation =location;
		Common.logD("lbs", "onLocationChanged="+location);
	}
	@Override
	public void onProviderDisabled(String provider) {		
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {		
	}
	
	

}
