/*
 * Waits in the background until the client reports its header and footer ready, polling once per
 * second, then loads the first parameter URL into the client's body WebView on the UI thread.
 * After more than mCheckTime milliseconds it stops waiting and loads the URL anyway, so the body
 * page is shown either way.
 */
package com.caltatec.util.zip;

import android.os.AsyncTask;

import com.caltatec.Common;
import com.caltatec.JJDDClient;

public class FootHeaderSyncTask extends AsyncTask<String, Integer, String[]> {

	public static FootHeaderSyncTask mZipDownSyncTask;
	public static final int JS_CSS_UPDATE =  0;
	public static final int IMG_UPDATE    =  1;
	public static final String mJsCssKey  = "JsCss";
	public static final String mImgKey    = "Img";
	public static		boolean breakFlog = false;
	public static 		int mCheckTime = 5000;
	private static final long SLEEP_TIME = 1000;	
	private JJDDClient mJJDDClient;
	
	public static FootHeaderSyncTask getInstance(JJDDClient mJJDDClient){
		FootHeaderSyncTask mZipDownSyncTask = null;
		if (mZipDownSyncTask == null) {
			mZipDownSyncTask = new FootHeaderSyncTask(mJJDDClient);
		}
		return mZipDownSyncTask;
	}
	
	public FootHeaderSyncTask(JJDDClient mJJDDClient) {
		this.mJJDDClient=mJJDDClient;
	}

	@Override
	protected String[] doInBackground(String... params) {
		int time = 0;
		while (!mJJDDClient.headerFooterReady) {
		    try {
				Thread.sleep(SLEEP_TIME);
				time += SLEEP_TIME;
				// With SLEEP_TIME 1000 and mCheckTime 5000 this fires when time reaches 6000,
				// after the sixth sleep.
				if (time > mCheckTime ) {
				  return params;
			    }
			    if (Common.SHOW_DOWN_INFO) {
				   Common.logD("test", "Check the footHead html time:" + time);
		        }
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return params;
	}
	
	@Override
	protected void onPostExecute(String[] result) {
		// Runs on the UI thread and needs a first parameter.
		mJJDDClient.mBodyWebView.loadUrl(result[0]);
    }
}
