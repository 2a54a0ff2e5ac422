package com.camera.ui.record;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import com.caltatec.R;
import com.solnevel.framework.util.Trace;

import java.io.File;

/**
 * Plays one video full screen. Extra "path": a local file path or an http(s)/content URL. A
 * spinner shows until the video is ready; the controller bar pauses, seeks and replays.
 */
public class VideoPlayerActivity extends Activity {

	public static final String TAG = "VideoPlayerActivity";

	private VideoView mVideoView;
	private View mLoading;
	private int mPosition;
	private boolean mResumePlay = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_player);
		mVideoView = (VideoView) findViewById(R.id.videoView);
		mLoading = findViewById(R.id.progress);
		findViewById(R.id.mBackBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String path = getIntent().getStringExtra("path");
		if (TextUtils.isEmpty(path)) {
			finish();
			return;
		}
		if (savedInstanceState != null) {
			mPosition = savedInstanceState.getInt("position");
		}
		MediaController controller = new MediaController(this);
		controller.setAnchorView(mVideoView);
		mVideoView.setMediaController(controller);
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mLoading.setVisibility(View.GONE);
				if (mPosition > 0) {
					mVideoView.seekTo(mPosition);
				}
				if (mResumePlay) {
					mVideoView.start();
				}
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mLoading.setVisibility(View.GONE);
				Trace.showShortToast(R.string.record_read_object_faild);
				finish();
				return true;
			}
		});
		if (path.startsWith("/")) {
			mVideoView.setVideoURI(Uri.fromFile(new File(path)));
		} else {
			mVideoView.setVideoURI(Uri.parse(path));
		}
		mLoading.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		if (mVideoView != null) {
			int position = mVideoView.getCurrentPosition();
			if (position > 0) {
				mPosition = position;
				mResumePlay = mVideoView.isPlaying();
			}
			mVideoView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mVideoView != null && mPosition > 0) {
			mVideoView.seekTo(mPosition);
			if (mResumePlay) {
				mVideoView.start();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("position", mPosition);
	}

	@Override
	protected void onDestroy() {
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		super.onDestroy();
	}
}
