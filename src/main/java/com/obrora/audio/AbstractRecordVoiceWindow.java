/*
 * A base for a full-screen popup that records a voice clip, plays it back and hands it to a
 * subclass for upload. init inflates the layout into the popup, and the subclass must then assign
 * mRecordTime and mRatingBar, since recording, cancel and reset write to them. A touch down on a
 * view using mTouchListener starts a new AudioRecordTask and touch up stops it. The task's result
 * comes back through doneRecordVoice, which keeps the path and length for playback and upload.
 * tempAudioUrl marks the clip currently playing.
 */
package com.obrora.audio;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalravik.AudioTool;
import com.dalravik.PlayerMp3Tool;
import com.db.XmlDB;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.dalvelix.AudioPlayerListener;
import com.dalvelix.AudioRecordListenner;
import com.solnevel.framework.util.Trace;

import java.io.File;

/**
* @Description:录音通用组件逻辑
*/
public abstract class AbstractRecordVoiceWindow {

	public Context mCon;
	public View rootLayout;
	/** PopupWindow*/
	public PopupWindow popupWindow;
	/** 录音控制线程*/
	public AudioRecordTask mAudioRecordTask;
	/** 录音地址*/
	public String mAudioUrl;
	/**
	 * Whole seconds of the last accepted clip, 0 when there is none.
	 */
	private int mVoiceLen;
	
	/**
	 * Stays false until set from outside, and until then startPlayVoice only shows a toast.
	 */
	public boolean isCanListen;
	
	//自定义录音时长
	public int mRecordLength = 60;
	
	public TextView mRecordTime;
	
	public RatingBar mRatingBar;
	
	/**
	 * With value 1 a rejected recording also closes the popup.
	 */
	public int mStyle = 0;
	
