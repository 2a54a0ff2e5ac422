/*
 * Inflates one of four tip layouts and shows it as the view of the shared Toast, centred and
 * short; cancelAll hides whichever tip is showing.
 */
package com.caltatec.msg.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.caltatec.R;

/**
 * One shared Toast for the whole process, so each show replaces the view of that same toast. Only
 * the application context from the first getInstance call is kept.
 */
public class ImageToast {
	
	private Context context;
	private Toast toast;
	
	private static ImageToast instance;
	
	public static ImageToast getInstance(Context context){
		if(instance == null){
			// Later calls ignore their context and return this first instance.
			instance = new ImageToast(context.getApplicationContext());
		}
		return instance;
	}
	
	private ImageToast(Context context){
		this.context = context;
		// Gravity and duration are set once here and apply to every tip shown later.
		if(toast == null){
			toast = new Toast(context);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
	}
	
	public void ShowRecordTimeToLongToast(){
        // Each call inflates the layout again and replaces the toast's previous view before
        // showing it.
        View mTipPopView = LayoutInflater.from(context).inflate(R.layout.audio_recorder_time_exceed, null);
		toast.setView(mTipPopView);
		toast.show();
	}
	
	public void ShowRecordTimeToShortToast(){
		View mTipPopView = LayoutInflater.from(context).inflate(R.layout.audio_recorder_short_tip, null);
		toast.setView(mTipPopView);
		toast.show();
	}
	
	public void showModeInCallToast(){
		View mTipPopView = LayoutInflater.from(context).inflate(R.layout.voice_change_mode_in_call, null);
		toast.setView(mTipPopView);
		toast.show();
	}
	
	public void showModeInNormalToast(){
		View mTipPopView = LayoutInflater.from(context).inflate(R.layout.voice_change_mode_in_normal, null);
		toast.setView(mTipPopView);
		toast.show();
	}
	
	public void cancelAll(){
		toast.cancel();
	}
}
