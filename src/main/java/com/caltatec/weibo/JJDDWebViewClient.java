/*
 * Controls navigation inside the OAuth WebView of OauthVerifyActivity. URLs containing any of the
 * authorize, callback or close-marker strings stay in the WebView; other URLs are handed to an
 * external app through ACTION_VIEW. A progress dialog is shown while each page loads and dismissed
 * when it finishes. The first page start whose URL contains the close marker sets exitStyle to 1
 * and finishes the activity. It then calls "$gJjdd.closeNativeWebView" in the main client's
 * "bodyView".
 */
package com.caltatec.weibo;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltatec.Common;
import com.caltatec.JJDDApplication;
import com.caltatec.R;

public class JJDDWebViewClient extends WebViewClient {

	private Dialog mProDialog;
	private OauthVerifyActivity mMain;
	private String mSinaAuthorizeUrl = "http://api.t.sina.com.cn/oauth/authorize";
	private String mSinaCallBackUrl = "mapi.service.example/tsina/callback";
	private String mQqAuthorizeUrl = "http://open.t.qq.com/cgi-bin/authorize";
	private String mQqOauthPhpUrl = "http://open.t.qq.com/oauth_html/mobile.php?oauth_token";
	private String mQqCallBackUrl = "mapi.service.example/tqq/callback";
	private String mCallBackUrl = "_jjdd_action=colseNativeWebView";
	/**
	 * Counts how often the close marker was seen; only the first time (value 0) closes the
	 * activity, so a repeated start cannot finish it twice.
	 */
	private int mIndex = 0;

	public JJDDWebViewClient(OauthVerifyActivity main) {
		mMain = main;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Common.logD("share", "shouldOverrideUrlLoading() method called!");
		// Matching uses contains, so a URL only has to embed one of these strings anywhere, for
		// example in a query parameter.
		if (url.contains(mSinaAuthorizeUrl)
				|| url.contains(mQqAuthorizeUrl)
				|| url.contains(mSinaCallBackUrl)
				|| url.contains(mQqCallBackUrl)
				|| url.contains(mQqOauthPhpUrl)
				|| url.contains(mCallBackUrl)) {
			view.loadUrl(url);
		} else {
			// other pages are opened in an external browser
			Uri uri = Uri.parse(url);
			try {
				mMain.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				Common.logD("share", "no activity to handle url = " + url);
			}
		}
		// True in both branches, because the URL is either reloaded here or handed off, never left
		// to the default handling.
		return true;
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// A certificate error cancels the load instead of proceeding.
		handler.cancel();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {

		Common.logD("share", "onPageStarted() method called!");
		super.onPageStarted(view, url, favicon);
		Common.logD("share", "onPageStarted url = " + url);
		if (url.contains(mCallBackUrl) && mIndex == 0) {
			mIndex++;
			// The progress dialog is dismissed before finishing, while the activity is not yet
			// finishing.
			if (mMain != null && !mMain.isFinishing() && mProDialog != null) {
				mProDialog.dismiss();
				mProDialog = null;
			}
			// Setting 1 marks a deliberate exit, so OauthVerifyActivity.onStop does not post the
			// notification.
			mMain.exitStyle = 1;
			mMain.finish();
			((JJDDApplication) mMain.getApplication()).getJJDDClient().mViewManager.mViewJsInterface
					.callJs("bodyView", "$gJjdd.closeNativeWebView", "");
		} else {
			if (mMain != null && !mMain.isFinishing()) {
				// One dialog is created lazily and reused until onPageFinished or the close path
				// clears it.
				if (mProDialog == null) {
					mProDialog = new Dialog(mMain, R.style.progress);
					mProDialog.setContentView(R.layout.progress);
				}
				mProDialog.show();
			}
		}

	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Dismissed only while the activity is alive; the reference is cleared so the next page
		// start creates a fresh dialog.
		if (mMain != null && !mMain.isFinishing() && mProDialog != null) {
			mProDialog.dismiss();
			mProDialog = null;
		}
		if (url.contains(mCallBackUrl)) {

		}
		super.onPageFinished(view, url);
	}
}
