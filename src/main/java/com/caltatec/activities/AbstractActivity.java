/*
 * Base activity that tracks pause and resume across the app and shows a password lock screen when
 * the user comes back. onPause and onResume store the activity's toString and a timestamp in
 * seconds in static MyApp fields. onResume compares them with the stored "PWDI" and "PWD" values
 * to decide whether to start LockScreen. It also shows the kick-out dialog on any screen but Login
 * and dismisses the shared MyApp dialog on stop.
 */
package com.caltatec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;

import com.db.XmlDB;
import com.caltatec.MyApp;
import com.caltatec.login.Login;
import com.caltatec.pwd.LockScreen;
import com.socket.series.SocketHandler;
import com.solnevel.framework.util.Trace;
import com.util.ActPools;
import com.util.TimeHelper;
import com.obrora.ProDialog;

public class AbstractActivity extends FragmentActivity {
	public static final String TAG = "AbstractActivity";
	protected MyApp mApp;
	public ProDialog mProDialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance under its toString key; onDestroy removes the same key.
        ActPools.setActiveContext(toString(), this);
        
        mApp = (MyApp) getApplication();
        // The progress dialog cannot be dismissed by touching outside it.
        mProDialog = new ProDialog(this, false);
        mProDialog.setCanceledOnTouchOutside(false);
    }
	
	public void setContentViewWithNoTitle(int id) { 
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(id);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		MyApp.mOnPauseStr = this.toString();
		// Stored in whole seconds so onResume can subtract it from the resume time.
		MyApp.mPauseTime = TimeHelper.getCurrTime()/1000;
		Trace.i("MyApp", "mOnPauseStr: " + MyApp.mOnPauseStr);
		// A pause that happens while a picture is being taken is flagged, so the next resume skips
		// the lock.
		if(MyApp.isPicing){	
			MyApp.isPiced = true;	
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		MyApp.mOnResumeStr = this.toString();
		MyApp.mResumeTime = TimeHelper.getCurrTime()/1000;
		Trace.i("MyApp", "MyApp.mResumeTime: " + MyApp.mResumeTime);
		Trace.i("MyApp", "MyApp.mPauseTime: " + MyApp.mPauseTime);
		// Seconds spent away, e.g. pause at 1000 and resume at 1400 gives 400.
		int interval = (int)(MyApp.mResumeTime - MyApp.mPauseTime);
		
		// "PWDI" is a timeout in minutes. 0 locks on every return; 5 locks only after more than
		// 300 seconds away.
		int ver = XmlDB.getInstance(this).getKeyIntValue("PWDI", 0);
		if(ver == 0) { 
			// Pausing and resuming the same instance means the user returned to it rather than
			// moving between the app's activities.
			if(MyApp.mOnResumeStr.equalsIgnoreCase(MyApp.mOnPauseStr)) {
				if(MyApp.mOnResumeStr.contains("com.caltatec.pwd.LockScreen")) {
					return;
				}
				if(MyApp.isPiced) {	//判断拍照引起的暂停
					MyApp.isPicing = false;
					MyApp.isPiced = false;
					return;
				}	
				if (!TextUtils.isEmpty(XmlDB.getInstance(this).getKeyStringValue("PWD", ""))) {
					Intent i = new Intent();
					i.setClass(this, LockScreen.class);
					startActivity(i);
				}
			}
		} else { 
			if(interval > (ver * 60)) {
				if(MyApp.mOnResumeStr.equalsIgnoreCase(MyApp.mOnPauseStr)) {
					if(MyApp.mOnResumeStr.contains("com.caltatec.pwd.LockScreen")) {
						return;
					}
					if(MyApp.isPiced) {	//判断拍照引起的暂停
						MyApp.isPicing = false;
						MyApp.isPiced = false;
						return;
					}	
					if (!TextUtils.isEmpty(XmlDB.getInstance(this).getKeyStringValue("PWD", ""))) {
						Intent i = new Intent();
						i.setClass(this, LockScreen.class);
						startActivity(i);
					}
				}
			}
		}
		Trace.i("MyApp", "mOnResumeStr: " + MyApp.mOnResumeStr);
		
		// Closes the socket before showing the kick-out dialog.
		if(!(this instanceof Login)) { 
			if(MyApp.isKickOut) { 
				Trace.i("Home", "AbstractActivity showKickOutDialog");
				SocketHandler.getInstance(this).closeSocket();
				
				MyApp.showKickOutDialog2Home(MyApp.mKickOutDes, this);
			}
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The shared dialog is cleared only if it was showing; a hidden one is kept.
		if(MyApp.mDialog != null) {
			if(MyApp.mDialog.isShowing()) {
				MyApp.mDialog.dismiss();
				MyApp.mDialog = null;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActPools.resetActiveContext(this.toString());
	}
}
