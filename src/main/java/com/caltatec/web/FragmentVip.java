/*
 * Shows a pull-to-refresh WebView page whose address comes from a ParamMenuItem, and exposes an
 * AndroidFunctionHelper bridge to the page as "android". initParam supplies the item; onCreateView
 * then inflates the layout, finds the views, sets up the WebView and loads mItem.action. loadUrl
 * copies cookies, builds a form-style parameter string that carries a _ua entry, and hands it to
 * ConvertTask, which posts it. Page start and finish notify the Home activity unless the load came
 * from a pull, and showFuncButton sets up a top button whose tag holds JavaScript that onClick
 * runs.
 */
package com.caltatec.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.api.func.AndroidFunctionHelper;
import com.api.func.CallBackUtils;
import com.api.func.FuncHelperComm;
import com.api.func.FuncHelperMedia;
import com.conts.IntPools;
import com.entity.ParamMenuItem;
import com.entity.WebPlayVoiceEntity;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.activities.BasicFragment;
import com.caltatec.login.factory.ParamUtil;
import com.caltatec.main.Home;
import com.caltatec.web.factory.WebHelper;
import com.solnevel.framework.util.Trace;
import com.util.ClickHelper;
import com.obrora.ProDialog;
import com.obrora.list.PullToRefreshBase;
import com.obrora.list.PullToRefreshWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * web显示页面
 */
public class FragmentVip extends BasicFragment implements View.OnClickListener {

	public final static String TAG = "FragmentVip";

	/**
	 * Source of the title and of the address that onCreateView, pull refresh and refresh load;
	 * when it is null, nothing is loaded.
	 */
	ParamMenuItem mItem;
	/*
	 * 主视图
	 */
	public RelativeLayout mRootView;
	/*
	 * title
	 */
	public TextView mTitle;
	public String mTitleStr;

	/*
	 * 下一步按钮
	 */
	public Button mNextBtn;
	private Button mNextBtnTxt;
	public RelativeLayout mNextLayout;
	/*
	 * 菜单
	 */
	public Button mMenuBtn;

	protected PullToRefreshWebView mPullRefreshWebView;
	/**
	 * 浏览器视图
	 */
	protected WebView mWebView;

	public ProDialog mProDialog;

	AndroidFunctionHelper mAndroidFunctionHelper;

	/**
	 * Runs the pending close callback held in FuncHelperComm once and then clears it, so a second
	 * call does nothing until a new callback is stored.
	 */
	public void addJs() {

		Trace.i(TAG, TAG + " FuncHelperComm.closeFunc: " + FuncHelperComm.closeFunc);
		if (FuncHelperComm.closeFunc != null) {
			// 点击关闭
			invokeJs(CallBackUtils.getFunc(FuncHelperComm.closeFunc, FuncHelperComm.closeArg));
			FuncHelperComm.closeFunc = null;
			FuncHelperComm.closeArg = null;
		}
	}

