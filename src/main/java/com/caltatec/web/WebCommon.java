package com.caltatec.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.api.func.AndroidFunctionHelper;
import com.api.func.CallBackUtils;
import com.api.func.FuncHelperComm;
import com.api.intent.IntentHelperFacade;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.caltatec.login.factory.ParamUtil;
import com.caltatec.web.factory.TecentHelper;
import com.caltatec.web.factory.WebHelper;
import com.caltatec.wxapi.WXEntryActivity;
import com.conts.IntPools;
import com.dalvelix.JsCallBack;
import com.dalvelix.JsRule;
import com.entity.WeiXinData;
import com.entity.WeiXinEntity;
import com.google.gson.Gson;
import com.obrora.list.PullToRefreshBase;
import com.obrora.list.PullToRefreshWebView;
import com.solnevel.framework.util.Trace;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.util.ClickHelper;
import com.util.UtilFile;
import com.util.UtilFolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

/**
 * The in-app web page: opens extra "url", posting extra "postData" (k=v&... or a JSON object)
 * with the client's "_ua", and gives the page the "android" bridge (AndroidFunctionHelper). The
 * bridge drives it through JsRule: title (message 1), progress dialog (3 show, 2 hide), left
 * button (4 set, 6 hide), right button (5), loading another page, running script, reloading.
 * Back runs the page's left-button script when it set one, else goes back in the page's history,
 * else closes.
 */
public class WebCommon extends AbstractActivity implements JsRule, View.OnClickListener {
	public static final String TAG = "WebCommon";

	/** Told when startParam has fetched the signed-in user's settings. */
	public interface ParamListener {
		void onCompleteParam();
	}

	private String mUrl;
	private String mPostData;

	/** The page's root view (pop-up windows anchor on it). */
	public View mWebRoot;
	protected PullToRefreshWebView mPullRefreshWebView;
	protected WebView mWebView;
	private TextView mTitle;
	private Button mBackBtn;
	private Button mNextBtn;
	private Button mNextBtnTxt;
	private View mNextLayout;
	private boolean mTitleFromPage = true;
	private boolean isPull;
	/** The screen was left since it opened, so a close script left by a page it opened may run. */
	private boolean mWasPaused;

	private MyHandler mHandler;
	private ParamListener mParamListener;
	private BroadcastReceiver mParamReceiver;

