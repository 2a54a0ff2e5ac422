/*
 * Runs the push work in the background. On each start it reads settings from the Intent, falling
 * back to the shared preferences, and decides whether the socket worker, the HTTP push worker and
 * the location push worker run. That choice depends on whether the client activity is running and
 * whether socket push is enabled. Bound clients reach the service through a Messenger whose
 * handler registers reply Messengers and passes login, send and close requests to the socket
 * worker. Socket data goes to registered clients, or becomes a notification when no client is
 * registered. HTTP push JSON updates the per-type counts in msgArray, can trigger a notification,
 * and carries control commands for the workers.
 */
package com.caltatec.pushsocket;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.caltatec.Common;
import com.caltatec.JJDDApplication;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.lbs.LbsHttpPushWorker;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service
{
	
	
	//message properties
	static final int MSG_REGISTER_CLIENT = 1;
    /**
     * These codes must match the ones PushClient sends. The codes from 10 to 12 are the ones
     * PushClient's handler forwards to its client.
     */
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SET_VALUE = 3;
    //message - socket logins
	static final int SOCKET_LOGIN = 22;
	
	//message - socket sends
	static final int SOCKET_SEND = 20;
	static final int SOCKET_CLOSE = 21;
	
	//message - Socket thread call Client
	static final int SOCKET_ON_CONNECT = 10;
	static final int SOCKET_ON_DATA = 11;
	static final int SOCKET_ON_ERROR = 12;
	
    public JJDDApplication mApp; 
    private NotificationManager mNM;

    // Unique Identification Number for the Notification.
    // We use it on Notification start, and to cancel it.
    private int NOTIFICATION = R.string.local_service_started;
    
    /**
     * Controls whether socket push runs when no client activity is running. It is set again on
     * each start command.
     */
    private boolean mSocketPushEnable = true;
    
    /**
     * When true, socket notifications do not advance the counts in msgArray, and the HTTP workers
     * are stopped.
     */
    public boolean mClientRunning = false;
    
    /**
     * When set, the next due HTTP notification is not shown. It is cleared after every HTTP parse
     * that gets through the JSON array.
     */
    public boolean mIgnoreFirstHttpPush = false;

    //SharePerference
    private SharedPreferences configParams;
    /**
     * Holds the last HTTP entry of type 11. Its title and text parts also shape socket
     * notifications of that type.
     */
    public JSONObject chatPushEntry = null;
    /**
     * Type of the most recent socket or HTTP push, used by sendDataToClient to pick the
     * notification title.
     */
    public int pushType = 0;

    private SocketWorker mSocketWorker;
    private HttpPushWorker mHttpPushWorker;
	private LbsHttpPushWorker lbsHttpPushWorker;
    ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
    int mValue = 0;
    /**
     * Last known count per push type, indexed by type 0 to 29. HTTP entries outside that range are
     * treated as commands instead.
     */
    int msgArray[] = new int[30];
    
    /**
     * Sends the event to every registered client and drops any client whose send fails.
     */
    public void sendDataToClient(int command, String data)
    {
    	Common.logD("JJDDPush", "sendDataToClient:"+data + "  mClients.size="+mClients.size());
    	// Walks backwards so that removing a dead client does not shift the index of any client
    	// still to be visited.
    	for (int i=mClients.size()-1; i>=0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, command, data));
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
                Common.logD("JJDDPush", "send message error:"+e.getMessage());
            }
        }
    	
    	// With no client left to receive the event, it becomes a notification instead. Data that
    	// parseSocketPushData does not recognise yields null and shows nothing.
    	if(mClients.size()==0)
    	{
    		String text = parseSocketPushData(data);
    		if(text!=null)
    		{
    			String title = this.getString(R.string.PUSH_TITLE);
    			if(this.pushType == 11 && chatPushEntry!=null)
    			{
    				try{
    					title = chatPushEntry.getString("title");
    				}
    				catch(JSONException e)
					{
						Common.logD("HTTPPUSH", e.getMessage());
					}
    			}
    			this.showNotification(title, text,"");
    		}
    		
    	}
    	
    }
    
    @Override
    public void onCreate() 
    {
    	
        this.mApp = (JJDDApplication)getApplication();
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        // Same preferences file PushClient writes. onStartCommand reads its values as fallbacks.
        configParams = getSharedPreferences(getString(R.string.JJDD_CONFIG),0);
        
        // initial socket work
        mSocketWorker = new SocketWorker(this);
        
        mSocketWorker.init();
        
        //initial Http push worker
        mHttpPushWorker = new HttpPushWorker(this);
        
        mHttpPushWorker.init();
		
		//initial Lbs Http push worker
		lbsHttpPushWorker = new LbsHttpPushWorker(this);
		lbsHttpPushWorker.init();
        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	
    	// Counts restart from zero on every start command, so earlier HTTP values no longer hold
    	// back a notification.
    	for(int ii=0;ii<30;ii++)msgArray[ii] = 0;
    	// A null Intent leaves every worker as it is.
    	if(intent==null)
    	{
    		return Service.START_REDELIVER_INTENT;
    	}
	    	mClientRunning = intent.getBooleanExtra("clientRunning", configParams.getBoolean("clientRunning", false));
	    	mSocketPushEnable = intent.getBooleanExtra("socketPushEnable", configParams.getBoolean("socketPushEnable", false));
	    	mIgnoreFirstHttpPush = intent.getBooleanExtra("ignoreFirstHttpPush", configParams.getBoolean("ignoreFirstHttpPush", false));
	    	// The defaults turn quiet hours on (status 1) from hour 22 to hour 10, which
	    	// showNotification applies.
	    	pushStatus = intent.getIntExtra("status", configParams.getInt("status", 1)) ;
	    	start = intent.getIntExtra("start", configParams.getInt("start", 22)) ;
	    	end = intent.getIntExtra("end", configParams.getInt("end", 10)) ;
	        // The socket worker is configured when the activity runs or socket push is enabled. It
	        // connects only if its monitor thread is not already running.
	        if(mClientRunning || mSocketPushEnable)
	        {
	        	this.mSocketWorker.config(intent);
		    	if(!this.mSocketWorker.monitorThreadRunning)
		    	{
		    		this.mSocketWorker.connect();
		    	}
	        }
	        //if activity is error closed, start all httpPush
	        if(!mClientRunning)
	        {
				
				// Activity not running: location push is stopped before reconfiguring, and
				// pushExecutorRunning is cleared before config and startPush.
				if(lbsHttpPushWorker != null)
					lbsHttpPushWorker.stopPush();
	        	
	        	//start Http push
		    	mHttpPushWorker.pushExecutorRunning = false;
		    	this.mHttpPushWorker.config(intent, configParams);
				//initial lbs worker
				this.lbsHttpPushWorker.config(intent,configParams);
		    	if(mHttpPushWorker.mHttpPushEnable){
		    		this.mHttpPushWorker.startPush();
		    	}
				if(lbsHttpPushWorker.mLbsHttpPushEnable)
				{	
					this.lbsHttpPushWorker.startPush();
				}
				// With socket push off, the socket worker is closed so only the HTTP workers
				// deliver pushes. A failure while closing is printed and ignored.
				if(this.mSocketWorker != null && !mSocketPushEnable)
				{
					try 
					{
			        	this.mSocketWorker.close();
			        }
					catch(Exception e){e.printStackTrace();}
				}
				
	        }
	        else{
	        	// Activity running: both HTTP workers stop, and the location worker is configured
	        	// from stored settings rather than from the Intent's own extras.
	        	if(this.mHttpPushWorker!=null)
	        		this.mHttpPushWorker.stopPush();
				if(this.lbsHttpPushWorker != null)
				{
					this.lbsHttpPushWorker.stopPush();
				}
				lbsHttpPushWorker.mLbsPushExecutorRunning = false;
				
				
				/************config lbs params to intent**************************/
				SharedPreferences lbsConfigParams = this.getSharedPreferences(this.getString(R.string.JJDD_CONFIG),0);
				// Overwrites the Intent's location extras with stored values, so the worker gets
				// what PushClient.configLbs last committed.
				this.initIntentParam(intent,lbsConfigParams);
				// initial lbs http worker
				this.lbsHttpPushWorker.config(intent,lbsConfigParams);
				lbsHttpPushWorker.mLbsPushExecutorRunning = false;
				// Read straight from the preferences with default true. When set, the location
				// worker runs in its client-running mode; otherwise it is stopped.
				lbsHttpPushWorker.mLbsHttpOnOpenEnable = lbsConfigParams.getBoolean("lbsHttpOnOpenEnable", true);
				if(lbsHttpPushWorker.mLbsHttpOnOpenEnable){
					lbsHttpPushWorker.startClientRunning();//running in Activity
				}else{
					if(this.lbsHttpPushWorker != null)lbsHttpPushWorker.stopPush();
				}
	        	
	        }
	        
    	// Asks the system to restart the service with the last Intent if the service is killed.
    	return Service.START_REDELIVER_INTENT;
    	    	
    }

    /**
     * Removes the notification, stops both HTTP workers and closes the socket. A failure while
     * closing is printed and ignored.
     */
    @Override
    public void onDestroy() 
    {
        // Cancel the persistent notification.
        mNM.cancel(NOTIFICATION);
        if(mHttpPushWorker!=null) mHttpPushWorker.stopPush();
        if(lbsHttpPushWorker!=null) lbsHttpPushWorker.stopPush();
        if(mSocketWorker!=null)
        {
        	try { mSocketWorker.close(); } catch(Exception e){e.printStackTrace();}
        }
        Common.logD("JJDDPush", "onDestroy() called");
    }
    
    /**
     * Clients receive the Messenger's binder, so they talk to the service only through messages
     * handled in IncomingHandler.
     */
    @Override
    public IBinder onBind(Intent intent) 
    {
    	Common.logD("JJDDPush", "onBind() called");
        return mMessenger.getBinder();
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
      
    	return super.onUnbind(intent);
    }
    class IncomingHandler extends Handler 
    {
    	@Override
    	public void handleMessage(Message msg) 
    	{
    		switch (msg.what) 
    		{
    			case MSG_REGISTER_CLIENT:
    				  
                    // A Messenger registered twice is kept twice, and each unregister removes one
                    // occurrence.
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    
                    mClients.remove(msg.replyTo);
                    break;
                //socket logins
                case SOCKET_LOGIN:
                	
                	mSocketWorker.logIn();
                	
                	break;  
              //socket sends   
                case SOCKET_SEND:
                	
                	mSocketWorker.send((String)msg.obj);
                	
                	break;
                 //socket close
                case SOCKET_CLOSE:
                	
                	if(mSocketWorker!=null)
                		mSocketWorker.close();
                	
                	break;  
                default:
                    
                    super.handleMessage(msg);
    		}
    	}
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    private final IBinder mBinder = new LocalBinder();

    /**
     * Binder giving direct access to this service instance.
     */
    public class LocalBinder extends Binder 
    {
        PushService getService() 
        {
            return PushService.this;
        }
    }

    public int pushStatus;
    public int start;
    public int end;
    /**
     * Turns socket data of the form "NOTIFY:<type>,<text>" into notification text. It returns null
     * for other prefixes, for types that do not parse as numbers, and for any type other than 0,
     * 11 and 20.
     */
    private String parseSocketPushData(String data)
    {
    	String strReturn = null;
    	
    	String[] dataArray = data.split(":");
    	    	
    	// The length check ensures that something follows the seven-character "NOTIFY:" prefix.
    	if(dataArray[0].equals("NOTIFY") && data.length() > 7)
    	{	
    		String[] u_info = data.substring(7).split(",");
    		int notifyType;
    		try
    		{
    			notifyType = Integer.parseInt(u_info[0]);
    		}
    		catch(NumberFormatException e)
    		{
    			Common.logD("JJDDPush", "invalid push type:" + e.getMessage());
    			return null;
    		}
    		// pushType is stored before the switch, so even unhandled types change the title
    		// choice in sendDataToClient.
    		this.pushType = notifyType;
    		switch(notifyType)
        	{
        	    case 0:
        	    case 20:
        		  
        	    	// The offset skips "NOTIFY:", the type field and the comma. For example,
        	    	// "NOTIFY:20,hello" gives "hello". Shorter data leaves the result null.
        	    	if(data.length() >= 8 + u_info[0].length())
        	    		strReturn = data.substring(8 + u_info[0].length());
        	    	// Counts advance only while no activity is running.
        	    	if(!mClientRunning)this.msgArray[notifyType]++;
        		  break;
        	    case 11:
        		  if(!mClientRunning)this.msgArray[notifyType]++;
        		  if(this.chatPushEntry!=null)
        		  {
        			  try{
	        			  // Builds the text from the last HTTP chat entry with the local count
	        			  // between its parts. For example, pre_text "You have ", count 3 and
	        			  // post_text " new" give "You have 3 new". A missing field leaves the
	        			  // result null.
	        			  strReturn = chatPushEntry.getString("pre_text")
								  						+this.msgArray[notifyType]
													+chatPushEntry.getString("post_text");
	        			 
        		  }
	        		  catch(NumberFormatException e)
						{
							Common.logD("HTTPPUSH", e.getMessage());
						}
        			  catch(JSONException e)
  					{
  						Common.logD("HTTPPUSH", e.getMessage());
  					}
        		  }
        		  else
        		  {
        			  // Until a chat entry arrives, the fixed text from the resources is used.
        			  strReturn = getString(R.string.PUSH_TEXT);
        		  }
        		  break;
        		}
    	}
    	return strReturn;
    }
    
    /**
     * Copies location settings from the preferences into the Intent and turns the stored strings
     * minLngDiff and minLatDiff back into doubles. PushClient.configLbs already stores
     * lbsPushInterval in seconds. Any exception, such as an unparsable number, stops the remaining
     * copies and is only printed.
     */
    public void initIntentParam(Intent configIntent, SharedPreferences lbsConfigParams)
    {
    	try 
    	{
    		configIntent.putExtra("lbsHttpPushEnable", lbsConfigParams.getBoolean("lbsHttpPushEnable", true));
    		configIntent.putExtra("lbsPushInterval", lbsConfigParams.getInt("lbsPushInterval", 1));
    		configIntent.putExtra("minLngDiff", Double.parseDouble(lbsConfigParams.getString("minLngDiff", "0.0")));
    		configIntent.putExtra("minLatDiff", Double.parseDouble(lbsConfigParams.getString("minLatDiff", "0.0")));
    		configIntent.putExtra("lbsMode", lbsConfigParams.getInt("lbsMode", 1));
    		configIntent.putExtra("androidConfigVersion", lbsConfigParams.getString("androidConfigVersion", ""));
    		configIntent.putExtra("cookie", lbsConfigParams.getString(Common.COOKIE_KEY, ""));
    		
    		configIntent.putExtra("lbsHttpOnOpenEnable", lbsConfigParams.getBoolean("lbsHttpOnOpenEnable", false));
    		configIntent.putExtra("desiredAccuracy",lbsConfigParams.getInt("desiredAccuracy", 1));
    		configIntent.putExtra("distanceFilter",lbsConfigParams.getFloat("distanceFilter", 0));
    	}
	    catch(Exception e)
		{
			e.printStackTrace();
		}
    }
    //** Parse Http Push Data 
    public void parseHttpPushData(String data)
    {
    	// Holds the last entry in the array whose value exceeds the stored count for its type.
    	// That entry is the one a notification is shown for.
    	JSONObject httpPushReturnEntry = null;
    	Common.logD("HTTPPUSH", "get Http push:" + data);
    	try
    	{
    		JSONArray entries = new JSONArray(data);
    		
    		Common.logD("HTTPPUSH", "entry length:"+entries.length());
    		int type=0;
    		for(int i=0;i<entries.length();i++)
    		{
    			JSONObject entry = entries.getJSONObject(i);
    			// Entries for any other user id are logged and skipped.
    			if(entry.getString("uid").equals(HttpPushWorker.mUID))
    			{	

    				// Types 0 to 29 are counters kept in msgArray, 31 to 36 are commands, and any
    				// other type is ignored.
    				if(entry.getInt("type")>=0 && entry.getInt("type")<30)
    				{
    					this.pushType = entry.getInt("type");
    					if(entry.getInt("type")==11) chatPushEntry = entry;
    					
    					Common.logD("HTTPPUSH", "msgArray["+entry.getInt("type")+"]:" + this.msgArray[entry.getInt("type")]);
						// A notification is due only when the count grew. For example, a stored 2
						// and a value of 5 mark the entry and the count becomes 5, so a later poll
						// with 5 again shows nothing. A smaller value still replaces the stored
						// count.
						if(entry.getInt("value")>this.msgArray[entry.getInt("type")])
						{									
								httpPushReturnEntry = entry;
								type = entry.getInt("type");
						}													
						this.msgArray[entry.getInt("type")] = entry.getInt("value");
						Common.logD("HTTPPUSH", "msgArray["+entry.getInt("type")+"]:" + this.msgArray[entry.getInt("type")]);
			    		
			    		
    				}
    				else if(entry.getInt("type")==31)    			
    				{
    					// Type 31 closes the socket worker.
    					mSocketWorker.close();
    				}
    				else if(entry.getInt("type")==32)    			
    				{
    					// Type 32 stops HTTP polling, and type 33 stops the whole service.
    					mHttpPushWorker.stopPush();
    				}
    				else if(entry.getInt("type")==33)    			
    				{
    					stopSelf();
    				}
    				else if(entry.getInt("type")==34)    			
    				{
    					// Type 34 sets a new polling interval and restarts polling so the interval
    					// takes effect.
    					this.mHttpPushWorker.mPushInterval = entry.getInt("value");
    					mHttpPushWorker.stopPush();
    					mHttpPushWorker.startPush();
    					
    				}
    				else if(entry.getInt("type")==35)    			
    				{
    					// Type 35 sets a new heartbeat delay and reconnects the socket with it.
    					mSocketWorker.mHeartDelay = entry.getInt("value");
    					mSocketWorker.close();
    					mSocketWorker.connect();
    					
    				}
        			else if(entry.getInt("type")==36)    			
    				{
    					// Type 36 with value 0 mutes push sounds, and any other value enables
    					// them.
    					if(entry.getInt("value")==0)
        				{
        					this.mSocketWorker.mDisablePushSound = true;
           				}
        				else
        				{
        					this.mSocketWorker.mDisablePushSound = false;
        				}
    					
    					
    				}
    			}
    			else
    			{  
    				Common.logD("HTTPPUSH", "returned wrong UID"+entry.getString("uid"));
    			}
    			
    			
    		}
    		
    		
    		if(httpPushReturnEntry!=null)
    		{
    			// When the skip flag is set, the due notification is dropped and the flag is
    			// cleared.
    			if(!this.mIgnoreFirstHttpPush){
	    			Common.logD("HTTPPUSH", "showing http push");
	    			// "/msg/" is the target fragment when the entry has no url.
	    			String targetUrl = "/msg/";
	    			try{
	    				targetUrl = httpPushReturnEntry.getString("url");
    				}
    					catch(JSONException e)
    					{
    						
    					}
	    			// Types 1 to 19 put the count between pre_text and post_text. Other types show
	    			// pre_text alone.
	    			if(type>0 && type<20)
	    			{
	    				this.showNotification(httpPushReturnEntry.getString("title"), httpPushReturnEntry.getString("pre_text")+httpPushReturnEntry.getInt("value")+httpPushReturnEntry.getString("post_text"),targetUrl);		
		    		}
	    			else
	    			{
	    				this.showNotification(httpPushReturnEntry.getString("title"), httpPushReturnEntry.getString("pre_text"),targetUrl);		
	    			}
    			}
    			else{
    				this.mIgnoreFirstHttpPush = false;
    			}
    		}
    		
    		// Cleared after every parse that completes, whether or not a notification was due.
    		this.mIgnoreFirstHttpPush = false;
    		
    	}
    	catch(Exception e)
    	{
    		// Any exception, such as a missing field, ends parsing here. Entries handled earlier
    		// keep their effects, no notification is shown, and mIgnoreFirstHttpPush stays as it
    		// was.
    		Common.logD("HTTPPUSH", e.getMessage());
    	}
    	
    	
    }
    /**
     * Posts a notification that reopens JJDDClient with clientRunning set and the target fragment.
     * Every call uses the same id, so each new notification replaces the previous one.
     */
    private void showNotification(String PUSH_TITLE, String PUSH_TEXT, String targetUrl) {
        CharSequence text = getText(R.string.PUSH_TICKER_TEXT);
        
        
        Notification notification ;
        // Built only to carry the ticker text and the timestamp into the builder below.
        notification = new Notification(R.drawable.notification,text,System.currentTimeMillis());
        
        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, JJDDClient.class);
        intent.putExtra("clientRunning", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fragment",targetUrl);
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending Intent, so the latest
        // push's fragment is the one opened.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        
        //Set the info for the views that show in the notification panel.

			notification = new android.support.v4.app.NotificationCompat.Builder(this).setSmallIcon(R.drawable.notification).setTicker(notification.tickerText).setWhen(notification.when).setContentTitle(PUSH_TITLE).setContentText(PUSH_TEXT).setContentIntent(contentIntent).build();

					// Sound is switched on first and removed below when a push command or the
					// quiet hours mute it.
					notification.defaults |= Notification.DEFAULT_SOUND;
					if(!this.mSocketWorker.mDisablePushSound)
					{
						// mute the sound inside the configured quiet hours
						if(this.pushStatus == 1)	
						{
							Date tt=new Date();
							// A range that does not wrap midnight: start 8 and end 18 mute hours 8
							// through 17.
							if(this.start<this.end)
							{
								if(tt.getHours()>=this.start && tt.getHours()<this.end)
								{
									notification.defaults &= ~Notification.DEFAULT_SOUND;
		
									Common.logD("HTTPPUSH", "sound is closed");
								}
							}
							else
							{
								// A range that wraps midnight: with the defaults 22 and 10, hours
								// 23 and 3 are muted and hour 12 keeps its sound. When start
								// equals end, this test mutes every hour.
								if(tt.getHours()>=this.start || tt.getHours()<this.end)
								{
									notification.defaults &= ~Notification.DEFAULT_SOUND;
									Common.logD("HTTPPUSH", "sound is closed");
								}
								
							}
						}
					}
					else
					{
						notification.defaults &= ~Notification.DEFAULT_SOUND;
						Common.logD("HTTPPUSH", "sound is closed");
					}
					
				    // Auto-cancel removes the notification once the user taps it.
				    notification.flags |= Notification.FLAG_AUTO_CANCEL;


         // Send the notification.
         // We use it later to cancel.
         mNM.notify(NOTIFICATION, notification);

    }
   
}
