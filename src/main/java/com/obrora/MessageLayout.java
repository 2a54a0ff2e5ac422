/*
 * A strip that inflates one 44 dp tip layout, slides it in from 70 px above, and 3 seconds later
 * slides it up 70 px and hides it. Call init before showAlphaLayout, because init builds the exit
 * animation that the handler starts.
 */
package com.obrora;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.caltatec.MyApp;
import com.caltatec.R;
import com.util.PixelDpHelper;

public class MessageLayout extends LinearLayout {

	/** 显示消息的布局*/
	private RelativeLayout mMsgLayout;
	/** 显示消息控件的动画*/
	TranslateAnimation mMegInAnim;
	
	public MessageLayout(Context context) {
		super(context);
	}
	
	public MessageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void init(Context mContext, MyApp mApp){
		// The exit moves up 70 px over 600 ms and sets the layout GONE at its end, so the strip
		// does not jump back into view.
		mMegInAnim = new TranslateAnimation(0, 0, 0, -70);
		mMegInAnim.setDuration(600);
		mMegInAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				setVisibility(GONE);
			}
		});
		mMsgLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.chat_eartip_item, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, PixelDpHelper.dip2px(mContext, 44));
		addView(mMsgLayout, params);
		setVisibility(View.GONE);
	}
	
	/**
	 * Message 0 starts the exit animation; the handler is bound to the looper of the thread that
	 * builds the view.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MessageLayout.this.startAnimation(mMegInAnim);
		}
	};
	
	
	/**
	 * 显示提示信息
	 * 显示完再隐藏
	 */
	public void showAlphaLayout() {
		setVisibility(View.VISIBLE);
		// Removing a pending message 0 restarts the 3 s countdown on repeated calls, so only the
		// last call schedules the hide.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 3000);
		
		// A translation rather than a fade, entering from 70 px above.
		TranslateAnimation aAlpha = new TranslateAnimation(0, 0, -70, 0);
		aAlpha.setDuration(600);
		
		startAnimation(aAlpha);
	}

}