	/** Time allowed for menu/index in startParam before giving up. */
	private static final int PARAM_TIMEOUT = 20000;
	private static final int MSG_PARAM_TIMEOUT = 7;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNoTitle(R.layout.base_web);
		mHandler = new MyHandler(this);
		findView();
		initWebView();
		mUrl = getIntent().getStringExtra("url");
		mPostData = getIntent().getStringExtra("postData");
		if (TextUtils.isEmpty(mUrl)) {
			finish();
			return;
		}
		loadUrl(mUrl, mPostData);
	}

	private void findView() {
		mWebRoot = findViewById(R.id.mWebRootLayout);
		mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
		mNextLayout = findViewById(R.id.mNextLayout);
		mNextLayout.setVisibility(View.GONE);
		mNextBtn = (Button) findViewById(R.id.mNextBtn);
		mNextBtn.setOnClickListener(this);
		mNextBtnTxt = (Button) findViewById(R.id.mNextBtnTxt);
		mNextBtnTxt.setOnClickListener(this);
		mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.mBaseWebView);
		mPullRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				isPull = true;
				refresh();
			}
		});
		mWebView = mPullRefreshWebView.getRefreshableView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		WebHelper.initWebSettings(mWebView.getSettings());
		mWebView.addJavascriptInterface(new AndroidFunctionHelper(this, null), "android");
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setDownloadListener(new WebDownloadListener(this));
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.requestFocus();
	}

	// ------------------------------------------------------------------ JsRule

	/**
	 * Opens url, posting postData; the session cookie is copied to its host. May be called from the
	 * bridge's thread.
	 */
	@Override
	public void loadUrl(final String url, final String postData) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		mUrl = url;
		mPostData = postData;
		CookieSyncManager.createInstance(MyApp.gApp);
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie("http://" + MyApp.SESSION_HOST);
		if (!TextUtils.isEmpty(cookies)) {
			for (String c : cookies.split(";")) {
				cookieManager.setCookie(url, c.trim());
			}
		}
		CookieSyncManager.getInstance().sync();

		String param = WebHelper.bornPostParam(postData);
		if (TextUtils.isEmpty(param)) {
			param = "_ua=" + ParamUtil.bornUa(this, 1);
		} else if (!param.contains("_ua")) {
			param += "&_ua=" + ParamUtil.bornUa(this, 1);
		}
		byte[] body;
		try {
			body = param.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			body = param.getBytes();
		}
		final byte[] post = body;
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				mWebView.postUrl(url, post);
			}
		});
	}

	@Override
	public void invokeJs(String js) {
		if (TextUtils.isEmpty(js)) {
			return;
		}
		final String script = js.startsWith("javascript:") ? js : "javascript:" + js;
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				Trace.i(TAG, "invokeJs: " + script);
				mWebView.loadUrl(script);
			}
		});
	}

	/** Loads the current page again with its post data. */
	@Override
	public void refresh() {
		loadUrl(mUrl, mPostData);
	}

	@Override
	public void setDownRefresh(final boolean downRefresh) {
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				mPullRefreshWebView.setDownRefresh(downRefresh);
			}
		});
	}

	@Override
	public void sendMessage(int what) {
		mHandler.sendEmptyMessage(what);
	}

	@Override
	public void sendMessage(int what, Object obj) {
		mHandler.sendMessage(mHandler.obtainMessage(what, obj));
	}

	@Override
	public void sendMessage(Message msg) {
		mHandler.sendMessage(msg);
	}

	static class MyHandler extends Handler {
		private final WeakReference<WebCommon> mWeb;

		MyHandler(WebCommon web) {
			mWeb = new WeakReference<WebCommon>(web);
		}

		@Override
		public void handleMessage(Message msg) {
			WebCommon web = mWeb.get();
			if (web == null || web.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 1:
				web.mTitleFromPage = false;
				web.mTitle.setText(msg.getData().getString("title"));
				break;
			case 2:
				removeMessages(2);
				if (web.mProDialog != null && web.mProDialog.isShowing()) {
					web.mProDialog.dismiss();
				}
				break;
			case 3: {
				int wait = msg.obj instanceof Integer ? (Integer) msg.obj : msg.getData().getInt("waitTime");
				if (web.mProDialog != null && !web.mProDialog.isShowing()) {
					web.mProDialog.show();
				}
				if (wait > 0) {
					removeMessages(2);
					sendEmptyMessageDelayed(2, wait);
				}
				break;
			}
			case 4:
				web.mBackBtn.setVisibility(View.VISIBLE);
				web.mBackBtn.setText(msg.getData().getString("text"));
				web.mBackBtn.setTag(msg.getData().getString("buttonFunc"));
				break;
			case 5:
				web.showFuncButton(msg.getData());
				break;
			case 6:
				web.mBackBtn.setVisibility(View.GONE);
				break;
			case MSG_PARAM_TIMEOUT:
				web.finishParam(false);
				break;
			default:
				break;
			}
		}
	}

	/** display 1: a text button, 2: an icon button, else none; a tap runs buttonFunc. */
	private void showFuncButton(Bundle data) {
		int display = data.getInt("display");
		String func = data.getString("buttonFunc");
		mNextLayout.setVisibility(display == 1 || display == 2 ? View.VISIBLE : View.GONE);
		mNextBtnTxt.setVisibility(display == 1 ? View.VISIBLE : View.GONE);
		mNextBtn.setVisibility(display == 2 ? View.VISIBLE : View.GONE);
		if (display == 1) {
			mNextBtnTxt.setText(data.getString("text"));
			mNextBtnTxt.setTag(func);
		} else if (display == 2) {
			mNextBtn.setTag(func);
		}
	}

	@Override
	public void onClick(View v) {
		v.startAnimation(IntPools.getAlphaAnim());
		if (ClickHelper.isFastDoubleClick()) {
			return;
		}
		int id = v.getId();
		if (id == R.id.mBackBtn) {
			if (v.getTag() != null && !TextUtils.isEmpty(v.getTag().toString())) {
				invokeJs(v.getTag().toString());
			} else {
				goBack();
			}
		} else if ((id == R.id.mNextBtn || id == R.id.mNextBtnTxt) && v.getTag() != null) {
			invokeJs(v.getTag().toString());
		}
	}

	@Override
	public void onBackPressed() {
		Object tag = mBackBtn.getTag();
		if (tag != null && !TextUtils.isEmpty(tag.toString())) {
			invokeJs(tag.toString());
		} else {
			goBack();
		}
	}

	private void goBack() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mWasPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from a page this one opened with a close script: run it here.
		if (mWasPaused && FuncHelperComm.closeFunc != null) {
			invokeJs(CallBackUtils.getFunc(FuncHelperComm.closeFunc, FuncHelperComm.closeArg));
			FuncHelperComm.closeFunc = null;
			FuncHelperComm.closeArg = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		IntentHelperFacade.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		if (mParamReceiver != null) {
			unregisterReceiver(mParamReceiver);
			mParamReceiver = null;
		}
		TecentHelper.release();
		if (mProDialog != null && mProDialog.isShowing()) {
			mProDialog.dismiss();
		}
		mWebView.stopLoading();
		mWebView.destroy();
		super.onDestroy();
	}

	// ------------------------------------------------------------------ sign-in

	public void setParamListener(ParamListener listener) {
		mParamListener = listener;
	}

	/**
	 * After a web sign-in: fetches the user's menus and settings (menu/index, which also connects
	 * the socket and marks the user signed in), then tells the ParamListener. Called from the
	 * bridge's thread.
	 */
	public void startParam() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mParamReceiver != null) {
					return;
				}
				mProDialog.show();
				mParamReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						finishParam(true);
					}
				};
				registerReceiver(mParamReceiver, new IntentFilter("mMenuIndexBroadcast"));
				mHandler.sendEmptyMessageDelayed(MSG_PARAM_TIMEOUT, PARAM_TIMEOUT);
				ParamUtil.getInstance().getConfigParam();
			}
		});
	}

	private void finishParam(boolean done) {
		mHandler.removeMessages(MSG_PARAM_TIMEOUT);
		if (mParamReceiver != null) {
			unregisterReceiver(mParamReceiver);
			mParamReceiver = null;
		}
		if (mProDialog.isShowing()) {
			mProDialog.dismiss();
		}
		if (!done) {
			Trace.showShortToast(R.string.mNetError);
		} else if (mParamListener != null) {
			ParamListener listener = mParamListener;
			mParamListener = null;
			listener.onCompleteParam();
		}
	}

	// ------------------------------------------------------------------ payments and cache

	/** Result for a payment script: {"error_code":code,"msg":msg}; 0 means paid. */
	private JsCallBack payCallback(final String successFunc) {
		return new JsCallBack() {
			@Override
			public void callBack(String result) {
				String json = result;
				if (result == null || !result.startsWith("{")) {
					JSONObject j = new JSONObject();
					try {
						j.put("error_code", result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					json = j.toString();
				}
				sendMessage(2);
				if (!TextUtils.isEmpty(successFunc)) {
					invokeJs(CallBackUtils.getFunc(successFunc, json));
				}
			}
		};
	}

	private static String successFuncOf(String json) {
		try {
			return new JSONObject(json).optString("successFunc", null);
		} catch (JSONException e) {
			return null;
		}
	}

	/** China Mobile billing is not offered by this client: the page is told the order is unpaid. */
	public void cmccOrder(String json) {
		JSONObject r = new JSONObject();
		try {
			r.put("error_code", -1);
			r.put("msg", "暂不支持中国移动支付");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		payCallback(successFuncOf(json)).callBack(r.toString());
	}

	/** Pays the order of json (WeiXinEntity.data) through WeChat; WXEntryActivity gets the result. */
	public void weixinSubmitOrder(String json) {
		WeiXinEntity entity;
		try {
			entity = new Gson().fromJson(json, WeiXinEntity.class);
		} catch (Exception e) {
			entity = null;
		}
		JsCallBack callback = payCallback(successFuncOf(json));
		if (entity == null || entity.data == null) {
			callback.callBack(String.valueOf(-1));
			return;
		}
		WeiXinData d = entity.data;
		PayReq req = new PayReq();
		req.appId = WXEntryActivity.APP_ID;
		req.partnerId = d.partnerId;
		req.prepayId = d.prepayId;
		req.nonceStr = d.nonceStr;
		req.timeStamp = d.timeStamp;
		req.packageValue = d.packageValue;
		req.sign = d.sign;
		WXEntryActivity.mCallBack = callback;
		MyApp.isPicing = true;
		sendMessage(3, Integer.valueOf(PARAM_TIMEOUT));
		WXEntryActivity.getApiInstance(this).sendReq(req);
	}

	/** Pays the order of json with the QQ wallet (TecentHelper). */
	public void qqpaySubmitOrder(final String json) {
		final JsCallBack callback = payCallback(successFuncOf(json));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MyApp.isPicing = true;
				TecentHelper.pay(WebCommon.this, json, new JsCallBack() {
					@Override
					public void callBack(final String result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.callBack(result);
							}
						});
					}
				});
			}
		});
	}

	public void showWXInstallDlg() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(WebCommon.this).setTitle(R.string.mDialogTipTitle)
						.setMessage(R.string.not_instanll_wechart).setPositiveButton(R.string.mSureBtnMsg, null).show();
			}
		});
	}

	/**
	 * Clears the page cache and the picture cache folder, then gives successFunc the cache size
	 * left.
	 */
	public void showCacheDlg(final String successFunc) {
		mWebView.clearCache(true);
		mProDialog.show();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				UtilFolder.clearOldFolds();
				try {
					return UtilFile.FormetFileSize(UtilFile.getFileSize(UtilFile.getFile(UtilFolder.getInstance()
							.getIndexFolder(4))));
				} catch (Exception e) {
					e.printStackTrace();
					return "0B";
				}
			}

			@Override
			protected void onPostExecute(String size) {
				if (isFinishing()) {
					return;
				}
				mProDialog.dismiss();
				Trace.showShortToast("缓存已清除");
				invokeJs(CallBackUtils.getFunc(successFunc, size));
			}
		}.execute();
	}

	// ------------------------------------------------------------------ page clients

	private String getFromAssets(String fileName) {
		StringBuilder result = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(fileName), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	protected class MyWebViewClient extends WebViewClient {
		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			resend.sendToTarget();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (!url.equals(mUrl)) {
				// a link, back or a redirect: refresh reloads the page shown, posting what it opened with
				mUrl = url;
				mPostData = url.equals(getIntent().getStringExtra("url")) ? getIntent().getStringExtra("postData") : null;
			}
			mNextLayout.setVisibility(View.GONE);
			if (!isPull) {
				sendMessage(3);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				view.loadUrl(url);
				return true;
			}
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				Trace.i(TAG, "no app for " + url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			sendMessage(2);
			isPull = false;
			mPullRefreshWebView.onRefreshComplete();
			if (mTitleFromPage && !TextUtils.isEmpty(view.getTitle()) && !url.equals(view.getTitle())) {
				mTitle.setText(view.getTitle());
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			isPull = false;
			sendMessage(2);
			Trace.i(TAG, "onReceivedError " + errorCode + " " + description);
			view.loadDataWithBaseURL(null, getFromAssets("test.html"), "text/html", "UTF-8", null);
		}
	}

	class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Trace.i(TAG, consoleMessage.message());
			return super.onConsoleMessage(consoleMessage);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (mTitleFromPage && !TextUtils.isEmpty(title)) {
				mTitle.setText(title);
			}
		}

		@Override
		public void onCloseWindow(WebView window) {
			finish();
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(view.getContext()).setTitle("请确认").setMessage(message)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					}).show();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				mPullRefreshWebView.onRefreshComplete();
			}
		}
	}
}
