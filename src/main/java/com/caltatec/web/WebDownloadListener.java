package com.caltatec.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.solnevel.framework.util.Trace;

/**
 * A link a page cannot show (an apk, a file) is handed to the system, which downloads it in the
 * browser.
 */
public class WebDownloadListener implements DownloadListener {
	private final Activity mAct;

	public WebDownloadListener(Activity act) {
		mAct = act;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			long contentLength) {
		if (mAct == null || url == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		try {
			mAct.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Trace.showShortToast("无法下载: " + url);
		}
	}
}
