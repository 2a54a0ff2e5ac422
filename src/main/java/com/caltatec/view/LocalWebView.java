/*
 * Routes this WebView's page loads by URL. Plain http addresses on the client's HOST_URL are
 * fetched by ZipDownSyncTask, other plain http addresses are refused with a toast, and everything
 * else uses the WebView's own loader. The constructor builds a user-agent string and stores it in
 * the shared StringPools.mUserAgent, which both the zip task and the ajax path send. Ajax requests
 * run download4Ajax on a new thread, which posts the parameters and reads the body. It then calls
 * back into the page's "bodyView" JavaScript with the success or failure callback name and hides
 * the loading dialog. The static HttpUtil.breakFlog is shared cancellation state: it is reset when
 * a request starts and checked for each byte read.
 */
package com.caltatec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.caltatec.Common;
import com.caltatec.JJDDApplication;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.consts.BooleanPools;
import com.caltatec.consts.StringPools;
import com.caltatec.db.XmlDB;
import com.caltatec.manager.DialogManager;
import com.caltatec.util.HttpUtil;
import com.caltatec.util.MobileConfig;
import com.caltatec.util.encrypt.EscapeUnescape;
import com.caltatec.util.net.HttpUrlHelper;
import com.caltatec.util.zip.ZipDownSyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;

public class LocalWebView extends WebView {

	private JJDDClient mClient;
	private HttpUtil mHttpUtil;
	private MobileConfig mConfig;
	private String userAgentStr;

