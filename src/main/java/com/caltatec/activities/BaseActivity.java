/*
 * Base activity for screens with a sliding side menu hosting MenuFragment. Closing and opening the
 * menu call the showFragment and refreshMenuMsg hooks that subclasses override. onResume tells the
 * socket whether the app is in the foreground. It then repeats the password-lock check using the
 * pause and resume fields shared in MyApp, which onPause fills in.
 */
package com.caltatec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.db.XmlDB;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.main.MenuFragment;
import com.caltatec.pwd.LockScreen;
import com.menu.SlidingMenu;
import com.menu.app.SlidingFragmentActivity;
import com.socket.series.SocketHandler;
import com.socket.series.SocketWorker;
import com.solnevel.framework.util.Trace;
import com.util.ActPools;
import com.util.Phone;
import com.util.TimeHelper;

public class BaseActivity extends SlidingFragmentActivity {
	public static final String TAG = "BaseActivity";
	public MenuFragment mMenu;
	public FragmentTransaction mTransaction;
	public SlidingMenu slidingMenu;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActPools.setActiveContext(this.toString(), this);
        // The menu layout must exist before MenuFragment is placed into R.id.menu_frame.
        setBehindContentView(R.layout.menu_frame);
        
        mTransaction = this.getSupportFragmentManager().beginTransaction();
        mMenu = new MenuFragment();
        mTransaction.replace(R.id.menu_frame, mMenu);
        mTransaction.commit();
        
        slidingMenu = getSlidingMenu();
        slidingMenu.setMode(0);
        // The content stays visible over a fifth of the screen width when the menu is open, e.g.
        // 216 px on a 1080 px wide screen.
        slidingMenu.setBehindOffset(Phone.getPhone(this).getWidth() / 5);
        
        // Closing the menu lets the subclass switch the main fragment via showFragment.
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				showFragment();
			}
		});
        
        // Opening the menu lets the subclass refresh its message counts.
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				refreshMenuMsg();
			}
		}); 
        slidingMenu.setTouchModeAbove(0);
    }
    
    /**
     * No-op by default; subclasses override it.
     */
    protected void showFragment() { }
    
    protected void refreshMenuMsg() { }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	try {
			// Sends 0 when the app is in the foreground with a running socket. Sends 1 when the
			// socket runs but the foreground test fails or no context is set. Sends nothing when
			// the socket is not running. Any exception is only printed so the lock check still
			// runs.
			if (SocketHandler.mAppContext != null && ActPools.isAppOnForeground(SocketHandler.mAppContext) && SocketWorker.isSocketRunning) { 
				SocketHandler.getInstance(this).sendBackGroundMsg(0);
			} else if (SocketWorker.isSocketRunning) { 
				SocketHandler.getInstance(this).sendBackGroundMsg(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	MyApp.mOnResumeStr = this.toString();
		MyApp.mResumeTime = TimeHelper.getCurrTime()/1000;
		Trace.i("MyApp", "MyApp.mOnResumeStr: " + MyApp.mOnResumeStr);
		Trace.i("MyApp", "MyApp.mOnPauseStr: " + MyApp.mOnPauseStr);
		// With no pause recorded yet, the resume counts as a return to the same activity, so the
		// lock check can run.
		if (TextUtils.isEmpty(MyApp.mOnPauseStr))
			MyApp.mOnPauseStr = MyApp.mOnResumeStr;
		int interval = (int)(MyApp.mResumeTime - MyApp.mPauseTime);
		
		// "PWDI" minutes: 0 locks on every return, otherwise only when interval exceeds ver*60
		// seconds, e.g. 2 minutes needs more than 120 s.
		int ver = XmlDB.getInstance(this).getKeyIntValue("PWDI", 0);
		Trace.i("BaseActivity", "ver: " + ver);
		if (ver == 0) {
			if (MyApp.mOnResumeStr.equalsIgnoreCase(MyApp.mOnPauseStr)) {
				// Skips the lock when the lock screen itself is the activity being resumed.
				if (MyApp.mOnResumeStr.contains("com.caltatec.pwd.LockScreen"))
					return;
				
				// Resuming after a camera pause clears both picture flags and skips the lock once.
				if (MyApp.isPiced) {
					MyApp.isPicing = false;
					MyApp.isPiced = false;
					return;
				}

				// A lock is shown only if a "PWD" password is stored.
				if (!TextUtils.isEmpty(XmlDB.getInstance(this).getKeyStringValue("PWD", ""))) {
					Intent i = new Intent();
					i.setClass(this, LockScreen.class);
					startActivity(i);
				}
			}
		} else {
			if (interval > (ver * 60)) {
				if (MyApp.mOnResumeStr.equalsIgnoreCase(MyApp.mOnPauseStr)) {
					if (MyApp.mOnResumeStr.contains("com.caltatec.pwd.LockScreen"))
						return;
					
					if (MyApp.isPiced) {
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
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MyApp.mOnPauseStr = this.toString();
		MyApp.mPauseTime = TimeHelper.getCurrTime()/1000;
		Trace.i("MyApp", "mOnPauseStr: " + MyApp.mOnPauseStr);
		Trace.i("MyApp", "mPauseTime: " + MyApp.mPauseTime);
		// isPicing is set elsewhere before taking a picture; this turns it into the isPiced marker
		// that onResume consumes.
		if(MyApp.isPicing) {
			MyApp.isPiced = true;	
		}
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActPools.resetActiveContext(this.toString());
	}
}
