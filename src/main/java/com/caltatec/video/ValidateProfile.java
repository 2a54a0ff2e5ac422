/*
 * Records a timed video, from the front camera when there is one, into the cache file video.mp4
 * and returns a result code to the activity that started it. onCreate holds a screen wake lock and
 * posts message 0 after one second. The handler then runs a worker that reads duration, frameRate,
 * width and height from the params JSON, prepares the file and starts recording with H.264/AMR-NB,
 * or with default encoders if that throws. Message 1, posted duration ms later, stops recording
 * and finishes with RECORD_SUCCESS. stop, onStop and the worker's setup block all lock the
 * activity, and the stopped flag keeps the worker from starting once the activity has stopped.
 */
package com.caltatec.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.caltatec.Common;
import com.caltatec.R;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateProfile extends Activity {
	protected static final String TAG = "UploadUtil";
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;
	private Camera camera;
	private ValVideoText tv;
	private MediaRecorder recorder;
	private File myRecAudioFile;
	private boolean isPlaying = false;
	private PowerManager.WakeLock wakeLock;
	private int duration;
	private int frameRate;
	private int width;
	private int height;
	private String param;
	private boolean stopped = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		PowerManager pMgr = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = pMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "SystemSet");
		wakeLock.acquire();
		mSurfaceView = (SurfaceView) findViewById(R.id.videoView);
		tv = (ValVideoText) findViewById(R.id.valVideoAlert);
		tv.init(getWindowManager());
		param = this.getIntent().getStringExtra("params");
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Recording starts on a worker thread one second after creation; onStop removes this
		// message if it has not fired yet.
		mHandler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mHandler.removeMessages(0);
		// Holding the activity lock means the worker cannot be partway between opening the camera
		// and starting the recorder while this runs.
		synchronized (this) {
			stopped = true;
			stop(true);
		}
		// 6 is the value of BROKEN_OUT; leaving the screen always ends the activity with
		// RESULT_CANCELED.
		finishSelf(true, 6);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	private void initCamera() {
		// Camera.getNumberOfCameras and CameraInfo need API 9. Older devices, and devices without
		// a front camera, fall back to the default camera.
		if (Build.VERSION.SDK_INT > 8) {
			int cameraCount = 0;
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			cameraCount = Camera.getNumberOfCameras();
			for (int i = 0; i < cameraCount; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					camera = Camera.open(i);
					break;
				}
			}
		}
		if (camera == null) {
			camera = Camera.open();
		}
		// Unlocking lets MediaRecorder.setCamera take the camera; stop locks it again before
		// release.
		camera.unlock();
	}

	private void initRecord(boolean encode) {
		recorder = new MediaRecorder();// 创建mediarecorder对象
		recorder.reset();
		recorder.setCamera(camera);
		recorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		// MediaRecorder needs the sources set before the output format, and the encoders, frame
		// rate, size and file set after it. A different order throws IllegalStateException.
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);// 设置录制视频源为Camera(相机)
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		if (encode) {
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		} else {
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		}
		recorder.setVideoFrameRate(frameRate);
		recorder.setVideoSize(width, height);
		recorder.setOutputFile(myRecAudioFile.getAbsolutePath());// 设置录制视频文件的输出路径

	}

	private synchronized void stop(boolean force) {
		this.isPlaying = false;
		// recorder.stop is called only for a normal finish, where it completes the MP4. Forced
		// paths skip it because the recorder may never have started.
		if(!force){
			recorder.stop();
		}
		if (recorder != null) {
			recorder.reset(); // You can reuse the object by going back to setAudioSource() step
			recorder.release(); // Now the object cannot be reused
			recorder = null;
		}
		if (camera != null) {
			camera.lock();
			camera.release();
			camera = null;
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				new Thread(run).start();
				break;
			case 1:
				// Every stop clears isPlaying, so a message 1 that arrives after onStop or after a
				// failed start does nothing.
				if(isPlaying){
					stop(false);
					finishSelf(false, VideoManager.RECORD_SUCCESS);
				}
				break;
			default:
				break;
			}
		}
	};

	Runnable run = new Runnable() {

		@Override
		public void run() {
			try {

				Common.logD("thread------>" + Thread.currentThread());
				// 将字符串转换为一个json对象
				JSONObject jsonObject = new JSONObject(param);
				// duration is in milliseconds, since it is passed straight to
				// sendEmptyMessageDelayed.
				duration = jsonObject.getInt("duration");
				frameRate = jsonObject.getInt("frameRate");
				width = jsonObject.getInt("width");
				height = jsonObject.getInt("height");
			} catch (JSONException e1) {
				finishSelf(true, VideoManager.JSON_ERROR);
				return;
			}
			try {
				myRecAudioFile = new File(Common.mCachePath, "video.mp4");
				if (myRecAudioFile.exists()) {
					myRecAudioFile.delete();
				}
				myRecAudioFile.createNewFile();// 创建File
			} catch (IOException e) {
				finishSelf(true, VideoManager.MEDIA_UNMOUNTED);
				return;
			}
			synchronized (ValidateProfile.this) {
				// onStop may have run while the JSON and the file were being handled; without this
				// check the camera would open after the activity had stopped.
				if (stopped) {
					return;
				}
				try {
					initCamera();
					initRecord(true);
					recorder.prepare();// 准备录制
					recorder.start();// 开始录制
					isPlaying = true;
					mHandler.sendEmptyMessageDelayed(1, duration);
				} catch (Exception e) {
					// The half-set-up camera and recorder are released before the retry with
					// default encoders; a second failure ends with RECORD_ERROR.
					stop(true);
					try {
						initCamera();
						initRecord(false);
						recorder.prepare();// 准备录制
						recorder.start();// 开始录制
						isPlaying = true;
						mHandler.sendEmptyMessageDelayed(1, duration);
					} catch (Exception e1) {
						stop(true);
						finishSelf(true, VideoManager.RECORD_ERROR);
						return;
					}
				}
			}
		}
	};

	private void finishSelf(boolean error, int respCode) {
		Intent intent = new Intent();
		intent.putExtra("respCode", respCode);
		// respCode carries the detail; the result code only separates an error (RESULT_CANCELED)
		// from success.
		setResult(error ? RESULT_CANCELED : RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key is swallowed so a recording cannot be left this way; other keys get normal
		// handling.
		case KeyEvent.KEYCODE_BACK:// 拦截返回按键
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
