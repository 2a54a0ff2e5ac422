package com.dalravik;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.dalvelix.AudioPlayerListener;

/**
 * Plays one MP3 clip at a time (a local path or an http(s) URL) with MediaPlayer. Starting a
 * clip stops the one before it. The clip plays on the voice-call stream, so the speakerphone
 * or earpiece choice AudioTool makes before playing decides where it is heard.
 */
public class PlayerMp3Tool {

	private static final String TAG = "PlayerMp3Tool";

	private static final Object sLock = new Object();
	private static MediaPlayer sPlayer;

	/**
	 * Blocks while the clip is prepared, so callers run it off the UI thread (AudioTool does).
	 * onStart follows a successful start, onEnd the end of the clip and onError a clip that cannot
	 * be opened or played. A clip stopped with stopMp3 reports nothing.
	 */
	public static void playMp3(String path, final AudioPlayerListener listener) {
		stopMp3();
		final MediaPlayer player = new MediaPlayer();
		synchronized (sLock) {
			sPlayer = player;
		}
		try {
			player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			player.setDataSource(path);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (release(mp) && listener != null) {
						listener.onEnd();
					}
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.w(TAG, "play error " + what + "/" + extra);
					if (release(mp) && listener != null) {
						listener.onError();
					}
					return true;
				}
			});
			player.prepare();
			synchronized (sLock) {
				// stopMp3 ran while preparing: this clip was already released.
				if (sPlayer != player) {
					return;
				}
				player.start();
			}
			if (listener != null) {
				listener.onStart();
			}
		} catch (Exception e) {
			Log.w(TAG, "cannot play " + path, e);
			if (release(player) && listener != null) {
				listener.onError();
			}
		}
	}

	/**
	 * Stops and releases the current clip, if any. Safe to call from the listener callbacks.
	 */
	public static void stopMp3() {
		MediaPlayer player;
		synchronized (sLock) {
			player = sPlayer;
			sPlayer = null;
		}
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				// not started yet
			}
			player.release();
		}
	}

	/**
	 * Releases the player if it is still the current one; false when stopMp3 already did.
	 */
	private static boolean release(MediaPlayer player) {
		synchronized (sLock) {
			if (sPlayer != player) {
				return false;
			}
			sPlayer = null;
		}
		player.release();
		return true;
	}
}
