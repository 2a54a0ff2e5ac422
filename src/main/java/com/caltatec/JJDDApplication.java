/*
 * Application subclass that installs a crash handler when created and stores the application
 * context in a static field. It also holds shared references to a download handler, a
 * PhonegapActivity and a JJDDClient, plus the last latitude and longitude. The setters and getters
 * only store and return those references. sendReport asks the crash handler to upload earlier
 * reports, but only when a stored log flag equals 1.
 */
package com.caltatec;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.caltatec.consts.StringPools;
import com.caltatec.db.XmlDB;
import com.caltatec.util.log.CrashHandler;
import com.caltatec.util.zip.DownloadHandler;
import com.phonegap.api.PhonegapActivity;

public class JJDDApplication extends Application {
	private CrashHandler crashHandler;
	private DownloadHandler mDownHandler;
	private PhonegapActivity mPhonegapActivity;
	private int SEND_LOG = 1;
	private int NOT_SEND_LOG = 0;
	public static Context gAppContext;
	private JJDDClient mJJDDClient;
	public double lat;
	public double lng;
	private int headsetState;
	private SharedPreferences headsetParams;
	
    public void setDownHandler(DownloadHandler mDownHandler){
    	this.mDownHandler = mDownHandler;
    }
    
    public DownloadHandler getDownHandler() {
        return this.mDownHandler;
    }
    
    public void setPhoneAct(PhonegapActivity mPhonegapActivity) {
    	this.mPhonegapActivity = mPhonegapActivity;
    }
    
    public PhonegapActivity getPhoneAct() {
        return this.mPhonegapActivity;
    }
    
    public void setJJDDClient(JJDDClient mJJDDClient) {
    	this.mJJDDClient = mJJDDClient;
    }
    
    public JJDDClient getJJDDClient() {
        return this.mJJDDClient;
    }
	
	@Override 
	public void onCreate() 
	{
		super.onCreate();
		// Application.onCreate runs before any activity, service or receiver is created, so
		// crashHandler is set before other components can call sendReport.
		crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        gAppContext = getApplicationContext();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	public void sendReport(){
		// When no flag is stored it defaults to NOT_SEND_LOG (0), so reports go out only after the
		// value 1 has been saved.
		int mEnable = XmlDB.getInstance(this).getKeyIntValue(StringPools.mLogEnableKey, NOT_SEND_LOG);
		if(mEnable == SEND_LOG) {
			crashHandler.sendPreviousReportsToServer();
		}
	}
	
	public String getLbs() {
		// For example, lat 31.2 and lng 121.5 give "&lat=31.2&lng=121.5"; before setLbs is called,
		// both are 0.0.
		return "&lat="+lat+"&lng="+lng;
	}
	
	public void setLbs(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
		Common.show(mJJDDClient, "set lat="+lat+"&lng="+lng);
	}
}
