/*
 * The same progress dialog built on the progress_cache layout. It clears dimming behind its window
 * and reveals the mLoadingTxt label on show when text was enabled. setMessage or the constructor
 * flag turns text on, and the message has to be set before show because the show listener reads
 * mMsg only once.
 */
package com.obrora;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.caltatec.R;

public class ProDialogCache extends ProgressDialog{
	
	AnimationDrawable mRefreshHeaderAnim;
	String mMsg;

	public ProDialogCache(Context context, int theme)
	{
		super(context, theme);
	}
	
	public ProDialogCache(Context context,boolean showTxt)
	{
		super(context);
		// The field initializer below runs before this body, so it does not overwrite the passed
		// flag.
		isShowTxt = showTxt;
	}
	private boolean isShowTxt = false;
	
	public void setMessage(String msg)
	{
		isShowTxt = true;
		mMsg = msg;
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_cache);
		setScreenBrightness();
		OnShowListener listener = new OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				try
				{
					if(isShowTxt){
						TextView mLoadingTxt = (TextView) findViewById(R.id.mLoadingTxt);
						mLoadingTxt.setVisibility(View.VISIBLE);
						if(mMsg!=null){
							mLoadingTxt.setText(mMsg);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}

			}
		};
		setOnShowListener(listener );
	}
	
	private void setScreenBrightness()  
	{  
	     Window mWindow = getWindow();  
	     WindowManager.LayoutParams mParams = mWindow.getAttributes();  
	     // 0/255 is 0.0, so the dialog leaves the activity behind it at full brightness.
	     float mBrightness = ((float) 0) / 255 ; 
	     mParams.dimAmount = mBrightness ;  
	     mWindow.setAttributes(mParams );
	}
}