	public void init(Context context,int layout)
	{
		this.mCon = context;
		rootLayout = LayoutInflater.from(context).inflate(layout, null);
		// 创建一个PopuWidow对象
		popupWindow = new PopupWindow(rootLayout, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}
	
	/****************************************************
	* @Description:开始录音
	****************************************************/
	public void startRecordVoice()
	{
		// Clearing the previous take first keeps play and upload from using an old clip while a
		// new one is recorded.
		mAudioUrl = null;
		mVoiceLen = 0;
		mAudioRecordTask = new AudioRecordTask(new AudioRecordListenner() {
			
			@Override
			public void onError() {
				
			}
			
			@Override
			public void onComplete(String path,int len) {
				doneRecordVoice(path,len);
			}
		},mRecordTime,mRatingBar,mCon);
		// This is a static field, so the limit applies to every task and is read by the timer
		// while recording.
		AudioRecordTask.mMaxVoiceLength = mRecordLength;
		mAudioRecordTask.execute();
	}
	
	/****************************************************
	* @Description:录音回调
	* @param path
	* @param len
	****************************************************/
	private void doneRecordVoice(String path,int len)
	{
		// len is the task's tenths-of-a-second count truncated to whole seconds, so a 0.9 s clip
		// arrives as 0 and is rejected. A failed recording arrives as -1 and is rejected too.
		if(!TextUtils.isEmpty(path) && len > 0){
			mAudioUrl = path;
			mVoiceLen = len;
			
			completeRecordVoice(mAudioUrl,mVoiceLen);
			
		}else{
			Trace.showShortToast(R.string.mRecordTooShort);
			if(mStyle == 1)
			{
				popupWindow.dismiss();
			}
		}
	}
	
	/**
	 * Path of the clip being played, null when nothing plays. It lets a second tap stop playback.
	 */
	private String tempAudioUrl;
	
	/****************************************************
	* @Description:开始播放
	****************************************************/
	public void startPlayVoice()
	{
		// A tap while the current clip is playing acts as a stop, making this method a play and
		// stop toggle.
		if(!TextUtils.isEmpty(tempAudioUrl) && TextUtils.equals(mAudioUrl, tempAudioUrl)){
			stopPlayVoice();
			tempAudioUrl = null;
		}else{
			if(isCanListen && !TextUtils.isEmpty(mAudioUrl)){
				File f = new File(mAudioUrl);
				if(f!= null && f.exists()){
					tempAudioUrl = mAudioUrl;
					// The marker and the playing animation are set here whether or not play finds
					// an mp3 path to start.
					play(tempAudioUrl);
					//播放的时候变化
					updateRecordAnim(true,mVoiceLen);
				}else{
					Trace.showShortToast("音频处理中，请稍候.");
				}
			}else{
				Trace.showShortToast("音频处理中，请稍候.");
			}
		}
		
	}
	/****************************************************
	* @Description:上传，回调录音文件
	****************************************************/
	public void uploadVoice()
	{
		// The current values are passed even when nothing was recorded. The popup closes only if
		// the subclass reports success.
		boolean iR =  uploadRecordVoice(mAudioUrl,mVoiceLen);
		//发送成功关闭按钮
		if(iR){
			popupWindow.dismiss();
		}
	}
	//取消录音，销毁组件，关闭资源
	public void cancelRecordVoice()
	{
		stopPlayVoice();//取消停止播放
		mRecordTime.setText("");//显示录音进度
		mRatingBar.setProgress(0);//显示录音音量
		popupWindow.dismiss();
	}
	
	/****************************************************
	* @Description:重录，重置
	****************************************************/
	public void repeatRecordVoice()
	{
		stopPlayVoice();//重录停止播放，关闭资源
		mAudioUrl = null;
		mVoiceLen = 0;
		tempAudioUrl = null;
		mRecordTime.setText("");
		mRatingBar.setProgress(0);
	}
	
	
	/****************************************************
	* @Description:播放
	* @param mVoiceUrl 音频地址
	****************************************************/
	public void play(String mVoiceUrl)
	{
		// Only paths containing ".mp3" anywhere are played. Any other path returns without sound.
		if(!TextUtils.isEmpty(mVoiceUrl)){
			if(mVoiceUrl.contains(".mp3")){
				AudioTool.playMp3(mVoiceUrl, new AudioPlayerListener() {
					
					@Override
					public void onStart() {
						
					}
					
					@Override
					public void onEnd() {
						//停止播放
						if(MyApp.gApp != null)
						{
							// "audio" is the AUDIO_SERVICE name. When playback ends the audio mode
							// goes back to in-communication with the speaker on, before the state
							// reset below.
							AudioManager am6 = (AudioManager)MyApp.gApp.getSystemService("audio");
						    if(am6 != null){
						    	Trace.i(Chat.TAG, "Reset default Mode.");
						    	am6.setMode(AudioManager.MODE_IN_COMMUNICATION);
								am6.setSpeakerphoneOn(true);
						    }
						   
						}
						stopPlayVoice();
					}
					
					@Override
					public void onError() {
						
					}
				});
			}
		}
	}
	
	/****************************************************
	* @Description:停止播放，关闭资源
	****************************************************/
	public void stopPlayVoice()
	{
		// The animation is reset even if nothing was playing, so this can be called from cancel or
		// reset at any time.
		updateRecordAnim(false,mVoiceLen);
		tempAudioUrl = null;
		PlayerMp3Tool.stopMp3();
	}
	
	/*====================abstract=============================*/
	
	/****************************************************
	* @Description:录音完成回调
	* @param mAudioUrl 录音地址
	* @param mVoiceLen 录音时长
	****************************************************/
	public abstract void completeRecordVoice(String mAudioUrl,int mVoiceLen);
	
	/****************************************************
	* @Description: 对应的动画状态，更新
	* @param isPlaying 标记状态 true播放中 false停止
	* @param len 播放时长
	****************************************************/
	public abstract void updateRecordAnim(boolean isPlaying, int len);
	
	
	/*
	 * 
	 * @param mAudioUrl 录音地址
	 * @param len 录音时长
	 * @return
	 */
	public abstract boolean uploadRecordVoice(String mAudioUrl,int len);
	
	public void show(View view)
	{
		System.out.println("parentView: "+view);
		// The view only supplies the window. The popup fills the screen from the top-left corner.
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);//parentView 为父view
		
	}
	
	public View.OnTouchListener mTouchListener = new View.OnTouchListener() {
	
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			switch(event.getAction())
	        {
	        case MotionEvent.ACTION_DOWN:
	        	v.setBackgroundResource(R.drawable.photo_voice_7_v1);
	        	if(XmlDB.getInstance(mCon).getKeyIntValue("isVoiceSendConfirm", 0)==1){
	        	}
	        	//获取录音
	        	startRecordVoice();
	            break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	        	v.setBackgroundResource(R.drawable.photo_voice_7_v1);
	        	// This only signals the task to finish. The clip arrives later through onComplete
	        	// and doneRecordVoice.
	        	mAudioRecordTask.stopVoice();
	            break;
	        }
			// Returning true on down is what keeps the up or cancel event coming to this listener.
			return true;
		}
	};
}
