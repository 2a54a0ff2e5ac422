/*
 * Acts as the app side of the push service. It gathers connection, location and HTTP push settings
 * into one Intent aimed at PushService, and writes each value to the shared preferences file named
 * by R.string.JJDD_CONFIG so the service can fall back to them when started without those extras.
 * connect() starts the service with that Intent and can also bind to it. Once bound, the client
 * registers a reply Messenger, and socket events the service reports are handed to the owning
 * JJDDClient. The config methods are meant to run before connect(), because the Intent is only
 * sent then.
 */
package com.caltatec.pushsocket;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;

public class PushClient {
	
	
	/**
	 * Messenger to the bound service. It is set in onServiceConnected and cleared on disconnect,
	 * so it stays null until binding finishes.
	 */
	Messenger mService = null;
    private boolean mIsBound;
    
    PushService.LocalBinder mSerivceBinder;
    JJDDClient mClient;
    
    /**
     * Reply target created in init(). It is attached to every message sent to the service so the
     * service can register it and send events back.
     */
    Messenger mReciever = null;
    
    //SharedPreference
    private SharedPreferences.Editor editor = null;
    private SharedPreferences configParams = null;
    
    /**
     * Opens the preferences once and keeps one editor, which every config method reuses and
     * commits.
     */
    PushClient(JJDDClient client)
    {
    	this.mClient = client;
    	this.configParams = this.mClient.getSharedPreferences(mClient.getString(R.string.JJDD_CONFIG),0);
    	this.editor = configParams.edit();
    }
    
    /**
     * Must run before the reply handler can receive anything. It also replaces any configIntent
     * built earlier, which drops the extras already set on it.
     */
    void init()
    {
    	mReciever = new Messenger(new IncomingHandler());
    	this.configIntent = new Intent(this.mClient, PushService.class);
    }
    
    /*
     * Interface of connect service, should be called first
     */
    private Intent configIntent = null;
    public void config(String host, int port, int timeout, int heartDelay,
    					int reconnectDelay, String loginString, boolean enableGetOffineMessage,
    					boolean disablePushSound, int pushInterval)
    {
    	// Each config method creates the Intent lazily, so they can run in any order and all add
    	// their extras to the same Intent.
    	if(configIntent==null)
    	{
    		configIntent = new Intent(this.mClient, PushService.class);
    	}
    	configIntent.putExtra("action", "connect");
    	configIntent.putExtra("host", host);
    	configIntent.putExtra("port", port);
    	configIntent.putExtra("timeout", timeout);
    	configIntent.putExtra("heartDelay", heartDelay);
    	configIntent.putExtra("reconnectDelay", reconnectDelay);
    	configIntent.putExtra("loginString", loginString);
    	configIntent.putExtra("enableGetOffineMessage", enableGetOffineMessage);
    	configIntent.putExtra("disablePushSound", disablePushSound);
    	configIntent.putExtra("pushInterval", pushInterval);
    	// lbsPushInterval is seeded here with the raw pushInterval. A later configLbs call
    	// overwrites this extra with its own value in seconds.
    	configIntent.putExtra("lbsPushInterval", pushInterval);

    	this.editor.putString("action", "connect");
    	this.editor.putString("host", host);
    	this.editor.putInt("port", port);
    	this.editor.putInt("timeout", timeout);
    	this.editor.putInt("heartDelay", heartDelay);
    	this.editor.putInt("reconnectDelay", reconnectDelay);
    	
    	this.editor.putInt("pushInterval", pushInterval);
    	this.editor.putString("loginString", loginString);
    	
    	this.editor.putBoolean("enableGetOffineMessage", enableGetOffineMessage);
    	this.editor.putBoolean("disablePushSound", disablePushSound);
    	// commit() writes synchronously, so the values are stored before this method returns.
    	this.editor.commit();
    }

