// Stand-in for the app's customised PhoneGap com.phonegap.DroidGap (PhoneGap's Android library is not
// served by any registry here, and this variant was never published): a small working replacement
// holding what JJDDClient and its managers use. The screen is a vertical mRootLinLayout of a header
// WebView, a body (mBodyLinLayout: the LocalWebView mBodyWebView and the hidden nearby list
// mNearbyRelLayout) and a footer WebView. loadUrl loads into the body; the set*Property values are
// kept in the Intent's extras, as PhoneGap does, and loadUrl reads splashscreen,
// loadUrlTimeoutValue, errorUrl and loadInWebView, onPause keepRunning. The activity registers
// itself with the application (JJDDApplication.setPhoneAct).
package com.phonegap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.caltatec.JJDDApplication;
import com.caltatec.R;
import com.caltatec.nearby.NearbyView;
import com.caltatec.util.UpdateLogo;
import com.caltatec.view.LocalWebView;
import com.phonegap.api.PhonegapActivity;

public abstract class DroidGap extends PhonegapActivity {

	/** PhoneGap's default page-load timeout, used until loadUrlTimeoutValue is set. */
	private static final int DEFAULT_LOAD_TIMEOUT = 20000;

	/** The site the pages come from (set by the subclass). */
	public String HOST_URL;

	public LinearLayout mRootLinLayout;
	public WebView mHeadWebView;
	public LinearLayout mBodyLinLayout;
	public LocalWebView mBodyWebView;
	public RelativeLayout mNearbyRelLayout;
	public WebView mFootWebView;

	public EdgeViewClient headerWebViewClient;
	public EdgeViewClient footerWebViewClient;
	/** Set by the pages once header and footer have both reported ready. */
	public boolean headerFooterReady;
	/** Set while the body goes back through its history; cleared when that page has loaded. */
	public boolean isWebViewBack;
	/** The last body URL that failed to load, for a retry. */
	public String mFailingUrl;
	/** Body load failures since the count was last reset. */
	public int pageErrorNumber;
	/** Whether the page took over the back key. */
	public BrowserKey mKey;
	/** Downloads the start-up logo the splash screen shows. */
	public UpdateLogo mLogoManager;

	private final Handler mHandler = new Handler();
	/** The body URL being loaded by loadUrl, null once it finished or failed. */
	private String mLoadingUrl;
	private Dialog mSplash;

	/** Called before the body follows a link. */
	public abstract void shouldOverrideUrlLoadingTriggered();

	/** The back key, when the page has not taken it over. */
	public abstract void backKeyTriggered();

	/** Loads the header and footer pages. */
	public abstract void loadHeaderFooterUrl();

	/** A body page starts loading; longtime is true when it is still loading after the splash. */
	public abstract void onStartShowingPleaseWait(String url, boolean longtime);

