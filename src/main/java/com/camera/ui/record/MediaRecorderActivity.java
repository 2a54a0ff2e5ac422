package com.camera.ui.record;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltatec.R;
import com.solnevel.framework.util.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Records a short video with the camera (or takes one from ImportVideoActivity) for my home.
 * Extras (strings, from the web page): "minTime"/"maxTime" (seconds; values above 1000 are read
 * as milliseconds; default 3 and 10), "url" (upload address), "postData" ("a=1&b=2" form fields),
 * "video_filename" (form field of the video), "filename" (field of a cover picture taken from
 * the first frame) and "blur_filename" (field of a blurred copy of that cover). "Next" hands
 * them on to FragmentHome.refreshVideo, which uploads them, and ends with RESULT_OK.
 */
public class MediaRecorderActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback {

	public static final String TAG = "MediaRecorderActivity";
	private static final int REQUEST_IMPORT = 1;

	private SurfaceView mSurfaceView;
	private SurfaceHolder mHolder;
	private TextView mTimeTxt;
	private ProgressBar mProgress;
	private Button mRecordBtn, mSwitchBtn, mImportBtn, mUploadBtn, mReRecordBtn, mPlayBtn;

	private Camera mCamera;
	private int mCameraId;
	private MediaRecorder mRecorder;
	private boolean mRecording;
	private long mRecordStart;
	private File mVideoFile;
	private boolean mHaveVideo;
	private long mDurationMs;

	private long mMinMs, mMaxMs;
	private final Handler mHandler = new Handler();