    public void configLbs(boolean lbsHttpPushEnable,boolean lbsHttpOnOpenEnable, int lbsPushInterval, double minLngDiff, double minLatDiff,int desiredAccuracy,double distanceFilter,int lbsMode,String androidConfigVersion,String cookie, int lbsProvider)
    {
    	if(configIntent==null)
    	{
    		configIntent = new Intent(this.mClient, PushService.class);
    	}
    	Common.logD("lbs",lbsHttpPushEnable + "--configLbs is socket called-->"+lbsHttpOnOpenEnable);
    	// The interval arrives in minutes and is stored and sent in seconds, so 5 becomes 300.
    	lbsPushInterval = lbsPushInterval * 60; //minutes to seconds
    	//save to config value
    	try 
    	{
    		configIntent.putExtra("lbsHttpPushEnable", lbsHttpPushEnable);
    		configIntent.putExtra("lbsPushInterval", lbsPushInterval);
    		
    		configIntent.putExtra("lbsProvider", lbsProvider);
    		
    		configIntent.putExtra("minLngDiff", minLngDiff);
    		configIntent.putExtra("minLatDiff", minLatDiff);
    		
    		configIntent.putExtra("androidConfigVersion", androidConfigVersion);
    		configIntent.putExtra("cookie", cookie);
    		configIntent.putExtra("lbsHttpOnOpenEnable", lbsHttpOnOpenEnable);
    		
    		configIntent.putExtra("desiredAccuracy", desiredAccuracy);
    		configIntent.putExtra("distanceFilter", distanceFilter);
        	
	    	
	    	// distanceFilter is stored as a float through its decimal text because the editor has
	    	// no double type. minLngDiff and minLatDiff below are kept as strings for the same
	    	// reason, and PushService.initIntentParam parses them back.
	    	this.editor.putFloat("distanceFilter", Float.valueOf(new StringBuilder().append(distanceFilter).toString()));
	    	this.editor.putInt("desiredAccuracy", desiredAccuracy);
	    	this.editor.putBoolean("lbsHttpOnOpenEnable", lbsHttpOnOpenEnable);
	    	
	    	this.editor.putBoolean("lbsHttpPushEnable", lbsHttpPushEnable);
	    	this.editor.putInt("lbsPushInterval", lbsPushInterval);
	    	this.editor.putString("minLngDiff", new StringBuilder().append(minLngDiff).toString());
	    	this.editor.putString("minLatDiff", new StringBuilder().append(minLatDiff).toString());
	    	this.editor.putInt("lbsProvider",lbsProvider);
	    	this.editor.putString("androidConfigVersion", androidConfigVersion);
	    	this.editor.putString(Common.COOKIE_KEY, cookie);
	    	this.editor.commit();
    	
	    }
	    catch(Exception e)
		{
			// A failure is only printed. Extras put before it stay on the Intent, and edits made
			// before it stay pending in the editor until a later commit.
			e.printStackTrace();
		}
    }

    
    public void configHttpPush(String UID, String sex, String token,
    						   int pushInterval, boolean httpPushEnable,
    						   String url, int status, int start, int end)
    {
    	if(configIntent==null)
    	{
    		configIntent = new Intent(this.mClient, PushService.class);
    	}
    	
    	configIntent.putExtra("httpPushUID", UID);
    	configIntent.putExtra("httpPushSex", sex);
    	configIntent.putExtra("httpPushToken", token);
    	configIntent.putExtra("httpPushInterval", pushInterval);
    	configIntent.putExtra("httpPushEnable", httpPushEnable);
    	configIntent.putExtra("httpPushURL", url);
    	// The Intent tells the service to skip the first HTTP push it parses. The stored flag
    	// below is false, so a start that reads only the preferences does not skip it.
    	configIntent.putExtra("ignoreFirstHttpPush", true);
    	configIntent.putExtra("status", status);
    	configIntent.putExtra("start", start);
    	configIntent.putExtra("end", end);
    	
    	this.editor.putString("httpPushUID", UID);
    	this.editor.putString("httpPushSex", sex);
    	this.editor.putString("httpPushToken", token);
    	this.editor.putString("httpPushURL", url);
    	
    	this.editor.putInt("httpPushInterval", pushInterval);
    	this.editor.putBoolean("httpPushEnable", httpPushEnable);
    	this.editor.putBoolean("ignoreFirstHttpPush", false);
    	this.editor.putInt("status", status);
    	this.editor.putInt("start", start);
    	this.editor.putInt("end", end);
    	this.editor.commit();
    	
    }

