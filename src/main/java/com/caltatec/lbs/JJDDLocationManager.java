/*
 * Chooses and runs a location strategy, keeps the last accepted fix and decides whether the fix
 * moved enough to be posted. The stored lbsMode selects netWokerMode (Wi-Fi, then cell, then the
 * platform provider) or androidDefaultMode (platform provider, then Wi-Fi, then cell). The
 * platform path creates an AndroidLocationManager and waits on mObj until that object reports
 * completion. getLocation passes the result to locToCompare, which sets the static mIsPostLatLng
 * and replaces mLocation, and then saveLatLng pushes the fix to the application object.
 * refreshAccessLocation pushes a fresh fix without touching mLocation, and getLocationParamInfo
 * copies provider settings from the server into XmlDB when compareLbsVersionChanger reports a
 * change.
 */
package com.caltatec.lbs;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.db.XmlDB;
import com.caltatec.pushsocket.HttpPushWorker;
import com.caltatec.pushsocket.PushService;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class JJDDLocationManager {
	private 	AndroidLocationManager   mAndroidManager;
	private 	JJDDNetWorkLocationManager mNetWorkManager;
	private 	Location 				 mLocation;
	/**
	 * Monitor shared with AndroidLocationManager: waiters block on it, and setRunnFinish notifies
	 * it.
	 */
	Object 					 mObj =new Object();
	private 	Context 				 mCtx;
	public 		Intent  				 mLbsIntent;
	private 	XmlDB			 		 mXmlDB;
	private     int                      mLbsMode;
	public 		String 					 mAndroidConfigVersion;
	
	public  	static boolean 					 mIsPostLatLng = true;
	/**
	 * Minimum change in degrees on each axis before a new fix is posted; with the 0.000 defaults,
	 * the below-threshold test in locToCompare can never hold, so every fix is posted.
	 */
	double 							 minLatDiff 	  =0.000;
	double 							 minLngDiff 	  =0.000;
	/**
	 * Cleared when the server config could not be fetched, which makes the next
	 * compareLbsVersionChanger report a change and force another fetch.
	 */
	private 	boolean 						 mIsAccessLbsConfig = true;

	private final int NET_WOKER       = 1;
	private final int ANDROID_DEFAULT = 2;
	
	public JJDDLocationManager(Context ctx){
		mXmlDB  = XmlDB.getInstance(ctx);
		mCtx = ctx;
	}
	
	public JJDDLocationManager(){}

	public void init(double latD , double lngD){
		try{
			minLatDiff = latD ;
			minLngDiff = lngD ;
			Common.logD("lbs","minLatDiff-"+minLatDiff+"--minLngDiff--"+minLngDiff);
			// Server parameters are fetched only when mLbsIntent has been set.
			if(mLbsIntent != null)
				getLocationParamInfo();	
			}catch(Exception e){
			e.printStackTrace();
		}
	}

	private Location netWokerMode(Looper looper) {	
		Location loc       = null;
		Common.logD("lbs", "netWokerMode is called ..");
		try{
		   // When the Wi-Fi state is unchanged and a fix already exists, no new lookup is made and
		   // null is returned.
		   if(!mNetWorkManager.checkWifiIsChange() && mLocation!=null)
				  return null;
		   loc = mNetWorkManager.getLocationByGearWifi();
		   Common.logD("lbs", "getLocationByGearWifi is called..");
		   // A latitude of 0 is treated as no Wi-Fi result, so the cell lookup is tried, but only
		   // if the cell has changed.
		   if(loc.getLatitude() == 0){
			   if(!mNetWorkManager.checkCellIsChanage()) 
			      return null;
			   loc = mNetWorkManager.getLocationByGearCell();
			   Common.logD("lbs", "getLocationByGearCell is called..");
		   }	       	   
		   if(loc.getLatitude() == 0){
			   if(mAndroidManager==null){
			       mAndroidManager = new AndroidLocationManager(mCtx);
			       mAndroidManager.init(looper);
			       }
			   try{
			   // The message is posted before mObj is taken, so the handler may finish first; the
			   // loop tests isRunnFinish before waiting, so that notification is not missed.
			   mAndroidManager.getLocationByDefault(mObj);
		       synchronized (mObj) {
			       while(!mAndroidManager.isRunnFinish()){
					 Common.logD("lbs", "android lbs wait..");
					 mObj.wait();
			          }	  
		       }
			  }catch(Exception e){
				 e.printStackTrace();
			  }
		   // This can still be null when the platform had no last known fix and no update has
		   // arrived yet.
		   loc = mAndroidManager.mAndroidLocation;
		   Common.logD("lbs", "getLocationByDefault is called..");
		   }	
		}catch(Exception e){
			e.printStackTrace();
		}
	    Common.logD("lbs", "loc-and--"+loc);
		return loc;
    }

	public Location getmLocation(){
		return mLocation;
	}

	private Location androidDefaultMode(Looper looper) {
		Location loc      = null;	
		Common.logD("lbs", "androidDefaultMode is called ..");
		if(mAndroidManager==null){
		       mAndroidManager = new AndroidLocationManager(mCtx);
		       mAndroidManager.init(looper);
		}
	    try{
	    	Common.logD("lbs", "start... synchronized..");
	        // Posting while holding mObj means the handler, which also synchronizes on mObj,
	        // cannot finish until wait releases the lock, so the notify cannot come before the
	        // wait.
	        synchronized (mObj) {
			   mAndroidManager.getLocationByDefault(mObj);
			   while(!mAndroidManager.isRunnFinish()){
				Common.logD("lbs", "android lbs wait..");
				mObj.wait();
			   }
		    }
		   Common.logD("lbs", "while finish..");
		}catch(Exception e){
			e.printStackTrace();
		}
	    try{
	    loc = mAndroidManager.mAndroidLocation;
		// Fallback order: Wi-Fi only when its state changed, then cell when there is still no fix
		// or the latitude is 0; an unchanged state at either step returns null.
		if(loc == null){
			if(!mNetWorkManager.checkWifiIsChange()) 
			   return null;
			mNetWorkManager.checkWifiIsChange();
			loc = mNetWorkManager.getLocationByGearWifi();		  
		}
		if(loc == null || loc.getLatitude() == 0){
			if(!mNetWorkManager.checkCellIsChanage()) 
				 return null;
			mNetWorkManager.checkCellIsChanage();	
			loc = mNetWorkManager.getLocationByGearCell();
		}
	    Common.logD("lbs", "loc-and--"+loc);
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    return loc;
	}
	
	public Location refreshAccessLocation(Looper looper){
		Location tempLocation = null;	
		try{
			if(mNetWorkManager==null){
				mNetWorkManager = new JJDDNetWorkLocationManager(mCtx);
				mNetWorkManager.init();
			}
			mLbsMode = mXmlDB.getKeyIntValue("lbsMode", 1);
			Common.logD("lbs", "lbsmode--"+mLbsMode);
			// Mode values other than 1 and 2 leave tempLocation null.
			switch(mLbsMode){
			case NET_WOKER:            // 基站或则wifi方式获取.
				tempLocation = netWokerMode(looper);			
				break;
			case ANDROID_DEFAULT:      // android获取gps逻辑
				tempLocation = androidDefaultMode(looper);
				break;
			}
			// The static Wi-Fi and cell identifiers are cleared after every lookup, whichever mode
			// ran.
			JJDDNetWorkLocationManager.mac    = null;
			JJDDNetWorkLocationManager.mCellId = 0;
			if(tempLocation != null){
				// Any context that is not a JJDDClient is cast to PushService; another type throws
				// ClassCastException, which the outer catch logs.
				if(mCtx instanceof JJDDClient){	
					Common.logD("lbs", "11111111111111111111");
					((JJDDClient)mCtx).mApp.setLbs(tempLocation.getLatitude(), tempLocation.getLongitude());
				}else{
					Common.logD("lbs", "22222222222222");
					((PushService)mCtx).mApp.setLbs(tempLocation.getLatitude(), tempLocation.getLongitude());
				}
			}
			Common.logD("lbs", "--tempLocation--"+tempLocation);
			Common.logD("lbs", "--refre-- success..");
		}catch(Exception e){
			Common.logD("lbs", e.getMessage());
			e.printStackTrace();
		}	
		return tempLocation;
	}

	public Location getLocation(Looper looper) {				
		try{
			if(mNetWorkManager==null){
				mNetWorkManager = new JJDDNetWorkLocationManager(mCtx);
				mNetWorkManager.init();
			}
			mLbsMode = mXmlDB.getKeyIntValue("lbsMode", 1);
			Common.logD("lbs", "lbsmode--"+mLbsMode);
			switch(mLbsMode){
			case 1:            // 基站或则wifi方式获取.
					Location netWokerLoc = netWokerMode(looper);			
					locToCompare(netWokerLoc);
				break;
			case 2:            // android获取gps逻辑
					Location andriodDefualtLoc = androidDefaultMode(looper);
					locToCompare(andriodDefualtLoc);
				break;
			}
			// Pushes mLocation, which still holds the previous fix when this lookup returned null.
			saveLatLng();
			Common.logD("lbs", "--p--"+mLocation); 
		}catch(Exception e){
			Common.logD("lbs", e.getMessage());
			e.printStackTrace();
		}		
		return mLocation;
	}

	private void locToCompare(Location currLoc) {
		double currLat = 0.000;
		double currLng = 0.000;
		double perLat  = 0.000;
		double perLng  = 0.000;
		// A null fix suppresses posting and keeps the previous mLocation.
		if(currLoc == null){
		    mIsPostLatLng = false;
		}else{
			currLat      = currLoc.getLatitude();
			currLng      = currLoc.getLongitude();
			Location loc = getmLocation();
			Common.logD("lbs","locToCompare"+minLatDiff+"-"+minLngDiff);
			// Without a previous fix both previous values stay 0, so each difference is the full
			// coordinate.
			if(loc != null){
			   perLat = loc.getLatitude();
			   perLng = loc.getLongitude(); 
			}
			Common.logD("lbs", "currloc-"+currLoc+"-");
			Common.logD("lbs", "loc-"+loc+"-");
			// Example: thresholds 0.001, previous (10.0, 20.0), current (10.0005, 20.002); the
			// latitude moved 0.0005 but the longitude moved 0.002, which is not below 0.001, so
			// posting is enabled.
			double tLatDiff =  currLat - perLat;
			double tLngDiff =  currLng - perLng;
			// compare the distance moved, whatever the direction
			if (Math.abs(tLatDiff) < minLatDiff && Math.abs(tLngDiff) < minLngDiff)
				mIsPostLatLng = false;
			else
				mIsPostLatLng = true;
			Common.logD("lbs", "--diff--"+tLatDiff+"-2-"+tLngDiff+"mIsPostLatLng-"+mIsPostLatLng);
			// Replaces mLocation whether or not the fix is posted, so later comparisons are
			// against the latest fix rather than the last posted one.
			mLocation = currLoc; 
		}
	}
	
	public void saveLatLng() {
		try{
			if(mLocation != null){
				if(mCtx instanceof JJDDClient){	
					Common.logD("lbs", "11111111111111111111");
					((JJDDClient)mCtx).mApp.setLbs(mLocation.getLatitude(),mLocation.getLongitude());
				}else{
					Common.logD("lbs", "22222222222222");
					((PushService)mCtx).mApp.setLbs(mLocation.getLatitude(), mLocation.getLongitude());
				}
			}
			Common.logD("lba", "save-loc="+mLocation);
			Common.logD("lbs", "saveLatLng--mIsPostLatLng-"+mIsPostLatLng);		
		}catch(Exception e){
			Common.logD("lbs", e.getMessage());
			e.printStackTrace();
		}
	}

	
	public boolean compareLbsVersionChanger() {	
		// Stays true unless the last fetch succeeded and the stored version is non-empty and
		// equals androidConfigVersion; for example, both are 1.1.0 when androidConfigVersion is
		// unset.
		boolean isVerionChange = true;
		try{
			mAndroidConfigVersion = mXmlDB.getKeyStringValue("androidConfigVersion", "1.1.0");
			Common.logD("lbs", "mAndroidConfigVersion--->"+mAndroidConfigVersion);
			String tempVersion = mXmlDB.getKeyStringValue("version", "");
		// A false flag is reset here, and the method still reports a change.
		if(!mIsAccessLbsConfig)
			mIsAccessLbsConfig = true;
		else{
		if(tempVersion!= null && !"".equals(tempVersion)){
		   Common.logD("lbs", "androidConfigVersion="+mAndroidConfigVersion+"--"+tempVersion);
		   if(tempVersion.equals(mAndroidConfigVersion))
		                 isVerionChange = false;
		     }
		   }
		}catch(Exception e){
			e.printStackTrace();
		}
		return isVerionChange;
	}
	
	public void parseParamInfo(String result){
		Common.logD("lbs", "parseParamInfo->"+result);
		try {
			JSONObject  notifyEntry = new JSONObject(result);
			// A missing or mistyped key throws JSONException at that point, so the keys after it
			// are not saved; AndroidLocationManager.init reads the accuracy, altitude, bearing and
			// costAllowed values.
			mXmlDB.saveKeyIntValue("lbsMode", notifyEntry.getInt("android_lbs_mode"));
			mXmlDB.saveKeyStringValue("version", notifyEntry.getString("version"));
			mXmlDB.saveKeyStringValue("lbsHost", notifyEntry.getString("host"));
			mXmlDB.saveKeyStringValue("postURL", notifyEntry.getString("postURL"));
			mXmlDB.saveKeyIntValue("accuracy", notifyEntry.getInt("accuracy"));
			mXmlDB.saveKeyBooleanValue("altitude", notifyEntry.getBoolean("alt"));
			mXmlDB.saveKeyBooleanValue("bearing", notifyEntry.getBoolean("bearing"));
			mXmlDB.saveKeyBooleanValue("costAllowed", notifyEntry.getBoolean("cost"));
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	public void getLocationParamInfo(){
		String lbsConfigStr       = null;
		try{ 
			boolean isVersionChanger = compareLbsVersionChanger();
			Common.logD("lbs", "getLocationParamInfo is cellid --"+isVersionChanger);
			Common.logD("Location", "Location Params version ----->"+isVersionChanger);
			if(!isVersionChanger){
				Common.logD("lbs", "isVersionChanger...");
			}else{
				HttpClient    httpClient   = new DefaultHttpClient();
				try{
    			// Sends a POST with no body to the HOST_URL string resource plus the config path.
    			HttpPost 			  httpPost = new HttpPost(mCtx.getString(R.string.HOST_URL)+ "/api/android_lbs_config");
				Common.logD("lbs", "httpPost-->"+httpPost);
				HttpResponse  respone = httpClient.execute(httpPost);
				HttpEntity    entity  = respone.getEntity();
				// A response without an entity counts as a failed fetch: the defaults below are
				// stored, and the next compare forces a retry.
				if(entity!=null)
				{
					InputStream inputStream = entity.getContent();
					try{
					String result = HttpPushWorker.convertStreamToString(inputStream);
					Common.logD("lbs", " lbs info ="+result);
					parseParamInfo(result);
					}finally{
						inputStream.close();
					}
				}else{
					mIsAccessLbsConfig = false;
					// Written in org.json's lenient syntax, with unquoted keys and single-quoted
					// strings.
					lbsConfigStr = "{"+
										"android_lbs_mode:"+1+","+
										"version:"+"1.1.0"+","+
										"host:'maps.google.com',"+
										"postURL:'https://www.google.com/loc/json'," +
										"accuracy:"+1+","+
										"alt:"+false+","+
										"bearing:"+false+","+
										"cost:"+true+
									"}";
					parseParamInfo(lbsConfigStr);
				}
				}finally{
					// Shut down in every case, including when the request or the parse throws.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}catch(Exception e){
			// Any failure clears androidConfigVersion, marks the fetch as failed so the next call
			// retries, and stores the same defaults as an empty response.
			mXmlDB.saveKeyStringValue("androidConfigVersion", "");
			mIsAccessLbsConfig = false;
			lbsConfigStr = "{"+
								"android_lbs_mode:"+1+","+
								"version:"+"1.1.0"+","+
								"host:'maps.google.com',"+
								"postURL:'https://www.google.com/loc/json'," +
								"accuracy:"+1+","+
								"alt:"+false+","+
								"bearing:"+false+","+
								"cost:"+true+
							"}";
			parseParamInfo(lbsConfigStr);
			e.printStackTrace();
		}
	}

}
