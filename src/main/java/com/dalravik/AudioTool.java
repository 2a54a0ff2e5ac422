/*
 * Resolves local MP3 paths for audio URLs, checks whether such a file is present and non-empty,
 * downloads audio and plays MP3s. Every stored path is getAudioBaseDir plus the MD5 of the URL.
 * isAudioExist checks on a background thread and answers on the UI thread through
 * CheckBackListener. downAudio sends a GET through Request and reports the result, or null on
 * failure, through AudioDownFeedback. playMp3 sets the audio route first, then hands playback to
 * PlayerMp3Tool off the main thread.
 */
package com.dalravik;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.db.XmlDB;
import com.caltatec.MyApp;
import com.net.callback.FileCallback;
import com.net.request.Request;
import com.dalvelix.AudioDownFeedback;
import com.dalvelix.AudioPlayerListener;
import com.util.MD5;
import com.util.UtilFolder;

import java.io.File;

public class AudioTool {

	private static String mAudioBaseDir;

	public static String getAudioBaseDir() {
		// Cached on first use, without locking.
		if (mAudioBaseDir == null) {
			mAudioBaseDir = UtilFolder.getInstance().getIndexFolder(2);
		}
		return mAudioBaseDir;
	}

	public static String bornVoicePath(String mUrl) {
		// The same URL always yields the same name, getAudioBaseDir() + MD5 hex of the URL +
		// ".mp3", so downAudio and isAudioExist agree on where a remote file lives.
		return getAudioBaseDir() + MD5.getMD5(mUrl) + ".mp3";
	}

	public interface CheckBackListener {
		public void checkFeedback(boolean result);
	}

	public static void isAudioExist(final String url,
			final CheckBackListener mListener) {

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				boolean isExist = true;

				// Null or blank URLs report true, so callers take no download action for them.
				if (url == null || "".equals(url.trim())) {
					return true;
				}
				File file = null;

				// Remote URLs map to their MD5 path only when they contain ".mp3"; anything else
				// is treated as a local file path.
				if (url != null && URLUtil.isHttpUrl(url)
						|| URLUtil.isHttpsUrl(url)) {
					if (url.contains(".mp3")) {
						file = new File(bornVoicePath(url));
					}
				} else {
					file = new File(url);
				}
				// A remote URL without ".mp3" leaves file null and also reports true.
				if (file == null) {
					return true;
				}else if(!file.exists()){
					isExist = false;
				}else if(file.length() <= 0){
					isExist = false;
				}
				return isExist;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Runs on the UI thread, so the listener may touch views.
				mListener.checkFeedback(result);
			}

		}.execute();

	}
	
	public static void downAudio(Context mCon, String mAudioUrl, final AudioDownFeedback mAudioDownFeedback){
		
		Request request = new Request();
		request.setUrl(mAudioUrl);
		request.setHttpType("GET");
		FileCallback mFileCallback = new FileCallback() {
			
			@Override
			public void callback(String result) {
				mAudioDownFeedback.callback(result);
			}
			
			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				// Failures reach the caller as a null result, so every feedback handler must
				// accept null.
				mAudioDownFeedback.callback(null);
			}
			
		};
		// Only .mp3 URLs are given the MD5 path that bornVoicePath and isAudioExist expect.
		if (mAudioUrl.contains(".mp3")) {
			mFileCallback.setFilePath(bornVoicePath(mAudioUrl));
		}
		request.setCallback(mFileCallback);
		request.execute(mCon);
		
	}
	
    public static void playMp3(final String mVoiceUrl,final AudioPlayerListener mListener){
		
		AsyncTask<Void, Void, Void> mAsyncTask = new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				
				// Runs on the background thread, and the task ends when PlayerMp3Tool.playMp3
				// returns.
				PlayerMp3Tool.playMp3(mVoiceUrl, mListener);
				
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				// Routing is set on the UI thread before playback. With "useheadphone" stored as
				// 0, which is also the default, the speakerphone is turned on; any other value
				// turns it off. Both cases use communication mode.
				if (MyApp.gApp != null) {
			        AudioManager mAudioManager = (AudioManager) MyApp.gApp.getSystemService(Context.AUDIO_SERVICE);
			        if (mAudioManager != null) {
			            if (XmlDB.getInstance(MyApp.gApp).getKeyIntValue("useheadphone", 0) == 0) {
			                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			                mAudioManager.setSpeakerphoneOn(true);
			            } else {
			                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			                mAudioManager.setSpeakerphoneOn(false);
			            }
			        }
			    }
			}
			
			@Override
			protected void onPostExecute(Void result) {
				
			}
			
			
		}; 
		mAsyncTask.execute();
	}
}
