/*
 * Progress dialog with its own layout and no background dimming that can show a text label. The
 * label is revealed in the on-show callback when isShowTxt is set, either by the boolean
 * constructor or by setMessage, and is filled with mMsg when one was given.
 */
package com.obrora;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.caltatec.R;

public class GpsDialog extends ProgressDialog  {
	
	String mMsg;
	 private boolean isShowTxt =false;
	public GpsDialog(Context context, int theme) {
		super(context, theme);
	}
	public GpsDialog(Context context, boolean isShowTxt) {
		super(context);
		this.isShowTxt =isShowTxt;
	}
	
	/**
	 * Takes a String, so it overloads rather than overrides ProgressDialog's CharSequence version;
	 * it only stores the text and enables the label, which is filled on the next show.
	 */
	public void setMessage(String msg){
		isShowTxt =true;
		this.mMsg =msg;
			
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_gps);
		
		setScreenBrightness();
		
		// The label is applied on show rather than in onCreate, so a message set after creation
		// still appears the next time the dialog opens.
		this.setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				try {
					
					if(isShowTxt==true){
						TextView mLoadingTxt = (TextView) findViewById(R.id.mLoadingTxt);
						mLoadingTxt.setVisibility(View.VISIBLE);
						if(mMsg!=null)
						mLoadingTxt.setText(mMsg);
					}		
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
		});
	}
	// Removes the dimming behind the dialog
	private void setScreenBrightness() {
		Window window =this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// A dim amount of 0 leaves the content behind the dialog at full brightness.
		lp.dimAmount =0.0f;
		window.setAttributes(lp);
	} 
	
	
	
}
