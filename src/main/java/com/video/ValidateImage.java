/*
 * A screen that shows a camera preview, counts down once the user starts, samples preview frames
 * at fixed times and queues them for upload, then returns a result to its caller. onCreate reads
 * the intent parameters and binds the views, surfaceCreated opens and configures the camera, and
 * the start button records mStartTime and sends MESSAGE_START_CAPTURE. The handler then steps
 * through START_CAPTURE, a SHOW_PROGRESS tick every second, END_CAPTURE and EXIT. Meanwhile
 * previewCallback compares frame times against mStartTime, mStartPoint and mInterval to pick which
 * frames become VideoImgEntity requests.
 */
package com.video;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.solnevel.framework.util.LogDebugger;
import com.solnevel.framework.util.Trace;
import com.util.UtilFolder;
import com.util.UtilQueue;

import java.io.IOException;
import java.util.List;

public class ValidateImage extends AbstractActivity implements SurfaceHolder.Callback {
	public static final String TAG = "ValidateImage";
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private Camera mCamera;
	private ValVideoText mVideoText;
	/**
	 * Seconds elapsed since capture began; each SHOW_PROGRESS tick adds one.
	 */
	private int mCount = 0;
	/**
	 * Set once the preview callback is attached. It makes the back key ignored, and it makes
	 * initCamera restart the sampling preview if the surface is recreated.
	 */
	protected boolean isStartRecord;

	private long mStartTime;
	private long currentTime;
	/**
	 * Time of the last sampled frame; 0 means no frame has been sampled yet.
	 */
	private long mLastTime;

	private String mValidatingTip;
	private TextView mTipText;

	public static final int MESSAGE_SHOW_PROGRESS = 1;
	public static final int MESSAGE_START_CAPTURE = 0;
	public static final int MESSAGE_END_CAPTURE = 2;
	public static final int MESSAGE_EXIT = 3;

	private View mStartCapBtn;

	/**
	 * These are static, so initCamera's chosen size carries over to later instances of this
	 * screen.
	 */
	private static int previewWidth = 480;
	private static int previewHeight = 320;
	private static boolean isPreviewSizeSupported = false;
	public final static int DEFAULT_DURATION_TIME = 10000;

	public final static int DEFAULT_SAMPLE_SIZE = 2;
	public final static int DEFAULT_DELAY_TIME = 1000;
	public final static int DEFAULT_BEGIN_TIME = 4000;
	public final static int DEFAULT_LAST_TIME = 5000;
	public final static int DEFAULT_IMAGE_ROTATE = 90;
	public final static int DEFAULT_IMAGE_NUM = 5;
	public final static int DEFAULT_IMAGE_QUALITY = 100;
	public final static int CAPTURE_IMAGES_SUCCESS = 0;
	private int mFrom;