	private final Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			if (!mRecording) {
				return;
			}
			long elapsed = SystemClock.elapsedRealtime() - mRecordStart;
			showTime(elapsed);
			mHandler.postDelayed(this, 100);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_media_recorder);
		mMinMs = readMs(getIntent().getStringExtra("minTime"), 3000);
		mMaxMs = Math.max(mMinMs, readMs(getIntent().getStringExtra("maxTime"), 10000));

		mSurfaceView = (SurfaceView) findViewById(R.id.surface_validate_show);
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mTimeTxt = (TextView) findViewById(R.id.mRecordTime);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mProgress.setMax((int) mMaxMs);
		findViewById(R.id.mBackBtn).setOnClickListener(this);
		mRecordBtn = (Button) findViewById(R.id.mStartCapBtn);
		mSwitchBtn = (Button) findViewById(R.id.mPlusCamera);
		mImportBtn = (Button) findViewById(R.id.mShowAlbum);
		mUploadBtn = (Button) findViewById(R.id.mNextBtn);
		mReRecordBtn = (Button) findViewById(R.id.mVoiceReRecordBtn);
		mPlayBtn = (Button) findViewById(R.id.videoPlay);
		mRecordBtn.setOnClickListener(this);
		mSwitchBtn.setOnClickListener(this);
		mImportBtn.setOnClickListener(this);
		mUploadBtn.setOnClickListener(this);
		mReRecordBtn.setOnClickListener(this);
		mPlayBtn.setOnClickListener(this);
		mSwitchBtn.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
		showTime(0);
		updateButtons();
	}

	/** Seconds (or milliseconds above 1000) to milliseconds. */
	private static long readMs(String value, long def) {
		if (TextUtils.isEmpty(value)) {
			return def;
		}
		try {
			double v = Double.parseDouble(value.trim());
			if (v <= 0) {
				return def;
			}
			return v > 1000 ? (long) v : (long) (v * 1000);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private void showTime(long elapsedMs) {
		mTimeTxt.setText(String.format(Locale.US, "%.1f/%ds", elapsedMs / 1000f, mMaxMs / 1000));
		mProgress.setProgress((int) Math.min(elapsedMs, mMaxMs));
	}

	private void updateButtons() {
		mRecordBtn.setVisibility(mHaveVideo ? View.GONE : View.VISIBLE);
		mRecordBtn.setSelected(mRecording);
		mImportBtn.setVisibility(mHaveVideo || mRecording ? View.GONE : View.VISIBLE);
		mSwitchBtn.setEnabled(!mRecording);
		int done = mHaveVideo ? View.VISIBLE : View.GONE;
		mUploadBtn.setVisibility(done);
		mReRecordBtn.setVisibility(done);
		mPlayBtn.setVisibility(done);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBackBtn:
			finish();
			break;
		case R.id.mStartCapBtn:
			if (mRecording) {
				if (SystemClock.elapsedRealtime() - mRecordStart < mMinMs) {
					Trace.showShortToast("视频太短，请至少录制" + (mMinMs / 1000) + "秒");
				} else {
					stopRecording(true);
				}
			} else {
				startRecording();
			}
			break;
		case R.id.mPlusCamera:
			mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
			releaseCamera();
			openCamera();
			break;
		case R.id.mShowAlbum:
			Intent i = new Intent(this, ImportVideoActivity.class);
			i.putExtra("minTime", mMinMs);
			i.putExtra("maxTime", mMaxMs);
			startActivityForResult(i, REQUEST_IMPORT);
			break;
		case R.id.mVoiceReRecordBtn:
			deleteOwnVideo();
			mHaveVideo = false;
			showTime(0);
			updateButtons();
			break;
		case R.id.videoPlay:
			Intent play = new Intent(this, VideoPlayerActivity.class);
			play.putExtra("path", mVideoFile.getAbsolutePath());
			startActivity(play);
			break;
		case R.id.mNextBtn:
			upload();
			break;
		}
	}

	// ---- camera and recording ----

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mRecording) {
			stopRecording(false);
		}
		releaseCamera();
	}

	private void openCamera() {
		if (mCamera != null || mHolder.getSurface() == null || !mHolder.getSurface().isValid()) {
			return;
		}
		try {
			mCamera = Camera.open(mCameraId);
			mCamera.setDisplayOrientation(displayOrientation());
			Camera.Parameters params = mCamera.getParameters();
			List<String> focus = params.getSupportedFocusModes();
			if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				mCamera.setParameters(params);
			}
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.w(TAG, "camera open failed", e);
			releaseCamera();
			Trace.showShortToast(R.string.record_camera_init_faild);
			finish();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
			} catch (RuntimeException e) {
				Log.w(TAG, "stopPreview", e);
			}
			mCamera.release();
			mCamera = null;
		}
	}

	private Camera.CameraInfo cameraInfo() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		return info;
	}

	private int screenDegrees() {
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	private int displayOrientation() {
		Camera.CameraInfo info = cameraInfo();
		int degrees = screenDegrees();
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	/** Rotation written into the file so players show it upright. */
	private int recordOrientation() {
		Camera.CameraInfo info = cameraInfo();
		int degrees = screenDegrees();
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (info.orientation + degrees) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	private CamcorderProfile profile() {
		int[] qualities = { CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_LOW };
		for (int q : qualities) {
			if (CamcorderProfile.hasProfile(mCameraId, q)) {
				return CamcorderProfile.get(mCameraId, q);
			}
		}
		return CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH);
	}

	private void startRecording() {
		if (mCamera == null) {
			openCamera();
			if (mCamera == null) {
				return;
			}
		}
		mVideoFile = new File(videoDir(), "record_" + System.currentTimeMillis() + ".mp4");
		mRecorder = new MediaRecorder();
		try {
			mCamera.unlock();
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setProfile(profile());
			mRecorder.setOrientationHint(recordOrientation());
			mRecorder.setMaxDuration((int) mMaxMs);
			mRecorder.setOutputFile(mVideoFile.getAbsolutePath());
			mRecorder.setPreviewDisplay(mHolder.getSurface());
			mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && mRecording) {
						stopRecording(true);
					}
				}
			});
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			Log.w(TAG, "record start failed", e);
			releaseRecorder();
			deleteOwnVideo();
			Trace.showShortToast(R.string.record_camera_init_faild);
			return;
		}
		mRecording = true;
		mRecordStart = SystemClock.elapsedRealtime();
		mHandler.post(mTicker);
		updateButtons();
	}

	/**
	 * @param keep false drops the clip (the screen is going away mid-recording)
	 */
	private void stopRecording(boolean keep) {
		mRecording = false;
		mHandler.removeCallbacks(mTicker);
		boolean ok = true;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// nothing was recorded yet
			Log.w(TAG, "record stop failed", e);
			ok = false;
		}
		releaseRecorder();
		if (ok && keep && mVideoFile.length() > 0) {
			mHaveVideo = true;
			mDurationMs = Math.min(SystemClock.elapsedRealtime() - mRecordStart, mMaxMs);
			showTime(mDurationMs);
		} else {
			deleteOwnVideo();
			if (keep) {
				Trace.showShortToast(R.string.record_camera_save_faild);
			}
		}
		updateButtons();
	}

	private void releaseRecorder() {
		if (mRecorder != null) {
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
		}
		if (mCamera != null) {
			try {
				mCamera.lock();
			} catch (RuntimeException e) {
				Log.w(TAG, "camera lock", e);
			}
		}
	}

	private File videoDir() {
		File dir = getExternalCacheDir();
		if (dir == null) {
			dir = getCacheDir();
		}
		dir = new File(dir, "video");
		dir.mkdirs();
		return dir;
	}

	/** Deletes the current clip when this screen recorded it (an imported copy too). */
	private void deleteOwnVideo() {
		if (mVideoFile != null && mVideoFile.getAbsolutePath().startsWith(videoDir().getAbsolutePath())) {
			mVideoFile.delete();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMPORT && resultCode == RESULT_OK && data != null) {
			String path = data.getStringExtra("path");
			if (!TextUtils.isEmpty(path) && new File(path).exists()) {
				mVideoFile = new File(path);
				mHaveVideo = true;
				mDurationMs = data.getLongExtra("duration", 0);
				showTime(mDurationMs);
				updateButtons();
			}
		}
	}

	@Override
	protected void onPause() {
		if (mRecording) {
			stopRecording(false);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		releaseCamera();
		super.onDestroy();
	}

	// ---- hand-on ----

	/**
	 * Makes the cover (the clip's first frame) and its blurred copy, then hands the clip, both
	 * pictures and the page's extras to my home (broadcast "mHomeVideoRefresh"), which uploads them.
	 */
	private void upload() {
		final String url = getIntent().getStringExtra("url");
		if (TextUtils.isEmpty(url) || mVideoFile == null) {
			Trace.showShortToast(R.string.record_camera_save_faild);
			return;
		}
		final ProgressDialog dialog = ProgressDialog.show(this, null,
				getString(R.string.record_camera_progress_message), true, false);
		final File video = mVideoFile;
		new AsyncTask<Void, Void, File[]>() {
			@Override
			protected File[] doInBackground(Void... params) {
				return makePictures(video);
			}

			@Override
			protected void onPostExecute(File[] pictures) {
				dismiss(dialog);
				if (pictures == null) {
					Trace.showShortToast(R.string.record_camera_save_faild);
					return;
				}
				Intent data = new Intent("mHomeVideoRefresh");
				data.putExtras(getIntent());
				data.putExtra("path", video.getAbsolutePath());
				data.putExtra("photoPath", pictures[0].getAbsolutePath());
				data.putExtra("coverPath", pictures[1].getAbsolutePath());
				data.putExtra("video_seconds", (int) mDurationMs);
				sendBroadcast(data);
				setResult(RESULT_OK);
				finish();
			}
		}.execute();
	}

	/** The cover and its blurred copy, or null when the clip gives no frame. */
	private File[] makePictures(File video) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap cover;
		try {
			retriever.setDataSource(video.getAbsolutePath());
			cover = retriever.getFrameAtTime(0);
		} catch (RuntimeException e) {
			Log.w(TAG, "no frame in " + video, e);
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				Log.w(TAG, "retriever release", e);
			}
		}
		if (cover == null) {
			return null;
		}
		String base = video.getName().replace(".mp4", "");
		File[] pictures = { new File(videoDir(), base + "_cover.jpg"), new File(videoDir(), base + "_blur.jpg") };
		Bitmap blur = blur(cover);
		boolean ok = saveJpeg(cover, pictures[0]) && saveJpeg(blur, pictures[1]);
		blur.recycle();
		cover.recycle();
		return ok ? pictures : null;
	}

	/** Blurs by shrinking to 1/16 with filtering twice and scaling back up. */
	private static Bitmap blur(Bitmap src) {
		int w = Math.max(1, src.getWidth() / 16);
		int h = Math.max(1, src.getHeight() / 16);
		Bitmap small = Bitmap.createScaledBitmap(src, w * 2, h * 2, true);
		Bitmap smaller = Bitmap.createScaledBitmap(small, w, h, true);
		Bitmap out = Bitmap.createScaledBitmap(smaller, src.getWidth(), src.getHeight(), true);
		small.recycle();
		if (smaller != out) {
			smaller.recycle();
		}
		return out;
	}

	private static boolean saveJpeg(Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			Log.w(TAG, "save " + file + " failed", e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.w(TAG, "close", e);
				}
			}
		}
	}

	private void dismiss(ProgressDialog dialog) {
		if (dialog.isShowing() && !isFinishing()) {
			dialog.dismiss();
		}
	}
}
