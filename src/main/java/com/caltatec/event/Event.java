/*
 * Hosts the event screen: onCreate loads a title-less layout, places a FragmentEvent in its
 * container and registers a receiver that reloads the first page of the published-events list when
 * the refresh action arrives. onPause and onResume share static fields on MyApp: screen strings,
 * pause and resume times in seconds, and picture flags. onResume uses them to decide whether to
 * open LockScreen on return. The receiver is registered in onCreate and unregistered in onDestroy,
 * so the two calls must stay paired.
 */
package com.caltatec.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Window;
import android.widget.RelativeLayout;

import com.db.XmlDB;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.pwd.LockScreen;
import com.socket.series.SocketHandler;
import com.socket.series.SocketWorker;
import com.solnevel.framework.util.Trace;
import com.util.ActPools;
import com.util.TimeHelper;

/**
 * 活动界面，包含我发起的和我参加的活动
 */
public class Event extends FragmentActivity {

	public RelativeLayout mEventLayout;
	public FragmentEvent mFragmentEvent;
	public FragmentTransaction mTransaction;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNoTitle(R.layout.event);
        findView();
        IntentFilter aIntentFilter = new IntentFilter();
        aIntentFilter.addAction("com.meiliyue.main.Home.EventRefresh");
        registerReceiver(mRefreshReceiver, aIntentFilter);
    }
	
	public void setContentViewWithNoTitle(int layoutResID) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResID);
    }
	
	public void findView() {
		// commitAllowingStateLoss commits even after state has been saved instead of throwing; the
		// fragment is tagged "Event".
		mTransaction = getSupportFragmentManager().beginTransaction();
		mEventLayout = (RelativeLayout) this.findViewById(R.id.mEventLayout);
		mFragmentEvent = new FragmentEvent();
		mTransaction.replace(R.id.mEventLayout, mFragmentEvent, "Event");
		mTransaction.commitAllowingStateLoss();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Reports foreground (0) or background (1) to the socket layer only while the socket
			// runs. Any exception is printed and swallowed so the lock check below still runs.
			if(SocketHandler.mAppContext!=null&&ActPools.isAppOnForeground(SocketHandler.mAppContext) && SocketWorker.isSocketRunning){
				SocketHandler.getInstance(this).sendBackGroundMsg(0);
			}else if(SocketWorker.isSocketRunning){
				SocketHandler.getInstance(this).sendBackGroundMsg(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Object's default toString carries the instance identity, so this string matches
		// mOnPauseStr only when this same activity instance was the last one paused.
		MyApp.mOnResumeStr = this.toString();
		
		MyApp.mResumeTime = TimeHelper.getCurrTime()/1000L;
		Trace.i("MyApp", "MyApp.mResumeTime: " + MyApp.mResumeTime);
		Trace.i("MyApp", "MyApp.mPauseTime: " + MyApp.mPauseTime);
		
		// 尚未记录暂停界面时，视为与当前界面相同
		if(TextUtils.isEmpty(MyApp.mOnPauseStr)){
			// On the very first resume this makes the strings equal. With PWDI 0 and a stored
			// password, the lock screen therefore opens at launch.
			MyApp.mOnPauseStr = MyApp.mOnResumeStr;
		}
		
		// Both times were divided by 1000 the same way, so the difference compares with PWDI*60.
		// Example: PWDI 5, paused at 1000, resumed at 1250 gives 250, which is not above 300, so
		// no lock; resumed at 1400 gives 400, which locks.
		int aTime = (int) (MyApp.mResumeTime - MyApp.mPauseTime);
		int aPwdI = XmlDB.getInstance(this).getKeyIntValue("PWDI", 0);
		
		// PWDI 0 means lock on every return to the same screen, with no time threshold.
		if(aPwdI==0){
			if(MyApp.mOnResumeStr.equalsIgnoreCase(MyApp.mOnPauseStr)){// 保证切到后台再切回来
				if(MyApp.mOnResumeStr.contains("com.caltatec.pwd.LockScreen")){
					return;
				}
				// A pause taken while isPicing was set skips the lock once and clears both flags,
				// so returning from the picture flow does not lock.
				if(MyApp.isPiced){
					MyApp.isPicing = false;
					MyApp.isPiced = false;
					return;
				}
				
				// The lock screen is started only when a password is stored.
				if(!TextUtils.isEmpty(XmlDB.getInstance(this).getKeyStringValue("PWD", ""))){
					Intent mIntent = new Intent();
					mIntent.setClass(this, LockScreen.class);
					startActivity(mIntent);
				}
			}
		}else{
			if(aTime > aPwdI*60){// 保证切到后台再切回来
				if(MyApp.mOnResumeStr.equalsIgnoreCase(MyApp.mOnPauseStr)){
					if(MyApp.mOnResumeStr.contains("com.caltatec.pwd.LockScreen")){
						return;
					}
					if(MyApp.isPiced){
						MyApp.isPicing = false;
						MyApp.isPiced = false;
						return;
					}
					
					if(!TextUtils.isEmpty(XmlDB.getInstance(this).getKeyStringValue("PWD", ""))){
						Intent mIntent = new Intent();
						mIntent.setClass(this, LockScreen.class);
						startActivity(mIntent);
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
		
		MyApp.mPauseTime = TimeHelper.getCurrTime()/1000L;

		if(MyApp.isPicing){
			MyApp.isPiced = true;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRefreshReceiver);
	}
	
	/**
	 * Reloads page 0 of the published list only once the pager adapter has created that fragment;
	 * before that the broadcast is ignored.
	 */
	BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.meiliyue.main.Home.EventRefresh".equals(action) &&(mFragmentEvent!=null && mFragmentEvent.mEventMyFragment!=null)){
            	mFragmentEvent.mEventMyFragment.sendRequest(0);
            }
        }
    };
}
