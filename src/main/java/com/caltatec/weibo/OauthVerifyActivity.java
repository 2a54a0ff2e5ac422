/*
 * Shows an OAuth authorization page in a WebView. The URL comes from the intent extra
 * Common.OAUTH_URL_KEY, and navigation is handled by JJDDWebViewClient. exitStyle is 0 until the
 * user leaves on purpose (back key, back button or the client's close callback), when it becomes
 * 1. onStop posts the main client's notification only while it is still 0 and the client has not
 * confirmed finishing. onStart cancels that notification. Common.isOauthFinish is false while
 * resumed and true after stopping.
 */
package com.caltatec.weibo;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.caltatec.Common;
import com.caltatec.JJDDApplication;
import com.caltatec.JJDDClient;
import com.caltatec.R;

public class OauthVerifyActivity extends Activity {

	public WebView mOauthWebView;
	private JJDDClient mClient;
	public String mOauthUrl;
	public int exitStyle = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share);
		Bundle mUrlBundle = getIntent().getExtras();
		if (mUrlBundle != null) {
			// Without extras, mOauthUrl stays null and that null is what initWebView loads.
			mOauthUrl = (String) mUrlBundle.get(Common.OAUTH_URL_KEY);
		}
		// findView also loads the page, so the URL must be read first.
		findView();
		mClient = ((JJDDApplication) getApplication()).getJJDDClient();
	}

	public void findView() {
		mOauthWebView = (WebView) findViewById(R.id.mOauthWebView);// Get oauth authorize WebView webpage load
		initWebView();
		TextView mBarTitle = (TextView) findViewById(R.id.mBarTitle);// oauth authorize page
		mBarTitle.setText(R.string.mOauthPage);
		Button mBack = (Button) findViewById(R.id.mPhotoBackBtn);// oauth authorize page back click button
		mBack.setText(R.string.mBack);
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitStyle = 1;
				finish();
			}
		});
	}

	/**
	 * initalize oauth authorize webview setting
	 */
	public void initWebView() {
		WebSettings mSetting = mOauthWebView.getSettings();
		mSetting.setJavaScriptEnabled(true);
		mSetting.setSupportZoom(true);
		mSetting.setBuiltInZoomControls(true);
		mOauthWebView.setWebViewClient(new JJDDWebViewClient(this));
		mOauthWebView.requestFocus();
		// The client is set before loading, so onPageStarted shows the progress dialog for the
		// first page too.
		mOauthWebView.loadUrl(mOauthUrl);
	}

	@Override
	protected void onStart() {
		super.onStart();
		synchronized (this) {
			if (mClient.mNotifyManager != null) {
				// Removes the notification posted by an earlier onStop when the activity comes
				// back.
				mClient.mNotifyManager.cancel(R.string.NOTIFY);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Common.isOauthFinish = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Common.isOauthFinish = true;
		// Only an exit not marked deliberate, such as moving to the background, posts the
		// notification.
		if (!mClient.confirmFinish && exitStyle == 0) {
			mClient.showNotification("简简单单", "在线");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back is consumed (returns true) and counted as a deliberate exit; other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitStyle = 1;
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