	public LocalWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be the JJDDClient activity, or this cast throws; mClient is later used
		// for HOST_URL, callJs and dialogs.
		mClient = (JJDDClient) context;
		userAgentStr = JJDDApplication.gAppContext
				.getString(R.string.mUserAgentStr);// obtain http request header string rule
		this.mConfig = MobileConfig.getInstance(context);
		// The result is the WebView's default agent, one space, then userAgentStr formatted with
		// the package version code, screen width and screen height, in that order.
		StringPools.mUserAgent = getSettings().getUserAgentString() + " "
				+ String.format(userAgentStr, mConfig.getPkgVerCode(),
						mConfig.getWidth(), mConfig.getHeight());// joint your customer user-agent value, it used in http header request
		mHttpUtil = HttpUtil.getHttpUtil(mClient);
	}

	@Override
	public void loadUrl(String url) {
		downLoadUrl(url);
	}

	/**
	 * Http urls of our own site are downloaded by the zip task with the
	 * custom user-agent, other http urls are rejected, anything else is
	 * loaded by the WebView itself.
	 * @param url
	 */
	public void downLoadUrl(String url) {
		Common.logD("test", "downLoadUrl is --->" + url);
		if (url.startsWith("http://")) {
			// If HOST_URL is null, no http address counts as the client's own, and each one is
			// refused with the toast.
			if (mClient.HOST_URL != null && url.startsWith(mClient.HOST_URL)) {//own site;
				ZipDownSyncTask mTask = new ZipDownSyncTask(mClient);
				mTask.execute(url, StringPools.mUserAgent);
			} else {
				DialogManager.getInstance(mClient).showShortToast(
						R.string.is_not_us_url);// not
			}
		} else {
			super.loadUrl(url);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// request focus first
		if (Common.touchFocusable
				&& (ev.getAction() == MotionEvent.ACTION_DOWN)
				&& (!hasFocus())) {
			requestFocus();
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Ajax Request, run on a background thread
	 * @param mUrl
	 * @param extraMap
	 * @param successCallback
	 * @param failureCallback
	 * @param time
	 */
	public void downLoadUrl4Ajax(final String mUrl,
								 final HashMap<String, String> extraMap, final String successCallback,
								 final String failureCallback, final String time) {
		if (mUrl.startsWith("http://")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					download4Ajax(mUrl, extraMap, successCallback, failureCallback, time);
				}
			}).start();
		}
	}

	@SuppressWarnings("resource")
	private void download4Ajax(String url, HashMap<String, String> extraParam,
			String successCallback, String failureCallback,
			String time) {
		try {
			// Cleared first so that a cancel left over from an earlier request does not abort this
			// one.
			HttpUtil.breakFlog = false;
			Common.logD("test", "Success callback is ----->" + successCallback);
			// The extras are copied so that the Cookie and User-Agent entries added below do not
			// change the caller's map.
			HashMap<String, String> params = new HashMap<String, String>();
			if (null != extraParam && extraParam.size() > 0) {
				Iterator<Map.Entry<String, String>> iter = extraParam.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					params.put(entry.getKey(), entry.getValue());
					Common.logD("test", "key:" + entry.getKey() + "value:"
							+ entry.getValue());
				}
			}
			HttpResponse httpResponse = null;
			// With mIsNew, HttpUrlHelper receives only the caller's parameters. Otherwise the
			// stored cookie (default "") and the custom user-agent are added to the same map
			// before doHttpPost.
			if (BooleanPools.mIsNew) {
				HttpUrlHelper httpUrlHelper = HttpUrlHelper
						.getHttpHelper(mClient);
				httpResponse = httpUrlHelper.doPostForRes(params, url);
			} else {
				params.put("Cookie", XmlDB.getInstance(mClient)
						.getKeyStringValue(Common.COOKIE_KEY, ""));
				params.put("User-Agent", StringPools.mUserAgent);
				httpResponse = mHttpUtil.doHttpPost(params, url);
			}
			if (httpResponse != null) {
				InputStream in = httpResponse.getEntity().getContent();
				try {
				ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
				// The body is read one byte at a time. The cancel flag is checked before each byte
				// is kept, so a cancel mid-body stops reading, reports failure and returns, and
				// the finally block still closes the stream.
				while (true) {
					final int ch = in.read();
					if (ch != -1) {
						// the request was cancelled while reading
						if (HttpUtil.breakFlog) {
							HttpUtil.breakFlog = false;
							DialogManager.getInstance(mClient).hideLoadingDialog();
							mClient.mViewManager.mViewJsInterface.callJs(
									"bodyView", failureCallback, "");
							return;
						}
						bytestream.write(ch);
					} else {
						final byte[] bytes = bytestream.toByteArray();
						if (bytes != null) {
							// The bytes are decoded with the platform default charset and passed
							// through EscapeUnescape.escape before becoming the JavaScript
							// argument; the log lines below decode as UTF-8.
							String mStr = new String(EscapeUnescape.escape(new String(bytes)));
							mClient.mViewManager.mViewJsInterface.callJs(
									"bodyView", successCallback, mStr);
							Common.logD("test", "callbackByte:"
									+ new String(bytes, "UTF-8"));
							Common.logD("test", "ajax request_url:" + url
									+ "    context:"
									+ new String(bytes, "UTF-8"));
						}else{
							mClient.mViewManager.mViewJsInterface.callJs(
									"bodyView", failureCallback, "");
						}
						bytestream.close();
						DialogManager.getInstance(mClient).hideLoadingDialog();
						break;
					}
				}
				} finally {
					// Close errors are ignored so that they cannot trigger a second failure
					// callback from the outer catch.
					try { in.close(); } catch (Exception ignored) { }
				}
			} else {
				// No response object counts as a failure: the page gets the failure callback with
				// an empty argument.
				mClient.mViewManager.mViewJsInterface.callJs("bodyView",
						failureCallback, "");
				DialogManager.getInstance(mClient).hideLoadingDialog();
			}
		} catch (Exception e) {
			// Any exception during the request or the read ends in the failure callback, a hidden
			// dialog and a cleared cancel flag.
			e.printStackTrace();
			mClient.mViewManager.mViewJsInterface.callJs("bodyView",
					failureCallback, "");
			DialogManager.getInstance(mClient).hideLoadingDialog();
			if (HttpUtil.breakFlog) {
				HttpUtil.breakFlog = false;
			}
			Common.logD("test", "The Connect exception is ----->"
					+ e.getMessage());
			Common.logD("test", "exception ----->" + e.getMessage());
		}
	}

}