	public void initParam(ParamMenuItem mItem) {
		this.mItem = mItem;
		// Keeps the previous title when the item or its desc is empty.
		if (this.mItem != null && !TextUtils.isEmpty(mItem.desc)) {
			this.mTitleStr = mItem.desc;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// findView must run before initWebView because findView is what assigns mWebView;
		// initWebView skips all setup while mWebView is null.
		mRootView = getLayout(inflater);

		findView();

		initWebView();

		if (mItem != null && !TextUtils.isEmpty(mItem.action)) {
			loadUrl(mItem.action, null);
		}

		return mRootView;
	}

	protected RelativeLayout getLayout(LayoutInflater inflater) {
		return (RelativeLayout) inflater.inflate(com.caltatec.R.layout.web, null);
	}

	/*
	 * 初始化WebView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void initWebView() {
		WebSettings mWebSettings;
		if (mWebView != null) {
			mWebSettings = mWebView.getSettings();
			WebHelper.initWebSettings(mWebSettings);
			mAndroidFunctionHelper = new AndroidFunctionHelper(getActivity(), this);
			// The page reaches the helper's exposed methods through the global JavaScript object
			// named android.
			mWebView.addJavascriptInterface(mAndroidFunctionHelper, "android");
			mWebView.setWebViewClient(new MyWebViewClient());
			// Casts the host activity to Home, so this fragment expects to live inside Home.
			mWebView.setWebChromeClient(new MyWebChromeClient((Home) getActivity()));
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setVisibility(View.VISIBLE);
			mWebView.requestFocus();
		}

	}

	// 停止播放语音
	public void stopVoice() {
		if (mAndroidFunctionHelper != null) {
			// Reports the voice held in mVoiceIng to its statusFunc callback with the value 0;
			// nothing happens when there is no helper, no media helper or no voice.
			WebPlayVoiceEntity v = FuncHelperMedia.mVoiceIng;

			if (mAndroidFunctionHelper.mMediaHelper != null && v != null)
				mAndroidFunctionHelper.mMediaHelper.executePlayCallback(v.id, v.statusFunc, 0);
		}
	}

	/*
	 * findView
	 */
	public void findView() {
		mHomeMsgNum = (TextView) mRootView.findViewById(R.id.mHomeMsgNum);
		
		mNextBtn = (Button) mRootView.findViewById(R.id.mNextBtn);
		// The button and its layout both start hidden; showFuncButton decides later whether they
		// appear.
		mNextBtn.setVisibility(View.GONE);
		mNextBtn.setOnClickListener(this);
		mNextBtnTxt = (Button) mRootView.findViewById(R.id.mNextBtnTxt);
		mNextBtnTxt.setOnClickListener(this);
		mNextLayout = (RelativeLayout) mRootView.findViewById(R.id.mNextLayout);
		mNextLayout.setVisibility(View.GONE);

		mProDialog = new ProDialog(getActivity(), false);
		mProDialog.setCanceledOnTouchOutside(false);

		// title
		mTitle = (TextView) mRootView.findViewById(R.id.mTitle);
		// 菜单
		mMenuBtn = (Button) mRootView.findViewById(R.id.mMenuBtn);
		mMenuBtn.setOnClickListener(this);
		// 下拉刷新
		mPullRefreshWebView = (PullToRefreshWebView) mRootView.findViewById(R.id.mBaseWebView);
		mPullRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Marks the load as a pull so the page-start and page-finish handlers skip the
				// Home messages; onPageFinished or onReceivedError clears the flag again.
				FragmentVip.this.isPull = true;
				if (mItem != null && !TextUtils.isEmpty(mItem.action)) {
					loadUrl(mItem.action, null);
				}
			}
		});
		mWebView = mPullRefreshWebView.getRefreshableView();
	}

	/*
	 * 加载URL
	 */
	public void loadUrl(String url, final String _reqParam) {
		if (url != null) {
			// 临时记录cookie
			CookieSyncManager.createInstance(MyApp.gApp);
			CookieManager cookieManager = CookieManager.getInstance();
			String cookies = cookieManager.getCookie("http://mapi.app.example");
			cookieManager.setCookie(url, cookies);
			CookieSyncManager.getInstance().sync();
			// 临时记录cookie End

			String mReqParam = bornPostParam(_reqParam);

			// Guarantees a _ua entry: with no params the string is just "_ua=...", and with params
			// lacking _ua it is appended, so "a=1" becomes "a=1&_ua=..."; any string already
			// containing _ua is left as is.
			if (TextUtils.isEmpty(mReqParam)) {
				mReqParam = "_ua=" + ParamUtil.bornUa(getActivity(), 1);
			} else if (!mReqParam.contains("_ua")) {
				mReqParam += "&_ua=" + ParamUtil.bornUa(getActivity(), 1);
			}

			new ConvertTask(url).execute(mReqParam);

		}
	}

	/**
	 * Turns a JSON object string into url-encoded key=value pairs joined by &, so {"a":"x
	 * y","b":2} gives a=x%20y&b=2, in the JSONObject's key order. Empty input gives null, and
	 * strings not wrapped in braces pass through unchanged.
	 */
	public static String bornPostParam(String _reqParam) {
		String mReqParam = _reqParam;
		if (TextUtils.isEmpty(mReqParam)) {
			mReqParam = null;
		} else {
			boolean isFirst = true;
			if (mReqParam.startsWith("{") && mReqParam.endsWith("}")) {
				StringBuffer sb = new StringBuffer();
				JSONObject mJson;
				try {
					mJson = new JSONObject(mReqParam);
					Iterator it = mJson.keys();
					while (it.hasNext()) {
						String key = it.next().toString();
						String value = mJson.get(key).toString();
						if (!isFirst) {
							sb.append("&");
						} else {
							isFirst = false;
						}
						sb.append(Uri.encode(key) + "=" + Uri.encode(value));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				mReqParam = sb.toString();
			}
		}
		return mReqParam;
	}

	/**
	 * 刷新
	 */
	public void refresh() {
		// Runs on the WebView's thread: the current page is reloaded, then mItem.action is posted
		// again when there is one.
		getWebView().post(new Runnable() {

			@Override
			public void run() {
				mWebView.reload();

				if (mItem != null && !TextUtils.isEmpty(mItem.action)) {
					loadUrl(mItem.action, null);
				}

			}
		});
	}

	public WebView getWebView() {
		return mWebView;
	}

	/**
	 * 载入JS
	 */
	public void invokeJs(String _js) {
		String mJs = _js;
		// Adds the javascript: prefix when it is missing so that loadUrl runs the text as script;
		// the post keeps the call on the WebView's thread.
		if (!_js.startsWith("javascript:")) {
			mJs = "javascript:" + _js;
		}
		final String mJs2 = mJs;

		getWebView().post(new Runnable() {

			@Override
			public void run() {
				Trace.i(TAG, "mJs: " + mJs2);
				getWebView().loadUrl(mJs2);

			}
		});
	}

	@Override
	public void onClick(View v) {
		v.startAnimation(IntPools.getAlphaAnim());
		// The animation plays before the fast double-click check, so a rejected second tap still
		// animates.
		if (ClickHelper.isFastDoubleClick())
			return;
		switch (v.getId()) {
		case R.id.mNextBtn:
			// The tag holds the script callback stored by showFuncButton.
			String jsCallback = (String) v.getTag();
			invokeJs(jsCallback);
			break;
		case R.id.mMenuBtn:
			if (getActivity() != null) {
				if (((Home) getActivity()).slidingMenu != null) {
					((Home) getActivity()).slidingMenu.showMenu();
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 读取assets里的自定义html文件
	 */
	public String getFromAssets(String fileName) {
		// Joins the lines without line breaks, so the file's newlines are dropped; returns null if
		// opening or reading fails.
		String result = "";
		try {
			InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			while ((line = bufReader.readLine()) != null)
				result += line;
			if (bufReader != null) {
				bufReader.close();
			}
			if (inputReader != null) {
				inputReader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshTips();
	}
	protected class MyWebViewClient extends WebViewClient {
		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// Resends form data without asking when a page that came from a POST is loaded again.
			resend.sendToTarget();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Trace.i(TAG, "onPageStarted url: " + url);
			// Each new page hides the function button and clears mFunctionIconShow, so the button
			// reappears when the page finishes only if showFuncButton set it during that load.
			mNextBtn.setVisibility(View.GONE);
			mNextLayout.setVisibility(View.GONE);
			mFunctionIconShow = false;
			if (!FragmentVip.this.isPull) {
				Message msg = new Message();
				// A message with what 3 and page 1 goes to Home when a page starts, and one with
				// what 2 when it finishes; loads started by a pull send neither.
				msg.what = 3;
				msg.getData().putInt("page", 1);
				Activity mAct = getActivity();
				if (mAct != null && mAct instanceof Home) {
					((Home) mAct).sendMessage(msg);
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The page can call the app through its bridge, so only the app's own host loads here;
			// other sites open in the browser.
			if (MyApp.SESSION_HOST.equalsIgnoreCase(Uri.parse(url).getHost())) {
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					Trace.i(TAG, "no app for " + url);
				}
			}
			// Returning true stops the WebView's own navigation in both branches; links on the
			// same host are loaded explicitly above, and an external link with no app to handle it
			// is only logged.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);

			// Shows only mNextBtn, not mNextLayout or mNextBtnTxt, which onPageStarted also hid.
			if (mFunctionIconShow && mNextBtn != null) {
				mNextBtn.setVisibility(View.VISIBLE);
			}

			if (!FragmentVip.this.isPull) {
				Message msg = new Message();
				msg.what = 2;
				msg.getData().putInt("page", 1);
				Activity mAct = getActivity();
				if (mAct != null && mAct instanceof Home) {
					((Home) mAct).sendMessage(msg);
				}
				Trace.i(TAG, "onPageFinished");
			}

			// Cleared after every finished page so that the next load that is not a pull reports
			// to Home again.
			FragmentVip.this.isPull = false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			FragmentVip.this.isPull = false;
			Trace.i(TAG, "onReceivedError");
			// 自定义一个html，展示错误
			String htmlText = getFromAssets("test.html");
			mWebView.loadData(htmlText, "text/html; charset=UTF-8", null);
		}
	}
	
	/**
	 * True while a pull-to-refresh load is running; set in onRefresh and cleared in onPageFinished
	 * and onReceivedError.
	 */
	private boolean isPull;

	class MyWebChromeClient extends WebChromeClient {
		private Home web;

		public MyWebChromeClient(Home web) {
			this.web = web;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Trace.i(TAG, consoleMessage.message());
			return super.onConsoleMessage(consoleMessage);
		}

		@Override
		public void onCloseWindow(WebView window) {
			// A window.close() from the page finishes the whole Home activity.
			web.finish();
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

			// Shows a native confirm dialog in which each way out (OK, cancel, or dismissing it)
			// answers the JsResult, so the page's confirm() is never left waiting. Returning true
			// tells the WebView the dialog is handled here.
			AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());

			b.setTitle("请确认").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}).setNeutralButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});

			b.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});

			b.show();

			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The pull-to-refresh spinner is closed only when progress reaches 100.
			if (newProgress == 100) {
				if (mPullRefreshWebView != null) {
					mPullRefreshWebView.onRefreshComplete();
				}

			}
		}

	}

	/**
	 * Turns the parameter string into bytes in doInBackground and, back on the main thread, sends
	 * them with postUrl as the request body for url.
	 */
	class ConvertTask extends AsyncTask<String, Void, byte[]> {

		private String url;

		public ConvertTask(String url) {
			this.url = url;
		}

		@Override
		protected byte[] doInBackground(String... params) {
			return EncodingUtils.getBytes(params[0], "BASE64");
		}

		@Override
		protected void onPostExecute(byte[] result) {
			mWebView.postUrl(url, result);

		}
	}

	public static final String FUNCBTN_DISPALY = "display";
	public static final String FUNCBTN_TEXT = "text";
	public static final String FUNCBTN_JS_CALLBACK = "buttonFunc";
	/**
	 * Set by showFuncButton and read in onPageFinished to decide whether mNextBtn is shown again.
	 */
	private boolean mFunctionIconShow = false;

	public void setDownRefresh(boolean downRefresh) {
		mPullRefreshWebView.setDownRefresh(downRefresh);
	}

	public void showFuncButton(Message msg) {

		// All three views are hidden first, so any display value other than 1 leaves the button
		// off.
		mNextLayout.setVisibility(View.GONE);
		mNextBtnTxt.setVisibility(View.GONE);
		mNextBtn.setVisibility(View.GONE);
		int display = msg.getData().getInt(FUNCBTN_DISPALY);
		Trace.i(TAG, "display: " + display);

		switch (display) {
		case 1:
			mNextLayout.setVisibility(View.VISIBLE);
			mNextBtnTxt.setVisibility(View.VISIBLE);
			mNextBtn.setVisibility(View.VISIBLE);
			// The text goes on mNextBtnTxt while the callback script goes into mNextBtn's tag,
			// which onClick hands to invokeJs.
			mNextBtnTxt.setText(msg.getData().getString(FUNCBTN_TEXT));
			mNextBtn.setTag(msg.getData().getString(FUNCBTN_JS_CALLBACK));
			mFunctionIconShow = true;
			break;
		default:
			mFunctionIconShow = false;
			break;
		}
	}
}
