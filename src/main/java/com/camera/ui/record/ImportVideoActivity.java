package com.camera.ui.record;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.VideoView;

import com.camera.ui.record.views.SeekBarWithTwoThumb;
import com.caltatec.R;
import com.solnevel.framework.util.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Picks a video from the device and lets the user cut a part of its first ten seconds with the
 * two-thumb bar (at least three seconds, as the bar enforces). The part is copied to a new MP4
 * without re-encoding (cut at the key frame before the start) and returned to the caller as
 * extra "path" (with "duration" in ms). Extras "minTime"/"maxTime" (ms) come from the recorder.
 */
public class ImportVideoActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "ImportVideoActivity";
	private static final int REQUEST_PICK = 1;
	/** Milliseconds the bar's full width stands for (SeekBarWithTwoThumb.MAX_SEC). */
	private static final int BAR_MS = 10000;

	private VideoView mVideoView;
	private SeekBarWithTwoThumb mSeekBar;
	private TextView mRangeTxt;

	private String mSource;
	private long mDurationMs;
	private long mStartMs, mEndMs;
	private long mMinMs, mMaxMs;

	/**
	 * The bar reports drags here: arg1 is the left thumb's x, arg2 the right thumb's x (the other
	 * one is 0). Positions turn into the cut's start and end and the player jumps to the start.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int width = mSeekBar.getWidth();
			if (width <= 0 || mDurationMs <= 0) {
				return;
			}
			if (msg.arg1 > 0) {
				int x = msg.arg1 - mSeekBar.getThumbHalfWidth();
				mStartMs = Math.max(0, (long) x * BAR_MS / width);
				mVideoView.seekTo((int) mStartMs);
			}
			if (msg.arg2 > 0) {
				mEndMs = Math.min(mDurationMs, (long) msg.arg2 * BAR_MS / width);
			}
			if (mEndMs <= mStartMs) {
				mEndMs = Math.min(mDurationMs, mStartMs + mMinMs);
			}
			showRange();
		}
	};

	/** Keeps playback inside the chosen part. */
	private final Runnable mLoop = new Runnable() {
		@Override
		public void run() {
			if (mVideoView.isPlaying() && mVideoView.getCurrentPosition() >= mEndMs) {
				mVideoView.seekTo((int) mStartMs);
			}
			handler.postDelayed(this, 200);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_import_video);
		mMinMs = getIntent().getLongExtra("minTime", 3000);
		mMaxMs = getIntent().getLongExtra("maxTime", BAR_MS);
		mVideoView = (VideoView) findViewById(R.id.videoView);
		mSeekBar = (SeekBarWithTwoThumb) findViewById(R.id.drag_handle);
		mRangeTxt = (TextView) findViewById(R.id.mRecordTime);
		TextView title = (TextView) findViewById(R.id.mTitle);
		title.setText(R.string.record_camera_import_video_title);
		findViewById(R.id.mBackBtn).setOnClickListener(this);
		findViewById(R.id.mNextBtn).setOnClickListener(this);
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(true);
				mVideoView.seekTo((int) mStartMs);
				mVideoView.start();
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Trace.showShortToast(R.string.record_camera_import_video_faild);
				return true;
			}
		});

		if (savedInstanceState != null && savedInstanceState.getString("source") != null) {
			openVideo(savedInstanceState.getString("source"));
		} else {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("video/*");
			startActivityForResult(Intent.createChooser(pick, getString(R.string.record_camera_import_video_choose)),
					REQUEST_PICK);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("source", mSource);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PICK) {
			return;
		}
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			finish();
			return;
		}
		final Uri uri = data.getData();
		final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.record_camera_progress_message),
				true, false);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return localPath(uri);
			}

			@Override
			protected void onPostExecute(String path) {
				if (!isFinishing()) {
					dialog.dismiss();
				}
				if (path == null) {
					Trace.showShortToast(R.string.record_camera_import_video_faild);
					finish();
				} else {
					openVideo(path);
				}
			}
		}.execute();
	}

	/** A readable file path for the picked video; content without one is copied to the cache. */
	private String localPath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, new String[] { MediaStore.Video.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
					return path;
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "query " + uri, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		File copy = new File(videoDir(), "import_" + System.currentTimeMillis() + ".mp4");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(copy);
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return copy.getAbsolutePath();
		} catch (IOException e) {
			Log.w(TAG, "copy " + uri, e);
			copy.delete();
			return null;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				Log.w(TAG, "close", e);
			}
		}
	}

	private void openVideo(String path) {
		mSource = path;
		mDurationMs = duration(path);
		if (mDurationMs <= 0) {
			Trace.showShortToast(R.string.record_camera_import_video_faild);
			finish();
			return;
		}
		if (mDurationMs < mMinMs) {
			Trace.showShortToast("视频太短，请至少录制" + (mMinMs / 1000) + "秒");
			finish();
			return;
		}
		mStartMs = 0;
		mEndMs = Math.min(mDurationMs, BAR_MS);
		mSeekBar.setVideoSec(mDurationMs);
		mSeekBar.requestLayout();
		showRange();
		mVideoView.setVideoPath(path);
		handler.removeCallbacks(mLoop);
		handler.post(mLoop);
	}

	private static long duration(String path) {
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try {
			r.setDataSource(path);
			String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return d == null ? 0 : Long.parseLong(d);
		} catch (RuntimeException e) {
			Log.w(TAG, "duration of " + path, e);
			return 0;
		} finally {
			try {
				r.release();
			} catch (Exception e) {
				// already released
			}
		}
	}

	private void showRange() {
		mRangeTxt.setText(String.format(Locale.US, "%.1fs", (mEndMs - mStartMs) / 1000f));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBackBtn:
			finish();
			break;
		case R.id.mNextBtn:
			if (mSource != null) {
				cut();
			}
			break;
		}
	}

	private void cut() {
		mVideoView.pause();
		final long start = mStartMs, end = Math.min(mEndMs, mStartMs + mMaxMs);
		if (start == 0 && end >= mDurationMs) {
			// the whole video was kept
			deliver(mSource, end);
			return;
		}
		if (Build.VERSION.SDK_INT < 18) {
			Trace.showShortToast(R.string.record_camera_import_video_faild);
			return;
		}
		final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.record_camera_progress_message),
				true, false);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				File out = new File(videoDir(), "cut_" + System.currentTimeMillis() + ".mp4");
				try {
					trim(mSource, out.getAbsolutePath(), start * 1000, end * 1000);
					return out.getAbsolutePath();
				} catch (Exception e) {
					Log.w(TAG, "cut failed", e);
					out.delete();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String path) {
				if (!isFinishing()) {
					dialog.dismiss();
				}
				if (path == null) {
					Trace.showShortToast(R.string.record_camera_import_video_faild);
				} else {
					deliver(path, end - start);
				}
			}
		}.execute();
	}

	private void deliver(String path, long durationMs) {
		Intent data = new Intent();
		data.putExtra("path", path);
		data.putExtra("duration", durationMs);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Copies the audio and video samples between startUs and endUs into a new MP4, starting from
	 * the key frame at or before startUs; times are shifted to begin at zero.
	 */
	@TargetApi(18)
	private static void trim(String src, String dst, long startUs, long endUs) throws IOException {
		MediaExtractor extractor = new MediaExtractor();
		MediaMuxer muxer = null;
		try {
			extractor.setDataSource(src);
			muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			int count = extractor.getTrackCount();
			int[] trackMap = new int[count];
			int bufferSize = 1024 * 1024;
			for (int i = 0; i < count; i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				trackMap[i] = -1;
				if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
					extractor.selectTrack(i);
					trackMap[i] = muxer.addTrack(format);
					if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
						bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
					}
				}
			}
			muxer.setOrientationHint(rotation(src));
			ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			muxer.start();
			long base = -1;
			while (true) {
				info.offset = 0;
				info.size = extractor.readSampleData(buffer, 0);
				if (info.size < 0) {
					break;
				}
				long time = extractor.getSampleTime();
				if (time > endUs) {
					break;
				}
				int track = trackMap[extractor.getSampleTrackIndex()];
				if (base < 0) {
					base = time;
				}
				if (track >= 0 && time >= base) {
					info.presentationTimeUs = time - base;
					info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
							? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
					muxer.writeSampleData(track, buffer, info);
				}
				extractor.advance();
			}
			muxer.stop();
		} finally {
			if (muxer != null) {
				try {
					muxer.release();
				} catch (IllegalStateException e) {
					Log.w(TAG, "muxer release", e);
				}
			}
			extractor.release();
		}
	}

	@TargetApi(17)
	private static int rotation(String src) {
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try {
			r.setDataSource(src);
			String value = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			return value == null ? 0 : Integer.parseInt(value);
		} catch (RuntimeException e) {
			return 0;
		} finally {
			try {
				r.release();
			} catch (Exception e) {
				// already released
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

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		mVideoView.stopPlayback();
		super.onDestroy();
	}
}
