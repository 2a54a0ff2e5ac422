/*
 * Connects the web page to the video check. init registers VideoJsManager as the JavaScript object
 * validate. Its validateProfile reads videoUrl and exp from the page's JSON, then either reports
 * MEDIA_UNMOUNTED at once or starts ValidateProfile. uploadVideo later sends the recorded file to
 * videoUrl on a worker thread, with the request JSON as a form field. validateCallback then hides
 * the loading dialog and passes exp and the server reply to callJs on the body view.
 */
package com.caltatec.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.manager.DialogManager;
import com.caltatec.util.FormFile;
import com.caltatec.util.HttpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoManager {
	public static final String TAG = "VideoManager";
	/**
	 * These are the respCode values returned by ValidateProfile; they reach the page as strings,
	 * e.g. MEDIA_UNMOUNTED as "2".
	 */
	public static final int RECORD_SUCCESS = 0;
	public static final int RECORD_ERROR = 1;
	public static final int MEDIA_UNMOUNTED = 2;
	public static final int CONNET_TIMEOUT = 3;
	public static final int MEDIA_ERROR = 4;
	public static final int JSON_ERROR = 5;
	public static final int BROKEN_OUT = 6;
	public VideoJsManager mVideoJsManager;
	private JJDDClient mClient;
	private String videoUrl = "";
	/**
	 * These are the form fields sent with the upload; the raw request JSON is stored under the key
	 * json.
	 */
	private HashMap<String,String> map = new HashMap<String, String>();
	private static final int UPLOAD = 1;
	private static final int CALLBACK = 0;
	private String exp="";
	private Uri uri = null;

	public VideoManager(JJDDClient client) {
		mClient = client;
	}

	public void init() {
		mVideoJsManager = new VideoJsManager();
		mClient.mBodyWebView.addJavascriptInterface(mVideoJsManager,
				"validate");
	}

	public class VideoJsManager {

		public void validateProfile(String param) {
			Common.logD("Video", "validateProfile start...");
			map.put("json", param);
			JSONObject json;
			try {
				json = new JSONObject(param);
				// If parsing fails, videoUrl and exp keep their previous values, which start out
				// empty.
				videoUrl = json.getString("videoUrl");
				exp = json.getString("exp");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Common.logD(
						"HTTPPUSH",
						"!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED");
				validateCallback(MEDIA_UNMOUNTED + "");
			} else {
				Intent intent = new Intent(mClient, ValidateProfile.class);
				intent.putExtra("params", param);
				mClient.startActivityForResult(intent, 0);
			}
		}

		public void validateCallback(String feed) {
			DialogManager.getInstance(mClient).hideLoadingDialog();
			mClient.mViewManager.mViewJsInterface.callJs("bodyView",exp,feed);
		}
	}
	
	public void uploadVideo(Uri uri){
		this.uri = uri;
		// After one second the upload runs on a new thread; its result comes back as CALLBACK, so
		// validateCallback runs on the handler's thread.
		mHandler.sendEmptyMessageDelayed(UPLOAD, 1000);
	}

	Runnable thread = new Runnable() {

		@Override
		public void run() {
			Common.logD("HTTPPUSH","upload video"+uri.toString());
			FormFile files = new FormFile(uri, "video.mp4", "video");
			// The recorded file is sent under the form field video with the file name video.mp4,
			// alongside the fields in map.
			String result = HttpUtil.upload(mClient, videoUrl, map, new FormFile[]{files});
			Common.logD("HTTPPUSH", "result=" + result);
			Message msg = mHandler.obtainMessage();
			msg.obj = result;
			msg.what = CALLBACK;
			mHandler.sendMessage(msg);
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPLOAD:
				new Thread(thread).start();
				break;
			case CALLBACK:
				mVideoJsManager.validateCallback((String) msg.obj);
				break;
			}
		}
	};
}