	/** A body page has finished loading. */
	public abstract void onPageFinished(WebView webView, String url);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((JJDDApplication) getApplication()).setPhoneAct(this);
		mKey = new BrowserKey();
		mLogoManager = new UpdateLogo(this);
		mRootLinLayout = new LinearLayout(this);
		mRootLinLayout.setOrientation(LinearLayout.VERTICAL);
		mRootLinLayout.setBackgroundColor(Color.WHITE);
		setContentView(mRootLinLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Creates the header, body and footer views and puts them on the screen. */
	public void init() {
		if (mBodyWebView != null) {
			return;
		}
		headerWebViewClient = new EdgeViewClient();
		footerWebViewClient = new EdgeViewClient();

		mHeadWebView = new WebView(this);
		mHeadWebView.setWebViewClient(headerWebViewClient);
		mHeadWebView.setWebChromeClient(new GapChromeClient());

		mBodyWebView = new LocalWebView(this, null);
		mBodyWebView.setWebViewClient(new BodyViewClient());
		mBodyWebView.setWebChromeClient(new GapChromeClient());
		mBodyWebView.addJavascriptInterface(mKey, "BackButton");

		mNearbyRelLayout = new RelativeLayout(this);
		NearbyView nearby = new NearbyView(this);
		nearby.setId(R.id.mNearbyListView);
		mNearbyRelLayout.addView(nearby, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		mNearbyRelLayout.setVisibility(android.view.View.GONE);

		mBodyLinLayout = new LinearLayout(this);
		mBodyLinLayout.setOrientation(LinearLayout.VERTICAL);
		mBodyLinLayout.addView(mBodyWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		mBodyLinLayout.addView(mNearbyRelLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		mFootWebView = new WebView(this);
		mFootWebView.setWebViewClient(footerWebViewClient);
		mFootWebView.setWebChromeClient(new GapChromeClient());

		mRootLinLayout.addView(mHeadWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mRootLinLayout.addView(mBodyLinLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		mRootLinLayout.addView(mFootWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/** Loads url into the body (on the UI thread). */
	public void loadUrl(final String url) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mBodyWebView == null) {
					init();
				}
				startLoad(url);
			}
		});
	}

	/**
	 * Loads url into the body while the splash screen (property "splashscreen", a drawable id, 0 for
	 * none) shows for time ms. The please-wait hook is called at once, or, when
	 * onlyShowLongWaitDialog, only if the page is still loading when the splash goes.
	 */
	public void loadUrl(final String url, final int time, final boolean onlyShowLongWaitDialog) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mBodyWebView == null) {
					init();
				}
				int splash = getIntent().getIntExtra("splashscreen", 0);
				if (splash != 0 && time > 0) {
					showSplash(splash, time);
				}
				if (!onlyShowLongWaitDialog) {
					onStartShowingPleaseWait(url, false);
				}
				startLoad(url);
				if (onlyShowLongWaitDialog) {
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (url.equals(mLoadingUrl)) {
								onStartShowingPleaseWait(url, true);
							}
						}
					}, Math.max(0, time));
				}
			}
		});
	}

	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	public void setBooleanProperty(String name, boolean value) {
		getIntent().putExtra(name, value);
	}

	public void setStringProperty(String name, String value) {
		getIntent().putExtra(name, value);
	}

	/** Loads url into the body and fails it (see onBodyError) if it has not finished in time. */
	private void startLoad(final String url) {
		mLoadingUrl = url;
		mBodyWebView.loadUrl(url);
		int timeout = getIntent().getIntExtra("loadUrlTimeoutValue", DEFAULT_LOAD_TIMEOUT);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (url.equals(mLoadingUrl)) {
					mBodyWebView.stopLoading();
					onBodyError(url);
				}
			}
		}, timeout);
	}

	/** Counts the failure, keeps the URL for a retry and shows the errorUrl page, if one is set. */
	private void onBodyError(String failingUrl) {
		mLoadingUrl = null;
		pageErrorNumber++;
		mFailingUrl = failingUrl;
		String errorUrl = getIntent().getStringExtra("errorUrl");
		if (errorUrl != null && !errorUrl.equals(failingUrl)) {
			mBodyWebView.loadUrl(errorUrl);
		}
	}

	/** Shows the downloaded start-up logo while it is valid, otherwise the splash drawable. */
	private void showSplash(int drawable, int time) {
		hideSplash();
		LinearLayout content = new LinearLayout(this);
		content.setGravity(Gravity.CENTER);
		String[] logo = mLogoManager.checkLogo();
		Bitmap bitmap = logo == null ? null : BitmapFactory.decodeFile(logo[0]);
		if (bitmap != null) {
			ImageView image = new ImageView(this);
			image.setImageBitmap(bitmap);
			content.addView(image);
			content.setBackgroundDrawable(logoBackground(logo[1], logo[2]));
		} else {
			content.setBackgroundResource(drawable);
		}
		mSplash = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		mSplash.setContentView(content);
		mSplash.setCancelable(false);
		mSplash.show();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				hideSplash();
			}
		}, time);
	}

	/** A top-to-bottom gradient of the logo's two colours; white where a colour does not parse. */
	private static GradientDrawable logoBackground(String top, String bottom) {
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { parseColor(top), parseColor(bottom) });
	}

	private static int parseColor(String c) {
		try {
			return Color.parseColor(c.startsWith("#") ? c : "#" + c);
		} catch (RuntimeException e) {
			return Color.WHITE;
		}
	}

	private void hideSplash() {
		if (mSplash != null) {
			if (mSplash.isShowing()) {
				mSplash.dismiss();
			}
			mSplash = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBodyWebView != null && !getIntent().getBooleanExtra("keepRunning", true)) {
			mBodyWebView.pauseTimers();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mBodyWebView != null) {
			mBodyWebView.resumeTimers();
		}
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		hideSplash();
		if (mBodyWebView != null) {
			mBodyWebView.stopLoading();
		}
		JJDDApplication app = (JJDDApplication) getApplication();
		if (app.getPhoneAct() == this) {
			app.setPhoneAct(null);
		}
		super.onDestroy();
	}

	/** Opens url in the app that handles it; false when none does. */
	private boolean openExternally(String url, String action) {
		try {
			startActivity(new Intent(action, Uri.parse(url)));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Header and footer pages: records when the page has finished loading. */
	public class EdgeViewClient extends WebViewClient {
		public boolean pageFinished;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageFinished = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageFinished = true;
		}
	}

	/** The body page: links, load end and load errors. */
	private class BodyViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			shouldOverrideUrlLoadingTriggered();
			if (url.startsWith("tel:")) {
				return openExternally(url, Intent.ACTION_DIAL);
			}
			if (url.startsWith("mailto:") || url.startsWith("sms:") || url.startsWith("geo:")
					|| url.startsWith("market:")) {
				return openExternally(url, Intent.ACTION_VIEW);
			}
			if (url.startsWith("http://") || url.startsWith("https://")) {
				if (getIntent().getBooleanExtra("loadInWebView", false)) {
					mLoadingUrl = url;
					view.loadUrl(url);
					return true;
				}
				return openExternally(url, Intent.ACTION_VIEW);
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mLoadingUrl = null;
			isWebViewBack = false;
			DroidGap.this.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			onBodyError(failingUrl);
		}
	}

	/** Shows the pages' alert() and confirm() as dialogs. */
	private class GapChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(DroidGap.this).setMessage(message).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(DroidGap.this).setMessage(message).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					}).show();
			return true;
		}
	}
}