    /**
     * These three methods use configIntent directly, without the lazy creation, so init() or one
     * of the config methods must have run first.
     */
    public void configHeartDelay(int delayMilliSeconds)
    {
    	this.configIntent.putExtra("heartDelay", delayMilliSeconds);
    	this.editor.putInt("heartDelay", delayMilliSeconds);
    	this.editor.commit();
    }
    /**
     * Sent only in the Intent and never stored. PushService falls back to a stored "clientRunning"
     * value, and no method in this class writes that value.
     */
    public void configClientRunning(boolean mode)
    {
    	this.configIntent.putExtra("clientRunning", mode);
    }
    
    public void configSocketPushEnable(boolean enable)
    {
    	this.configIntent.putExtra("socketPushEnable", enable);
    	this.editor.putBoolean("socketPushEnable", enable);
    	this.editor.commit();
    }
    
    /**
     * Passing false binds after the start. Passing true only starts the service with the
     * configured extras.
     */
    public void connect(boolean b)
    {       
        // Establish a connection with the service.
        this.mClient.doStartService(configIntent);
        
        if(!b)
        	this.bindService();
    }
    
    /**
     * Unbinds first so the service drops this client's Messenger, then stops the service.
     */
    public void disConnect()
    {
    	this.unbindService();
    	this.stopService();
    }
    
    /**
     * Starts the service with an Intent that carries no extras, so PushService reads every setting
     * from the preferences.
     */
    public void startService()
    {
    	Intent intent = new Intent(this.mClient, PushService.class);
        this.mClient.doStartService(intent);
    }
    public void stopService()
    {
    	this.mClient.doStopService();
    }
      
    /**
     * The bound flag is set as soon as the bind is requested, before the connection callback
     * arrives.
     */
    public void bindService()
    {
    	this.mClient.doBindService(this.mConnection);
    	mIsBound = true;
    }
    
    public void unbindService()
    {
    	// Without a service Messenger nothing can be unregistered, so only the flag is cleared.
    	if(this.mService!=null)
		{
			 this.sendDataToService(PushService.MSG_UNREGISTER_CLIENT, "unregister client");
			 this.mClient.doUnbindService(this.mIsBound,this.mConnection);
		}
    	this.mIsBound = false;
    }
    
    
    /* 
     * initiate push action
     * */
    public void sendDataToService(int command, String data)
    {
    	try
    	{
    		Message msg = Message.obtain(null, command, data);
    		// replyTo lets the service add or remove this client by the same Messenger on register
    		// and unregister.
    		msg.replyTo = mReciever;
    		// If the service is not bound yet, mService is null, and the resulting exception is
    		// caught and logged like a failed send.
    		mService.send(msg);
    	}catch(Exception e)
    	{
    		Common.logE("JJDDPush", " sendDataToService:" + e.getMessage());
    	}
    }

    private ServiceConnection mConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // This is called when the connection with the service has been
            // established; wrap the binder in a Messenger and register this client.
            mService = new Messenger(service);
            // After registration the service sends socket events here instead of turning them into
            // notifications.
            sendDataToService(PushService.MSG_REGISTER_CLIENT, "register client");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mService = null;
        }
    };
    
	/**
	 * Bound to the Looper of the thread that calls init(). It forwards each socket event's string
	 * payload to the owning client's socket interface.
	 */
	class IncomingHandler extends Handler 
    {
    	@Override
    	public void handleMessage(Message msg) 
    	{
    		switch (msg.what) 
    		{
    			case PushService.SOCKET_ON_CONNECT:
    				  
    				PushClient.this.mClient.mSocketPushManager.mSocketJsInterface.onConnect((String)msg.obj);
                    break;
    			case PushService.SOCKET_ON_DATA:
    				  
    				PushClient.this.mClient.mSocketPushManager.mSocketJsInterface.onRecieve((String)msg.obj);
                    break;
                case PushService.SOCKET_ON_ERROR:
    				  
    				PushClient.this.mClient.mSocketPushManager.mSocketJsInterface.onError((String)msg.obj);
                    break;
                    
                default:
                    // Unknown codes are only logged.
                    Common.logD("JJDDPush", "PushClient: incomming message:"+msg.what);
                    super.handleMessage(msg);
    		}
    	}
    }


	
}