	/**
	 * Milliseconds after the start click before the first frame is sampled.
	 */
	private int mStartPoint;
	private int mImgNum;
	private int mDuration;
	private int mDelayTime;
	/**
	 * Minimum milliseconds between two sampled frames.
	 */
	private int mInterval;
	private String mIntroduce; // 拍摄视频引导文字
	private View mVideoDesLayout;
	private ImageView mHeadFrame;
	private boolean isFront; // 是否采用前置摄像头

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.validate_images);
		// This must run before findView, which reads mFrom and mIntroduce.
		getIntentParams();
		findView();
		// Empties folder index 5, the folder VideoImgEntity saves its JPEGs into.
		UtilFolder.clearTypeFolder(5);
	}

	private void findView() {
		mHeadFrame = (ImageView) findViewById(R.id.mHeadFrame);
		mVideoDesLayout = findViewById(R.id.mVideoDesLayout);
		mTipText = (TextView) findViewById(R.id.text_validate_tip);
		mStartCapBtn = (Button) findViewById(R.id.mStartCapBtn);
		mStartCapBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This is the time base for the mStartPoint check in previewCallback.
				mStartTime = System.currentTimeMillis(); //记录时间
				mVideoDesLayout.setVisibility(View.GONE);
				mHeadFrame.setVisibility(View.VISIBLE);
				mHandler.sendEmptyMessage(MESSAGE_START_CAPTURE);
			}
		});
		mVideoText = (ValVideoText) findViewById(R.id.text_validate_show);
		mVideoText.init(getWindowManager());

		mSurfaceView = (SurfaceView) findViewById(R.id.surface_validate_show);
		mSurfaceView.setFocusable(true);
		mSurfaceView.setFocusableInTouchMode(true);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		// Old platform versions need push buffers for a camera preview surface.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		if (mFrom == 1) {
			mTipText.setText(Html.fromHtml(mIntroduce));
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A failure here is only logged and mCamera may stay null, so the handler's null check
		// skips the capture.
		try {
			initCamera(holder);
		} catch (Exception e) {
			Trace.i(TAG, e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Once capture has started, the key is not passed to super, so back does not close the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && isStartRecord) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Resets the shared upload queue flags and the result list before a new session starts.
	 */
	private void getIntentParams() {
		UtilQueue.isTop = true;
		UtilQueue.isOver = false;
		VideoImgEntity.resultList.clear();
		mStartPoint = DEFAULT_BEGIN_TIME;
		mImgNum = DEFAULT_IMAGE_NUM;
		mValidatingTip = getString(R.string.validate_underway);
		mFrom = getIntent().getIntExtra("from", 0);
		switch (mFrom) {
		case 1:
			mStartPoint = getIntent().getIntExtra("beginTime", DEFAULT_BEGIN_TIME);
			mImgNum = getIntent().getIntExtra("photoNum", DEFAULT_IMAGE_NUM);
			mDuration = getIntent().getIntExtra("mDuration", DEFAULT_DURATION_TIME);
			mValidatingTip = getIntent().getStringExtra("countdownText");
			mIntroduce = getIntent().getStringExtra("intro");
			// A missing useFrontCamera extra defaults to 1, which selects the front camera.
			isFront = getIntent().getIntExtra("useFrontCamera", 1) == 1 ? true : false;
			break;
		default:
			break;
		}
		mDuration = getIntent().getIntExtra("duration", DEFAULT_DURATION_TIME);
		// The span after the start point is split evenly; with the defaults this is (10000 - 4000)
		// / 5 = 1200 ms. photoNum must be nonzero.
		mInterval = (mDuration - mStartPoint) / mImgNum;
		mDelayTime = getIntent().getIntExtra("delay_period", DEFAULT_DELAY_TIME);
	}

	private void finishCaptureImages(boolean isSuccess, int respCode) {
		Intent intent = new Intent();
		intent.putExtra("respCode", respCode);
		setResult(isSuccess ? RESULT_OK : RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Runs the capture steps in order. START begins the preview and schedules the first tick, each
	 * tick updates the countdown, END detaches frame sampling, and EXIT returns RESULT_OK.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_START_CAPTURE:
				if (mCamera != null) {
					try {
						mCamera.setPreviewCallback(previewCallback);
						mCamera.startPreview();
						isStartRecord = true;
						sendEmptyMessageDelayed(MESSAGE_SHOW_PROGRESS, 1000);
					} catch (Exception e) {
						// If starting fails, isStartRecord stays false and no ticks are scheduled.
						Trace.showShortToast(R.string.check_camera_permission);
					}
				} 
				break;
			case MESSAGE_SHOW_PROGRESS:
				mCount++;
				// With mDuration 10000 there are 10 ticks. At mCount 3 the text shows 10 - 3 = 7,
				// and at mCount 10 it switches to the finished text. mValidatingTip must hold one
				// integer format placeholder.
				if (mCount >= mDuration / 1000) {
					mVideoText.setBigText(getString(R.string.validate_over));
					mVideoText.invalidate();
					sendEmptyMessage(MESSAGE_END_CAPTURE);
				} else {
					String mCounter = String.format(mValidatingTip, (mDuration / 1000 - mCount));
					mVideoText.setBigText(mCounter);
					mVideoText.invalidate();
					sendEmptyMessageDelayed(MESSAGE_SHOW_PROGRESS, 1000);
				}
				break;
			case MESSAGE_END_CAPTURE:
				if (mCamera != null)
					mCamera.setPreviewCallback(null);
				sendEmptyMessageDelayed(MESSAGE_EXIT, mDelayTime);
				break;
			case MESSAGE_EXIT:
				finishCaptureImages(true, CAPTURE_IMAGES_SUCCESS);
				break;
			}
		}
	};

	/**
	 * With the defaults, the first frame is taken at least 4000 ms after the click, and each later
	 * one at least 1200 ms after the previous sample. mLastTime is updated before the null check,
	 * so a null frame still uses up its slot.
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			currentTime = System.currentTimeMillis();
			if (currentTime - mStartTime >= mStartPoint && (mLastTime == 0 || currentTime - mLastTime >= mInterval)) {
				mLastTime = currentTime;
				if (data == null) {
					return;
				}
				Camera.Parameters mParaCam = mCamera.getParameters();
				// Only NV21 frames are queued; the frame array is handed to the entity as is.
				if (mParaCam.getPreviewFormat() == ImageFormat.NV21) {
					VideoImgEntity mImg = new VideoImgEntity();
					mImg.mWidth = mParaCam.getPreviewSize().width;
					mImg.mHeight = mParaCam.getPreviewSize().height;
					mImg.data = data;
					UtilQueue.postRequest(mImg);
				}
			}
		}
	};

	/**
	 * @function 关闭摄像头
	 */
	private void closeCamera() {
		// The callbacks are cleared before stopping and releasing the camera, so no frame arrives
		// for a released camera. mCamera is then nulled so later checks skip it.
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.setErrorCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/** 初始化相机 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initCamera(SurfaceHolder holder) throws Exception {
		// Selecting a camera by index needs an API level above Froyo. The front camera is tried
		// unless the caller passed from 1 with useFrontCamera off.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			if (mFrom == 1) {
				if (isFront) {
					openCameraWhenGB();
				}
			} else {
				openCameraWhenGB();
			}
		}
		// If no front camera was found or requested, Camera.open picks the first back-facing
		// camera.
		if (mCamera == null) {
			mCamera = Camera.open();
		}
		mCamera.setPreviewDisplay(holder);
		Camera.Parameters params = mCamera.getParameters();
		params.setPreviewFormat(ImageFormat.NV21);
		// In portrait the preview display and the saved-image rotation are both turned 90 degrees.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			params.set("orientation", "portrait");
			mCamera.setDisplayOrientation(DEFAULT_IMAGE_ROTATE);
			params.setRotation(DEFAULT_IMAGE_ROTATE);
		}
		// Heights 320, 480 and 240 are tried in that order. Each pass keeps the width of the last
		// listed size with that height.
		List<Camera.Size> mSizes = mCamera.getParameters().getSupportedPreviewSizes();
		for (Camera.Size size : mSizes) {
			if (size.height == previewHeight) {
				previewWidth = size.width;
				isPreviewSizeSupported = true;
			}
		}
		if (!isPreviewSizeSupported) {
			previewHeight = 480;
			for (Camera.Size size : mSizes) {
				if (size.height == previewHeight) {
					previewWidth = size.width;
					isPreviewSizeSupported = true;
				}
			}
		}
		if (!isPreviewSizeSupported) {
			previewHeight = 240;
			for (Camera.Size size : mSizes) {
				if (size.height == previewHeight) {
					previewWidth = size.width;
					isPreviewSizeSupported = true;
				}
			}
		}
		// If no height matched, the camera keeps its default preview size. A rejected
		// setParameters is logged and the preview still proceeds.
		if (isPreviewSizeSupported) {
			params.setPreviewSize(previewWidth, previewHeight);
			try {
				mCamera.setParameters(params);
			} catch (Throwable e) {
				LogDebugger.exception("set parameters failed", e);
			}
		}
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {
			Trace.e(e.getMessage());
		}
		// When the surface is recreated during capture, the sampling preview is restarted.
		if (isStartRecord) {
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
		}

	}

	/**
	 * Opens the first front-facing camera; mCamera is left unchanged if there is none.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void openCameraWhenGB() {
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mCamera = Camera.open(i);
				break;
			}
		}
	}

}
