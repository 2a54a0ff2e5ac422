/*
 * Shows the app's home page in a pull-to-refresh WebView inside the Home activity, with a title
 * bar, a right-hand function button or icon, and a strip of recent visitors fetched from the
 * server. initParam must run before onCreateView, because view setup reads mItem for the title and
 * for the URL that loadUrl posts through ConvertTask. Messages queued with sendMessage reach
 * MyHandler, which sets the title, shows or hides the loading dialog and shows a function control.
 * invokeJs sends callbacks back into the page. Pull-down, refresh and a successful video upload
 * all re-post the same menu-item URL.
 */
package com.caltatec.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.api.func.AndroidFunctionHelper;
import com.api.func.CallBackUtils;
import com.api.func.FuncHelperComm;
import com.conts.IntPools;
import com.entity.ParamMenuItem;
import com.selnerel.BitmapUtil;
import com.selnerel.view.AsyncImageView;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.BasicFragment;
import com.caltatec.login.factory.ParamUtil;
import com.caltatec.main.Home;
import com.caltatec.visit.Visit;
import com.caltatec.web.WebDownloadListener;
import com.caltatec.web.factory.WebHelper;
import com.net.callback.JsonCallback;
import com.net.request.FileUploadEntity;
import com.net.request.Request;
import com.solnevel.framework.util.LogDebugger;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.network.watch.DialogWatch;
import com.solnevel.framework.volley.request.MultiGsonRequest;
import com.util.ClickHelper;
import com.util.Phone;
import com.util.PixelDpHelper;
import com.obrora.ProDialog;
import com.obrora.list.PullToRefreshBase;
import com.obrora.list.PullToRefreshWebView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome extends BasicFragment implements View.OnClickListener {
	public static final  String		TAG							= "FragmentHome";
	/**
	 * Bundle keys that showFuncButton reads from a what-5 message: the display mode, the button
	 * text or icon key, and the JS callback stored as the control's tag.
	 */
	public static final String 		FUNCBTN_DISPALY 			= "display";
	public static final String 		FUNCBTN_TEXT 				= "text";
	public static final String 		FUNCBTN_JS_CALLBACK 		= "buttonFunc";
	public RelativeLayout			mRootView;
	public Button					mMenuBtn, mHomeRIconBtn;
	private Button					mHNextBtn;
	public TextView					mTitle;
	protected WebView				mWebView;
	protected PullToRefreshWebView	mPullRefreshWebView;
	public RelativeLayout			mWebRootLayout, mHIconLayout;
	public String					mTitleStr;
	public MyHandler				mHandler;
	public ProDialog				mProDialog;
	private Button					GoVisitPage;
	private RelativeLayout			mHomeVisitorLayout;
	private LinearLayout			mVisitorLayout;
	/**
	 * Menu item set by initParam. desc becomes the title, and action is the URL posted on create,
	 * on refresh and on pull-down; a null item skips both.
	 */
	ParamMenuItem					mItem;
	/**
	 * Side length in pixels of each square visitor cell. findView computes it, and it is used for
	 * cell sizes and the strip height.
	 */
	int								mUsingW;
	private Button					mHomeRIcon;
	/**
	 * Set when the page asked for a right-hand control. It is cleared at each page start, so
	 * onPageFinished only restores the text button for a page that requested it.
	 */
	private boolean mFunctionIconShow = false;

	/** 执行页面关闭时留下的JS回调 */
	public void addJs() {
		Trace.i(TAG, "FragmentHome FuncHelperComm.closeFunc: " + FuncHelperComm.closeFunc);
		// The close callback lives in static FuncHelperComm fields. Clearing them after the call
		// makes it run once.
		if(FuncHelperComm.closeFunc != null) {
			invokeJs(CallBackUtils.getFunc(FuncHelperComm.closeFunc, FuncHelperComm.closeArg));
			FuncHelperComm.closeFunc = null;
			FuncHelperComm.closeArg = null;
		}
	}
	
	/** 刷新WebView */
	public void refreshHome() {
		Trace.i(TAG, "Refresh Page.");
		// Posting to the WebView queues the reload on its UI thread, so callers off the main
		// thread can use this.
		getWebView().post(new Runnable() {
			@Override
			public void run() {
				mWebView.reload();
			}
		});
	}
	
	/**
	 * Must be called before onCreateView. An item with an empty desc keeps the previous title.
	 */
	public void initParam(ParamMenuItem item) {
		mItem = item;

		if(item != null && !TextUtils.isEmpty(item.desc)) {
			mTitleStr = item.desc;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// MyHandler holds Home weakly and reaches this fragment through Home.mFragmentHome, so the
		// cast requires a Home host.
		mHandler = new MyHandler((Home)getActivity());
		mRootView = getLayout(inflater);
		// findView must run before initWebView, because it assigns mWebView from the
		// pull-to-refresh container; initWebView does nothing while mWebView is null.
		findView();
		initWebView();
		if(mItem != null && !TextUtils.isEmpty(mItem.action)) {
			loadUrl(mItem.action, null);
		}

		return mRootView;
	}

	public void refresh() {
		Trace.i(TAG, "FragmentHome in Home refresh.");
	
		getWebView().post(new Runnable() {
			@Override
			public void run() {
				// Reload re-requests the current page, then the menu item's URL is posted again
				// through loadUrl.
				mWebView.reload();
				if(mItem != null && !TextUtils.isEmpty(mItem.action)) {
					loadUrl(mItem.action, null);
				}
			}
		});

		// Also refetches the visitor strip. This runs at once, not on the WebView's queue.
		getVisitors();
	}
	
	/**
	 * Uploads a recorded video with its photo and cover to the URL in the intent extras. The
	 * multipart field names come from the extras video_filename, filename and blur_filename, and
	 * postData from the extras is added as post params.
	 */
	public void refreshVideo(Context context, Intent data) {
		final Bundle bundle = data.getExtras();
		String url = bundle.getString("url");
		final String path = data.getStringExtra("path");
		String photoPath = data.getStringExtra("photoPath");
		String coverPath = data.getStringExtra("coverPath");
		MultiGsonRequest<JSONObject> request = new MultiGsonRequest<JSONObject>(url) {
			
			@Override
			public void callback(JSONObject t) {
				try {
					// Success means the JSON field ok parses to 1, and any other value does
					// nothing. A missing ok lands in the JSONException catch.
					if(1 == Integer.valueOf(t.get("ok").toString())) {
						getWebView().post(new Runnable() {
							@Override
							public void run() {
								mWebView.reload();
								if(mItem != null && !TextUtils.isEmpty(mItem.action)) {
									loadUrl(mItem.action, null);
								}
							}
						});
						Trace.showShortToast("上传成功");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			@Override
			public void postProgress(long currentLength, long totleLength) {
				super.postProgress(currentLength, totleLength);
				LogDebugger.debug("upload", "currentLength " + currentLength + "  totleLength" + totleLength);
			}
			
		};
		
		try {
			// Each upload name is the text after the last slash, e.g. /sdcard/rec/a.mp4 gives
			// a.mp4. A path without a slash is used whole, since lastIndexOf returns -1 and -1 + 1
			// is 0.
			request.addFileNameAddr(new FileUploadEntity(bundle.getString("video_filename"), path.substring(path.lastIndexOf('/') + 1)), path);
			request.addFileNameAddr(new FileUploadEntity(bundle.getString("filename"), photoPath.substring(photoPath.lastIndexOf('/') + 1)), photoPath);
			request.addFileNameAddr(new FileUploadEntity(bundle.getString("blur_filename"), coverPath.substring(coverPath.lastIndexOf('/') + 1)), coverPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		ProgressDialog mDialog = new ProgressDialog(context);
		mDialog.setMessage("上传中...");
		// The extra is divided by 1000 and rounded up, e.g. 12300 becomes 13.0; a missing extra
		// gives 0.0.
		request.addPostParam("video_seconds", Math.ceil(bundle.getInt("video_seconds", 0) / 1000.0));
		request.addPostParam(bundle.getString("postData"));
		// The progress dialog is handed to the request through DialogWatch rather than shown here.
		request.setWatch(new DialogWatch<JSONObject>().setDialog(mDialog));
		request.setLogAble(true).execute(context);
	}

	public void loadUrl(String url, String mParam) {
		if(url != null) {
			// Cookies stored for the API host are copied onto the target URL before posting, so
			// the page gets the same cookies as the app's API calls. CookieSyncManager must be
			// created before getInstance is used.
			CookieSyncManager.createInstance(MyApp.gApp);
			CookieManager mCookieManager = CookieManager.getInstance();
			String mUrl = "http://mapi.app.example";
			String mCookie = mCookieManager.getCookie(mUrl);
			mCookieManager.setCookie(url, mCookie);
			CookieSyncManager.getInstance().sync();
			
			String param = WebHelper.bornPostParam(mParam);
			// Every post carries _ua. An empty param becomes _ua=<ua>, and a=1 becomes
			// a=1&_ua=<ua>. A param that already contains the text _ua anywhere is left as it is.
			if(TextUtils.isEmpty(param)) {
				param = "_ua=" + ParamUtil.bornUa(getActivity(), 1);
			} else if(!param.contains("_ua")){
				param += "&_ua=" + ParamUtil.bornUa(getActivity(), 1);
			}

			// ConvertTask turns the param string into bytes off the main thread, then posts them
			// to url in the WebView from onPostExecute.
			new ConvertTask(url).execute(param);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void initWebView() {
		if (mWebView != null) {
			WebHelper.initWebSettings(mWebView.getSettings());
			// Exposes AndroidFunctionHelper to page scripts under the name android, giving it both
			// the activity and this fragment.
			mWebView.addJavascriptInterface(new AndroidFunctionHelper(getActivity(), this), "android");
			mWebView.setWebViewClient(new MyWebViewClient());
			mWebView.setWebChromeClient(new MyWebChromeClient((Home)getActivity()));
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setDownloadListener(new WebDownloadListener(getActivity()));
			mWebView.setVisibility(View.VISIBLE);
			mWebView.requestFocus();
		}
	}
	
	/**
	 * Reads an asset as one string. Lines are joined without separators, so newlines are dropped,
	 * and any failure returns null.
	 */
	public String getFromAssets(String fileName) {
		String result = null;
		try {
			InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			result = "";
			while ((line = bufReader.readLine()) != null) {
				result += line;
			}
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

	/**
	 * Queues a message for MyHandler, where what picks the action: 1 sets the title, 2 hides
	 * loading, 3 shows loading and 5 shows a function control.
	 */
	public void sendMessage(int what, Object obj) {
		mHandler.sendMessage(mHandler.obtainMessage(what, obj));
	}

	public void sendMessage(Message msg) {
		mHandler.sendMessage(msg);
	}

	/**
	 * Routes page dialogs, console output, window close and load progress. web is the Home
	 * activity, which is finished when the page closes its window.
	 */
	class MyWebChromeClient extends WebChromeClient {
		private Home	web;

		public MyWebChromeClient(Home web) {
			this.web = web;
		}

		/** 表现为alert() **/
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Page console messages go to the app log under TAG.
			Trace.i(TAG, consoleMessage.message());
			return super.onConsoleMessage(consoleMessage);
		}

		@Override
		public void onCloseWindow(WebView window) {
			web.finish();
		}

		/** 表现为confirm() **/
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// confirm() opens a native dialog. OK confirms, while Cancel and backing out both
			// cancel, so the JsResult is always resolved and the page script resumes. Returning
			// true tells WebView not to show its own dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			builder.setTitle("请确认")
					.setMessage(message)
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
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			builder.show();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Only full progress ends the pull-to-refresh spinner, whether the load came from a
			// pull or from elsewhere.
			if (newProgress == 100) {
				if (mPullRefreshWebView != null)
					mPullRefreshWebView.onRefreshComplete();
			}
		}
	}

	protected class MyWebViewClient extends WebViewClient {
		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// Form reposts are always resent without asking the user.
			resend.sendToTarget();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Trace.i(TAG, "onPageStarted url: " + url);
			// Each new page starts with both right-hand controls hidden and the flag cleared. The
			// page has to request a control again through a what-5 message.
			mHNextBtn.setVisibility(View.GONE);
			mHIconLayout.setVisibility(View.GONE);
			mFunctionIconShow = false;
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
			// Returning true in both branches means WebView does not load the URL on its own;
			// same-host links were already loaded above.
			return true;
		}

		/** 页面加载完成 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// If the page asked for a control while loading, the text button is shown again at
			// finish, unless the icon layout is showing.
			if (mFunctionIconShow && mHIconLayout.getVisibility() != View.VISIBLE) {
				mHNextBtn.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Trace.i(TAG, "onReceivedError");
			// Any load error replaces the page with the bundled test.html asset.
			String htmlText = getFromAssets("test.html");
			mWebView.loadData(htmlText, "text/html; charset=UTF-8", null);
		}
	}

	/**
	 * Static with a weak reference, so pending messages don't keep a finished Home alive; once
	 * Home is collected, messages are dropped. Codes other than 1, 2, 3 and 5 are ignored.
	 */
	static class MyHandler extends Handler {
		WeakReference<Home>	mWebAct;

		MyHandler(Home wes) {
			mWebAct = new WeakReference<Home>(wes);
		}

		@Override
		public void handleMessage(Message msg) {
			Home mImgAct = mWebAct.get();
			if(mImgAct != null) {
				switch (msg.what) {
					// 设置标题
					case 1:
						Trace.i(TAG, "Set Title");
						if (msg != null && msg.obj != null) {
							mImgAct.mFragmentHome.mTitle.setText((String) msg.obj);
							mImgAct.mFragmentHome.mTitle.setVisibility(View.VISIBLE);
						}
						break;
					// 加载完成
					case 2:
						// Removing pending 2 and 3 stops a queued show or a delayed auto-hide from
						// firing after the dialog is hidden.
						this.removeMessages(3);
						this.removeMessages(2);
						try {
							mImgAct.mFragmentHome.mProDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					// 加载中
					case 3:
						// obj is an optional delay in milliseconds. 3000 hides the dialog after 3
						// s by queuing message 2, while null or 0 leaves it up until a message 2
						// arrives.
						int time = 0;
						if (msg.obj != null) {
							time = (Integer) msg.obj;
						}
						try {
							mImgAct.mFragmentHome.mProDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (time != 0)
							this.sendEmptyMessageDelayed(2, time);
						break;
					// 显示右侧功能按钮
					case 5:
						mImgAct.mFragmentHome.showFuncButton(msg);
						break;
				}
			}
		}
	}

	/**
	 * Builds the POST body off the main thread and posts it to url in onPostExecute. params[0] is
	 * the query string from loadUrl.
	 */
	class ConvertTask extends AsyncTask<String, Void, byte[]> {
		private String	url;

		public ConvertTask(String url) {
			this.url = url;
		}

		@Override
		protected byte[] doInBackground(String... params) {
			return EncodingUtils.getBytes(params[0], "BASE64");
		}

		@Override
		protected void onPostExecute(byte[] postData) {
			mWebView.postUrl(url, postData);
		}
	}

	public WebView getWebView() {
		return mWebView;
	}

	/**
	 * 调js
	 * 
	 * @param cb
	 */
	public void invokeJs(final String cb) {
		// Null or empty callbacks are ignored. A javascript: prefix is added when missing, e.g.
		// done(1) becomes javascript:done(1), so loadUrl runs it as script instead of navigating.
		if (!TextUtils.isEmpty(cb)) {
			String mJs = cb;
			if (!cb.startsWith("javascript:")) {
				mJs = "javascript:" + cb;
			}
			final String js = mJs;
			getWebView().post(new Runnable() {
				@Override
				public void run() {
					// The script runs only while the fragment is attached; with no activity the
					// call is dropped.
					Activity mAct = getActivity();
					if(mAct != null) {
						mAct.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Trace.i(TAG, "mJs: " + js);
								getWebView().loadUrl(js);
							}
						});
					}
				}
			});
		}
	}

	protected RelativeLayout getLayout(LayoutInflater inflater) {
		return (RelativeLayout) inflater.inflate(R.layout.web_home, null);
	}

	public void findView() {
		mHomeMsgNum = (TextView) mRootView.findViewById(R.id.mHomeMsgNum);
		
		mHNextBtn = (Button) mRootView.findViewById(R.id.mHNextBtn);
		mHNextBtn.setVisibility(View.GONE);
		mHNextBtn.setOnClickListener(this);
		
		mHIconLayout = (RelativeLayout) mRootView.findViewById(R.id.mHIconLayout);
		mHIconLayout.setVisibility(View.GONE);
		mHomeRIcon = (Button) mRootView.findViewById(R.id.mHomeRIcon);
		mHomeRIconBtn = (Button) mRootView.findViewById(R.id.mHomeRIconBtn);
		mHomeRIconBtn.setOnClickListener(this);
		
		// This is the loading dialog that messages 3 and 2 show and hide. Touches outside it do
		// not close it.
		mProDialog = new ProDialog(getActivity(), false);
		mProDialog.setCanceledOnTouchOutside(false);
		mTitle = (TextView) mRootView.findViewById(R.id.mTitle);
		mMenuBtn = (Button) mRootView.findViewById(R.id.mMenuBtn);
		mMenuBtn.setOnClickListener(this);
		
		mPullRefreshWebView = (PullToRefreshWebView) mRootView.findViewById(R.id.mBaseWebView);
		// Pull-down posts the menu item's URL again.
		mPullRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if(mItem != null && !TextUtils.isEmpty(mItem.action)) {
					loadUrl(mItem.action, null);
				}
			}
		});
		
		// mWebView is the inner WebView of the pull-to-refresh container, and every other WebView
		// use in this fragment goes through it.
		mWebView = mPullRefreshWebView.getRefreshableView();
		mWebRootLayout = (RelativeLayout) mRootView.findViewById(R.id.mWebRootLayout);
		
		mMenuBtn = (Button) mRootView.findViewById(R.id.mMenuBtn);
		mMenuBtn.setOnClickListener(this);
		
		GoVisitPage = (Button) mRootView.findViewById(R.id.GoVisitPage);
		GoVisitPage.setOnClickListener(this);
		
		mHomeVisitorLayout = (RelativeLayout) mRootView.findViewById(R.id.mHomeVisitorLayout);
		// Consumes every touch, so presses on the visitor strip don't pass through to views
		// beneath.
		mHomeVisitorLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mVisitorLayout = (LinearLayout) mRootView.findViewById(R.id.mVisitorLayout);
		mVisitorLayout.setVisibility(View.GONE);

		mTitle.setText(mTitleStr);
		mTitle.setVisibility(View.VISIBLE);

		// The cell side comes from the screen width: subtract 48 dp for the title area, 20 dp for
		// the arrows and 70 px more, then split by 5. On a 1080 px screen where 1 dp is 3 px,
		// 1080-144-60 = 876 and (876-70)/5 = 161 px, with integer division dropping the remainder.
		int mTitleW = PixelDpHelper.dip2px(getActivity(), 24 + 24);
		int mArrowW = PixelDpHelper.dip2px(getActivity(), 10 + 10);
		Trace.i(TAG, "mTitleW: " + mTitleW);
		Trace.i(TAG, "mArrowW: " + mArrowW);
		int mW = Phone.getPhone(getActivity()).getWidth();
		Trace.i(TAG, "mW: " + mW);
		Trace.i(TAG, "Left width: " + (mW - mTitleW - mArrowW));
		int mLeftW = mW - mTitleW - mArrowW;
		Trace.i(TAG, "mLeftW: " + (mLeftW - 70));
		Trace.i(TAG, "Using W: " + ((mLeftW - 70) / 5));
		mUsingW = ((mLeftW - 70) / 5);
		getVisitors();
		// Replaces the handler made in onCreateView with a new one bound to the same Home;
		// sendMessage uses this instance from here on.
		mHandler = new MyHandler((Home)getActivity());
	}
	
	/**
	 * Fetches the visitor list by POST and fills the strip. A failed request shows a network error
	 * toast and leaves the strip as it was.
	 */
	public void getVisitors() {
		Request request = new Request();
		request.setUrl("http://mapi.app.example/home/home_visit");
		request.setHttpType("POST");
		request.setCallback(new JsonCallback<BackHomeVisitor>() {
			@Override
			public void callback(BackHomeVisitor mBack) {
				// Only ok == 1 with a non-empty list changes the strip; otherwise nothing is
				// updated.
				if(mBack != null && mBack.ok == 1) {
					if (mBack.list != null && mBack.list.size() > 0) {
						mVisitorLayout.setVisibility(View.VISIBLE);
						mVisitorLayout.setOnTouchListener(new View.OnTouchListener() {
							public boolean onTouch(View v, MotionEvent event) {
								return true;
							}
						});
						RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams) mHomeVisitorLayout.getLayoutParams();
						// The strip height is one cell plus 2 dp above and below, e.g. 161 + 2*6 =
						// 173 px at 3 px per dp.
						pp.height = mUsingW + PixelDpHelper.dip2px(getActivity(), 2F) * 2;
						mHomeVisitorLayout.setLayoutParams(pp);
						// Cells are the strip's existing children. List entries beyond the child
						// count are not shown, and children beyond the list keep their current
						// state.
						for (int i = 0; i < mVisitorLayout.getChildCount(); i++) {
							View mView = mVisitorLayout.getChildAt(i);
							if (mBack.list.size() > i) {
								initOneVisitor(mView, mBack.list.get(i));
							}
						}
					}
				}
			}

			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				Trace.showShortToast(R.string.mNetError);
			}
			
		}.setBackType(BackHomeVisitor.class)).execute(getActivity());
	}

	/**
	 * Sizes one cell and its shadow to a mUsingW square with a fixed 10 px right margin, then
	 * binds the avatar and the new-visit tip.
	 */
	public void initOneVisitor(View mView, HomeVisitor mVisitor) {
		mView.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mView.getLayoutParams();
		if (p != null) {
			p.width = mUsingW;
			p.height = mUsingW;
			p.rightMargin = 10;
			mView.setLayoutParams(p);
		}
		View mShadow = mView.findViewById(R.id.mShadow);
		RelativeLayout.LayoutParams ps =
				(RelativeLayout.LayoutParams) mShadow.getLayoutParams();
		if (ps != null) {
			ps.width = mUsingW;
			ps.height = mUsingW;
			mShadow.setLayoutParams(ps);
		}
		View mTip = mView.findViewById(R.id.mNewVisitTip);
		mTip.setVisibility(View.GONE);
		// The tip shows only when is_new is 1. It is hidden first because the same cells are
		// filled again on each refresh.
		if (mVisitor.is_new == 1) {
			mTip.setVisibility(View.VISIBLE);
		}
		AsyncImageView mAvatar = (AsyncImageView) mView.findViewById(R.id.mAvatar);
		mAvatar.setUrl(mVisitor.face);
		// The uid travels in the avatar's tag. A click hides this cell's tip and opens that
		// visitor's home page with the uid as a query parameter.
		mAvatar.setTag(mVisitor.uid);
		mAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(IntPools.getAlphaAnim());
				if(!ClickHelper.isFastDoubleClick()) {
					((View) v.getParent()).findViewById(R.id.mNewVisitTip).setVisibility(View.GONE);
					ScreenManager.showWeb(getActivity(), "http://mapi.app.example/home/index?uid=" + v.getTag().toString(), null);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		v.startAnimation(IntPools.getAlphaAnim());
		// Every click animates, but the action runs only when ClickHelper doesn't report a fast
		// double click.
		if(!ClickHelper.isFastDoubleClick()) {
			switch (v.getId()) {
				case R.id.mMenuBtn:
					if(getActivity() != null && ((Home)getActivity()).slidingMenu != null) {
						((Home)getActivity()).slidingMenu.showMenu();
					}
					break;
				case R.id.mHNextBtn:
					// The text button and the icon carry the JS callback set by showFuncButton as
					// their tag, and invokeJs ignores an empty one.
					String jsFuncHNBtn = (String) v.getTag();
					invokeJs(jsFuncHNBtn);
					break;
				case R.id.mHomeRIconBtn:
					String jsFuncBtn = (String) v.getTag();
					invokeJs(jsFuncBtn);
					break;
				case R.id.GoVisitPage:
					v.startAnimation(IntPools.getAlphaAnim());
					// Opening the visit page clears every new-visit dot first.
					ignorePoints();
					Intent	i = new Intent();
					i.setClass(getActivity(), Visit.class);
					startActivity(i);
					break;
			}
		}
	}

	public void ignorePoints() {
		for (int i = 0; i < mVisitorLayout.getChildCount(); i++) {
			View mView = mVisitorLayout.getChildAt(i);
			mView.findViewById(R.id.mNewVisitTip).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshTips();
	}

	public void setDownRefresh(boolean canDown) {
		mPullRefreshWebView.setDownRefresh(canDown);
	}

	
	/** JS展示右侧按钮与右侧图标
	 * @param msg
	 * 
	 */
	public void showFuncButton(Message msg) {
		mHNextBtn.setVisibility(View.GONE);
		mHIconLayout.setVisibility(View.GONE);
		// display picks the control: 1 shows the text button with the given text, and 2 shows the
		// icon, using the text as the image key for BitmapUtil. Any other value leaves both
		// hidden. Both controls are hidden first, so at most one shows.
		int display = msg.getData().getInt(FUNCBTN_DISPALY);
		Trace.i(TAG, "FragmentHome display: " + display);
		switch(display) {
		default:
			mFunctionIconShow = false;
			break;
		case 1:
			mHNextBtn.setVisibility(View.VISIBLE);
			mHNextBtn.setText(msg.getData().getString(FUNCBTN_TEXT));
			mHNextBtn.setTag(msg.getData().getString(FUNCBTN_JS_CALLBACK));
			mFunctionIconShow = true;
			break;
		case 2:
			mHIconLayout.setVisibility(View.VISIBLE);
			mHomeRIcon.setBackgroundResource(BitmapUtil.getImage(msg.getData().getString(FUNCBTN_TEXT)));
			mHomeRIconBtn.setTag(msg.getData().getString(FUNCBTN_JS_CALLBACK));
			mFunctionIconShow = true;
			break;
		}
	}
}
