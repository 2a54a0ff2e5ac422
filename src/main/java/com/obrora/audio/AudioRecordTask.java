/*
 * An AsyncTask that records mono 16-bit PCM at 8000 Hz from the microphone into a .pcm file named
 * by its start time in milliseconds. The background loop reads samples until isRecording is
 * cleared. A two-thread scheduled pool ticks every 100 ms, one runnable advancing mVoiceTimeLen
 * and stopping at mMaxVoiceLength, the other publishing the latest volume. Progress code 0 goes to
 * the time label and code 1 to the rating bar on the UI thread. onPostExecute hands the path and
 * whole seconds to the listener. Because isRecording is never set back to true, each instance
 * records only once.
 */
package com.obrora.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.widget.RatingBar;
import android.widget.TextView;

import com.caltatec.MyApp;
import com.dalvelix.AudioRecordListenner;
import com.util.UtilFolder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioRecordTask extends AsyncTask<Void, Integer, String> {

	private AudioRecordListenner mAudioRecordListenner;
	private Context mCon;
	private TextView mRecordTime;
	private RatingBar mVolumeBar;
	public static final String TAG = "AudioRecordTask";
	public static final int frequency = 8000;
	public static final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	public static final int mEncoding = AudioFormat.ENCODING_PCM_16BIT;
	public int mMinSize;
	
	private int volume;//录音音量
	/**
	 * It is volatile because stopVoice runs on the UI or timer thread while the read loop checks
	 * the flag on the background thread.
	 */
	private volatile boolean isRecording = true;
	public static int mMaxVoiceLength = 60;
	
	private long mNowTime;
	private File mRawFile;
	public static int[] mSampleRates = new int[] { 8000, 11025, 22050, 44100 };
	private AudioRecord mRecorder;
	private DataOutputStream mMp3Out;

	/**
	 * Duration measured by the timer ticks, not by counting samples. It becomes -1 when recording
	 * fails.
	 */
	public float mVoiceTimeLen = 0;

	private ScheduledThreadPoolExecutor mThreadPool;

	private ChatVoiceTimeThread mTimeThread;
	private ChatVolumeThread mVolumeThread;
	
	/** Mp3音频录制*/
    public static final int NUM_CHANNELS = 1;
    public static final int BITRATE = 128;
    public static final int QUALITY = 1;
    public static final int MODE = 1;
    
    //录制线程
	public AudioRecordTask(AudioRecordListenner mRecordListenner,TextView mRecordTime,RatingBar mVolumeBar,Context context)
	{
		this.mCon = context;
		
		mAudioRecordListenner = mRecordListenner;
		
		this.mRecordTime = mRecordTime;
		this.mVolumeBar = mVolumeBar;
	}

	private File bornFile(String suffix) {
		return new File(UtilFolder.getInstance().getIndexFolder(2), suffix);
	}

	public String recordTask() {
		mNowTime = System.currentTimeMillis();
		// The returned size is a byte count. It is reused below as both the short-array length and
		// the read size.
		mMinSize = AudioRecord.getMinBufferSize(frequency, channelConfig, mEncoding);
		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfig, mEncoding, mMinSize);
		try {
			short[] mBuffer = new short[mMinSize];
			mRawFile = bornFile(mNowTime+".pcm");
			if (!mRawFile.exists()) {
				mRawFile.createNewFile();
			}

			mMp3Out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mRawFile)));
			// The timers start just before capture begins, so the elapsed count includes the
			// recorder start-up.
			this.startVoice();
			mRecorder.startRecording();

			while (isRecording) {
				int bufferReadResult = mRecorder.read(mBuffer, 0, mMinSize);
				int v = 0;
				// volume ends as the absolute value of (sum divided by count, then halved), modulo
				// 10, giving a level from 0 to 9. For example, samples summing to 2400 over 100
				// reads give 24, then 12, and a level of 2.
				for (int i = 0; i < bufferReadResult; i++) {
				     v += (int)mBuffer[i];  
				     int volume_ = (int)(v / (float) bufferReadResult)/2;
				     volume = Math.abs(volume_) % 10;
				 }	
				
				for(int i=0;i<bufferReadResult;i++){
					// DataOutputStream writes each sample high byte first.
					mMp3Out.writeShort(mBuffer[i]);
				}
			}
		} catch (Exception e) {
			// -1 makes the window reject the clip through its len > 0 check. Message 2 is posted
			// to the app handler.
			mVoiceTimeLen = -1;
			MyApp.mHandler.sendEmptyMessage(2);
			
			e.printStackTrace();
		}finally {
			try {
				if (mMp3Out != null) {
					mMp3Out.flush();
					mMp3Out.close();
				}
				
				if (mRecorder != null) {
					// The nested finally releases the recorder even if stop throws, as it does
					// when recording never started.
					try {
						mRecorder.stop();
					} finally {
						mRecorder.release();
					}
					mRecorder = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The path is returned even after a failure. The listener then receives it with length -1.
		return mRawFile.getAbsolutePath();
	}
	
	
	@Override
	protected String doInBackground(Void... v) {
 		return this.recordTask();
	}
	
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		switch(values[0])
		{
			case 0:
				// This renders, for example, "12/60″".
				mRecordTime.setText(values[1]+"/"+mMaxVoiceLength+"″");
				break;
			case 1:
				mVolumeBar.setRating(values[1].intValue());
				break;
		}
		
		super.onProgressUpdate(values);
	}

	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The cast truncates, so 4.97 s is reported as 4.
		mAudioRecordListenner.onComplete(result,(int)mVoiceTimeLen);
	}
	
	
	public void startVoice() {
		// After stopVoice the pool is null, so a later call builds a fresh pool.
		if (mThreadPool == null) {
			mThreadPool = new ScheduledThreadPoolExecutor(2);
		}
		if (mTimeThread == null) {
			mTimeThread = new ChatVoiceTimeThread();
		}
		if (mVolumeThread == null) {
			mVolumeThread = new ChatVolumeThread();
		}
		mThreadPool.scheduleAtFixedRate(mTimeThread, 0, 100, TimeUnit.MILLISECONDS);
		mThreadPool.scheduleAtFixedRate(mVolumeThread, 0, 100, TimeUnit.MILLISECONDS);
	}
	public class ChatVoiceTimeThread implements Runnable {
		@Override
		public void run() {
			try {
				if (isRecording) {
					//按每秒变化
					if((int)(mVoiceTimeLen + 1) > (mVoiceTimeLen + 0.1f)){
						publishProgress(0,(int)mVoiceTimeLen );
					}
					mVoiceTimeLen = mVoiceTimeLen + 0.1f;
					
					// With the default 60-second limit this is about 600 ticks. Message 1 goes to
					// the app handler, then the read loop is stopped.
					if (mVoiceTimeLen >= mMaxVoiceLength) {
						MyApp.mHandler.sendEmptyMessage(1);
						stopVoice();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void stopVoice() {
		isRecording = false;
		// The null check lets stopVoice be called again, for example by touch up after the timer
		// stopped.
		if (mThreadPool != null) {
			mThreadPool.remove(mTimeThread);
			mThreadPool.remove(mVolumeThread);
			mThreadPool.shutdownNow();
			mThreadPool = null;
			mTimeThread = null;
		}
	}
	
	
	public class ChatVolumeThread implements Runnable {

		@Override
		public void run() {
			try{
				if (isRecording) {
					publishProgress(1,volume);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Tries each sample rate, each 8- or 16-bit format and mono then stereo, in that order. It
	 * returns the first recorder that initializes, or null when none does. recordTask builds its
	 * recorder directly instead of calling this.
	 */
	public AudioRecord findAudioRecord() {
		for (int rate : mSampleRates) {
			for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT }) {
				for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
					try {
						int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
						if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
							AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat, bufferSize);
							if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
								return recorder;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}
}
