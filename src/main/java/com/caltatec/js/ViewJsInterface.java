/*
 * Exposes methods that page scripts call to drive the host activity. Each method maps a view name
 * ("headerView", "bodyView", "footerView") to one of the client's three WebViews or the body
 * layout. Most UI work is posted through mMainHandler instead of running on the calling thread.
 * Results go back to scripts as int codes, or as a loaded "javascript:" URL that invokes a named
 * callback. The object also keeps shared state: header and footer ready flags that drive
 * client.headerFooterReady, shake parameters stored by startShakeMonitor and read later by
 * getShakeMonitorParameters and getLogin, and values in one private SharedPreferences file.
 */
package com.caltatec.js;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.Toast;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.manager.DialogManager;
import com.caltatec.msg.view.MsgChatView;
import com.caltatec.photo.PersonPhotoManagerActivity;
import com.caltatec.util.JSONUtil;
import com.caltatec.util.encrypt.DESCoder;
import com.caltatec.weibo.OauthVerifyActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 将UI相关的,用于Javascript调用Java的方法放到这里来.
public class ViewJsInterface {
	/**
	 * Created without a Looper, so it binds to the looper of the thread that constructs this
	 * object; the view-touching Runnables below run there, not on the caller's thread.
	 */
	private Handler mMainHandler = new Handler();
	private JJDDClient client;
	private NotificationManager mNM;

	public ViewJsInterface(JJDDClient client) {
		super();
		this.client = client;
		// Fetched once and shared by showNotification and hideNotification.
		mNM = (NotificationManager) client
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Produces "javascript:fn('arg')". For example, targetJs "$gView.setBodyVisibility" and arg
	 * "busy" load javascript:$gView.setBodyVisibility('busy'). It returns 1 as soon as the
	 * Runnable is queued, before the script runs.
	 */
	private int exeViewJs(final WebView targetView, final String targetJs,
			final String arg) {
		mMainHandler.post(new Runnable() {
			public void run() {
				Common.logD("test", "callbackByte:" + arg);
				targetView.loadUrl("javascript:" + targetJs + "('" + arg + "')");
			}
		});

		return 1;

	}

	// 执行加载新的url网页
	private int exeLoadViewUrl(final WebView targetView,
			final String targetUrl, final boolean isBodyView) {
		// When isBodyView is true, targetView is ignored and the URL goes through client.loadUrl;
		// header and footer URLs load straight into their WebView.
		Common.logD("test", "----------exeLoadViewUrl-----------" + targetUrl);
		mMainHandler.post(new Runnable() {
			public void run() {
				if (isBodyView) {
					client.loadUrl(targetUrl);
				} else {
					targetView.loadUrl(targetUrl);
				}

			}
		});

		return 1;
	}

	// 提供给js调用的接口: 调用js中的指定方法
	// targetView:操作对象 headerView,footerView,bodyView
	// targetJs:js函数名,如:$gView.setBodyVisibility
	// arg:JSON格式的参数
	// 返回值:1
	// 格式1:callJs(headerView,$gView.setBodyVisibility,{"confirmText","取消","leftTextURL":"$getView('headerView').back()","showInput":1})
	// 格式2:callJs(headerView,$gView.setBodyVisibility,busy)
	public int callJs(final String targetView, String targetJs,
			final String arg) {
		Common.logD("test", "callJs: " + targetView + "-" + targetJs + "(" + arg
				+ ")");
		// exeViewJs wraps the argument in single quotes, so every single quote in arg becomes a
		// double quote to keep that literal closed; this is why JSON arguments use double quotes.
		// An unrecognised targetView runs nothing but still returns 1.
		String s = arg.replaceAll("'", "\"");
		if (targetView.equals("headerView")) {
			exeViewJs(client.mHeadWebView, targetJs, s);
		} else if (targetView.equals("bodyView")) {
			exeViewJs(client.mBodyWebView, targetJs, s);
		} else if (targetView.equals("footerView")) {
			exeViewJs(client.mFootWebView, targetJs, s);
		}

		return 1;
	}

	// 提供给js调用的接口: 加载新的url
	// targetView:操作对象 headerView,footerView,bodyView
	// targetUrl:url地址(若地址不以http://或https://开头,则在前面加上client.HOST_URL)
	// 返回值:1
	// 使用举例:
	// loadUrl('bodyView','$gData.Url.mainUrl?d_type=1');
	public int loadUrl(final String targetView, String targetUrl) {
		String mTargetUrl = targetUrl;
		Common.logD("test", "loadUrl method called!");
		// Only absolute http/https URLs are kept as they are. For example, "index?d_type=1"
		// becomes client.HOST_URL + "index?d_type=1".
		if (!targetUrl.startsWith("http://") && !targetUrl.startsWith("https://")) {
			mTargetUrl = client.HOST_URL + targetUrl;
			Common.logD("loadUrl", client.HOST_URL);
		}
		// 启动等待对话框
		client.onStartShowingPleaseWait(mTargetUrl, false);

		Common.logD("JJDDLog", "loading url:targetView-" + targetView
				+ " targetUrl-" + mTargetUrl);
		// The wait dialog has already been started by this point, even when no name below matches;
		// the method returns 1 either way.
		if (targetView.equals("headerView")) {
			exeLoadViewUrl(client.mHeadWebView, mTargetUrl, false);
		} else if (targetView.equals("bodyView")) {
			exeLoadViewUrl(client.mBodyWebView, mTargetUrl, true);

		} else if (targetView.equals("footerView")) {
			exeLoadViewUrl(client.mFootWebView, mTargetUrl, false);
		}

		return 1;
	}

	// 提供给js调用的接口: 获得焦点
	// targetView:操作对象 headerView,footerView,bodyView
	// 返回值:函数执行成功返回1,失败返回-1
	public int requestFocus(final String targetView) {
		Common.logD("test", "requestFocus is called:" + targetView);

		// Only an unknown name returns -1 synchronously; 1 means the focus change was queued, not
		// that it took effect.
		if (targetView.equals("headerView")) {
			mMainHandler.post(new Runnable() {
				public void run() {
					client.mHeadWebView.requestFocus();
				}
			});
		} else if (targetView.equals("bodyView")) {
			mMainHandler.post(new Runnable() {
				public void run() {
					client.mBodyWebView.requestFocus();
				}
			});
		} else if (targetView.equals("footerView")) {
			mMainHandler.post(new Runnable() {
				public void run() {
					client.mFootWebView.requestFocus();
				}
			});
		} else {
			return -1;
		}

		return 1;
	}

	// 提供给js调用的接口:失去焦点
	// targetView:操作对象 headerView,footerView,bodyView
	// 返回值:函数执行成功返回1,失败返回-1
	public int clearFocus(final String targetView) {
		Common.logD("test", "clearFocus is called:" + targetView);
		// Same dispatch as requestFocus: unknown names return -1, and the others queue clearFocus
		// on the handler's thread.
		if (targetView.equals("headerView")) {
			mMainHandler.post(new Runnable() {
				public void run() {
					client.mHeadWebView.clearFocus();
				}
			});
		} else if (targetView.equals("bodyView")) {
			mMainHandler.post(new Runnable() {
				public void run() {
					client.mBodyWebView.clearFocus();
				}
			});
		} else if (targetView.equals("footerView")) {
			mMainHandler.post(new Runnable() {
				public void run() {
					client.mFootWebView.clearFocus();
				}
			});
		} else {
			return -1;
		}

		return 1;
	}

	// 提供给js调用的接口: 设置View的高度
	// targetView:操作对象 headerView,footerView,bodyView
	// height:要设置的高度
	// 返回值:函数执行成功返回1,失败返回-1
	public int setViewHight(final String targetView, final int height) {

		// A negative height is rejected before anything is posted. For "bodyView" the container
		// mBodyLinLayout is resized, not the body WebView, which matches what getViewHight reads.
		// The catch only sees exceptions raised before posting, because the Runnables run later.
		try {
			if (height < 0)
				return -1;

			if (targetView.equals("headerView")) {
				mMainHandler.post(new Runnable() {
					public void run() {
						// Setting LayoutParams.height alone does not re-measure the view;
						// requestLayout schedules the pass that applies the new height.
						client.mHeadWebView.getLayoutParams().height = height;
						client.mHeadWebView.requestLayout();
					}
				});
			} else if (targetView.equals("bodyView")) {

				mMainHandler.post(new Runnable() {
					public void run() {
						client.mBodyLinLayout.getLayoutParams().height = height;
						client.mBodyLinLayout.requestLayout();
					}
				});
			} else if (targetView.equals("footerView")) {
				mMainHandler.post(new Runnable() {
					public void run() {
						client.mFootWebView.getLayoutParams().height = height;
						client.mFootWebView.requestLayout();
					}
				});
			} else
				return -1;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 1;

	}

	// 提供给js调用的接口: 获取View的高度
	// targetView:操作对象 headerView,footerView,bodyView
	// 返回值:函数执行成功返回View的高度,失败返回-1
	public int getViewHight(String targetView) {
		// Reads heights directly on the caller's thread, without posting; View.getHeight is 0
		// until the view has been laid out.
		int viewHight;
		if (targetView.equals("headerView")) {
			viewHight = client.mHeadWebView.getHeight();
		} else if (targetView.equals("bodyView")) {
			viewHight = client.mBodyLinLayout.getHeight();
		} else if (targetView.equals("footerView")) {
			viewHight = client.mFootWebView.getHeight();
		} else
			return -1;
		Common.logD("JJDDLog", "viewHight:" + viewHight);
		return viewHight;
	}

	// 返回
	// 调用后通过DialogManager对mBodyWebView执行back
	public int back() {

		// Back handling is left to DialogManager, applied to the body WebView; 1 only means it was
		// queued.
		mMainHandler.post(new Runnable() {

			public void run() {
				DialogManager.getInstance(client).back(client.mBodyWebView,
						client);
			}
		});
		return 1;
	}

	// 重新连接
	// 调用后重新加载mFailingUrl,或重置状态后重新加载body
	public int retry() {

		// 只有在一切正常加载过的情况下，也就是mFailingUrl!=null
		if (client.headerFooterReady && client.mFailingUrl != null) {

			// When headers are ready and a failed URL is known, the wait dialog is shown again and
			// that URL is reloaded into the body WebView.
			mMainHandler.post(new Runnable() {
				public void run() {
					client.onStartShowingPleaseWait(client.mFailingUrl, false);
					client.mBodyWebView.loadUrl(client.mFailingUrl);
				}
			});
		} else {// 说明从来是没有加载过头尾的，那么在重试的时，把所有状态都至为初始化状态
			// Otherwise every readiness flag, here and on the client, is reset along with the body
			// error count. setHeaderReady and setFooterReady must then both fire again before
			// client.headerFooterReady turns true. This branch runs directly, not posted.
			client.pageErrorNumber = 0;// body的error次数也要重置
			headerHTMLReady = false;
			footerHTMLReady = false;
			client.headerFooterReady = false;
			client.footerWebViewClient.pageFinished = false;
			client.headerWebViewClient.pageFinished = false;
			client.hasCheckedHeaderFooter = false;
			client.mViewManager.loadBodyUrl(0, false, false, client.fragment);

		}

		return 1;
	}

	// 退出
	public int exit() {
		// Asks for confirmation through DialogManager's exit dialog, whereas forceExit finishes
		// the activity with no dialog.
		mMainHandler.post(new Runnable() {
			public void run() {
				DialogManager.getInstance(client).showExitDialog(client);
			}
		});
		return 1;
	}

	public int forceExit() {
		mMainHandler.post(new Runnable() {
			public void run() {
				client.finish();
			}
		});
		return 1;
	}

	// 回退或前进
	// 调用后执行指定object的goBackOrForward方法
	// steps: 带数字的整型,大于0的表示前进,小于0的表示后退
	public int go(final String targetView, final int step) {
		// step is passed to goBackOrForward: -2 moves two history entries back, 1 moves one
		// forward. An unknown name returns -1.
		try {

			if (targetView.equals("headerView")) {
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						client.mHeadWebView.goBackOrForward(step);
					}
				});
			} else if (targetView.equals("bodyView")) {

				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						client.mBodyWebView.goBackOrForward(step);
					}
				});
			} else if (targetView.equals("footerView")) {
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						client.mFootWebView.goBackOrForward(step);
					}
				});
			} else
				return -1;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 1;
	}

	// 头和脚都加载好了

	public boolean headerHTMLReady = false;
	/**
	 * headerHTMLReady and footerHTMLReady are set by the ready calls below and cleared only by
	 * retry.
	 */
	public boolean footerHTMLReady = false;
	public boolean bodyHTMLReady = false;

	/**
	 * Whichever of header or footer reports last sets client.headerFooterReady, so order does not
	 * matter. For example, footer first leaves the client flag alone, then header finds
	 * footerHTMLReady true and sets it. Neither setter clears the client flag.
	 */
	public int setHeaderReady() {
		Common.logD("test", "setHeaderReady() is called");
		headerHTMLReady = true;
		if (footerHTMLReady)
			client.headerFooterReady = true;
		return 1;
	}

	public int setBodyReady() {
		bodyHTMLReady = true;
		return 1;
	}

	public int setFooterReady() {
		Common.logD("test", "setFooterReady() is called");
		footerHTMLReady = true;
		if (headerHTMLReady)
			client.headerFooterReady = true;
		return 1;
	}

	/**
	 * Reads only this object's two flags, not client.headerFooterReady.
	 */
	public boolean checkHeaderFooterReady() {

		if (headerHTMLReady && footerHTMLReady) {
			Common.logD("test", "checkHeaderFooterReady() is called,return true");
			return true;
		} else {
			Common.logD("test",
					"checkHeaderFooterReady() is called,return false");
			return false;
		}

	}

	/**
	 * Only shows the network-error toast; nothing is loaded.
	 */
	public void loadErrorUrl() {
		DialogManager.getInstance(client).showShortToast(R.string.neterror);
	}

	/* ******************开始保存登陆信息,实现保存登陆状态***************** */

	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Reassigned from the same private file on every call, so saveData, readData, saveSData and
	 * readSData share one store.
	 */
	public SharedPreferences mSettings;

	/**
	 * commit writes synchronously; 1 is returned whatever commit reports.
	 */
	public int saveData(String mKey, String mValue) {
		Common.logD("test", "The js save the login userName key is--->" + mKey
				+ " and the login userName value is ----->" + mValue);
		mSettings = client.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString(mKey, mValue);
		// Commit the edits!
		editor.commit();
		return 1;

	}

	public String readData(String mKey) {
		Common.logD("test", "readData() method called");
		mSettings = client.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// Returns null when the key is absent. Entries written by saveSData are stored under
		// encrypted keys, so the plain key finds nothing here.
		return mSettings.getString(mKey, null);

	}

	/**
	 * Both key and value pass through DESCoder.encrypt, so readSData must encrypt the key the same
	 * way to find the entry. Any exception returns -1 before commit.
	 */
	public int saveSData(String mKey, String mValue) {
		Common.logD("test", "The js save the login userName key is " + mKey);
		mSettings = client.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSettings.edit();
		try {
			editor.putString(DESCoder.encrypt(mKey),
					DESCoder.encrypt(mValue));

			editor.commit();
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

	}

	public String readSData(String mKey) {
		String mSValue = null;
		mSettings = client.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		try {
			// The lookup uses the encrypted form of mKey; any exception from encrypting or
			// decrypting is caught and leaves the result null.
			mSValue = DESCoder.decrypt(mSettings.getString(
					DESCoder.encrypt(mKey), null));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mSValue;

	}

	/**
	 * Held in client.memory for the life of the process, unlike the SharedPreferences-backed
	 * saveData.
	 */
	public void saveMemory(String key, String value) {
		client.memory.put(key, value);
	}

	public String readMemory(String key) {
		return client.memory.get(key);
	}

	public int setShakeHtml(String shakeHtml) {

		return 1;
	}

	// 摇一摇的超时监听ms
	private int mDelayMilliSeconds = 0;

	/**
	 * A positive value overrides the delay passed to startShakeMonitor: set 5000, then start with
	 * 3000, and 5000 is used. Zero or a negative value keeps the caller's delay.
	 */
	public int setShakeMonitorTimeout(int milliSeconds) {
		mDelayMilliSeconds = milliSeconds;
		return 1;
	}

	/**
	 * Cleared by stopShakeMonitor and read by the delayed Runnable when it fires. The fields after
	 * it keep the arguments of the last startShakeMonitor, and stay null or zero until the first
	 * call.
	 */
	private boolean shakeMonitoring = false;
	private float force;
	private int sex;
	private String previousUid;
	private String uid;
	private String hasLogin;

	public int startShakeMonitor(float force, int delayMilliseconds, int sex,
			String previousUid, String uid, String hasLogin) {
		Common.logD("test", "startShaking..");

		if (mDelayMilliSeconds > 0) {
			delayMilliseconds = mDelayMilliSeconds;
		}

		// 启动摇一摇超时监听..
		shakeMonitoring = true;

		this.force = force;
		this.sex = sex;
		this.previousUid = previousUid;
		this.uid = uid;
		this.hasLogin = hasLogin;

		// Each call schedules a new Runnable, and earlier ones are not removed. Every timer reads
		// the current shakeMonitoring value when it fires.
		mMainHandler.postDelayed(new Runnable() {

			public void run() {
				if (shakeMonitoring) {
					// 在handler里面判断是否还在等待
					Common.logD("JJDDLog", "showing local pic..");
					hasLogin.equals("1");
				}
			}
		}, delayMilliseconds);

		return 1;
	}

	public int stopShakeMonitor() {
		Common.logD("JJDDLog", "stopShakeMonitor...");
		shakeMonitoring = false;
		return 1;
	}

	// 获取摇一摇所需要的所有参数
	public void getShakeMonitorParameters(final String callbackFunction) {
		// Numbers are inserted bare and strings single-quoted. For example, force 1.5, sex 1,
		// previousUid "10", uid "20", hasLogin "1" give javascript:cb(1.5,1,'10','20','1'). A null
		// field appears as 'null'. The call always goes to the body WebView.
		mMainHandler.post(new Runnable() {

			public void run() {
				String url = "javascript:" + callbackFunction + "("
						+ String.valueOf(force) + ","
						+ String.valueOf(sex) + ",'" + previousUid + "','"
						+ uid + "','" + hasLogin + "')";
				client.mBodyWebView.loadUrl(url);
			}
		});
	}

	// 是否登录
	public String getLogin() {

		// Value stored by the last startShakeMonitor; null before the first call.
		return hasLogin;

	}

	// 设置整个applacation是否支持缓存,一般缓存支持，如果需要针对某个页面不缓存，需要在页面头部设置<meta
	// http-equiv="Cache-Control" content="no-store"/>
	public int setAppCacheEnalbe(boolean enable, boolean includingHeaderFooter) {
		// Applied synchronously, unlike clearCache. Header and footer settings change only when
		// includingHeaderFooter is true.
		client.mBodyWebView.getSettings().setAppCacheEnabled(enable);
		if (includingHeaderFooter) {
			client.mHeadWebView.getSettings().setAppCacheEnabled(enable);
			client.mFootWebView.getSettings().setAppCacheEnabled(enable);
		}
		return 1;
	}

	public int clearCache(final boolean includingHeaderFooter) {
		mMainHandler.post(new Runnable() {

			public void run() {
				try {
					// The true argument also removes the disk cache files. Failures are caught
					// inside the Runnable, so the caller gets 1 regardless.
					client.mBodyWebView.clearCache(true);
					if (includingHeaderFooter) {
						client.mHeadWebView.clearCache(true);
						client.mFootWebView.clearCache(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return 1;
	}

	public void toast(String text, int type) {
		// type 1 gives a short toast, and any other value gives a long one.
		if (type == 1)
			Toast.makeText(client, text, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(client, text, Toast.LENGTH_LONG).show();
	}

	public void tips(String title, String text, int showTime, int effect) {
		// A null or blank title shows text alone; otherwise the title sits on its own line above
		// text. showTime is passed as toast's type.
		if (title == null || "".equals(title.trim())) {
			toast(text, showTime);
		} else {
			toast(title + "\n" + text, showTime);
		}

	}

	private Dialog mProDialog;

	public void progressShow(String title, String msg, boolean cancelable) {
		// If DialogManager's loading dialog is showing, it is hidden before a new one is shown, so
		// dialogs replace each other instead of stacking.
		mProDialog = DialogManager.getInstance(client).getProDialog();

		if (mProDialog != null) {
			if (mProDialog.isShowing()) {
				DialogManager.getInstance(client).hideLoadingDialog();
			}
		}
		DialogManager.getInstance(client).showLoadingDialog(client);
	}

	public void progressDismiss() {
		// Hides only when DialogManager's dialog exists and is showing; otherwise nothing happens.
		mProDialog = DialogManager.getInstance(client).getProDialog();

		if (mProDialog != null) {
			if (mProDialog.isShowing()) {
				DialogManager.getInstance(client).hideLoadingDialog();
			}
		}
	}

	
	// 日期选择器
		public void datePicker(long ms, int beginYear, int endYear, final String callback) {
			// ms is multiplied by 1000, so it is read as seconds. For example, 1500 becomes
			// Date(1500000). The dialog opens on that date.
			Date date = new Date(ms * 1000);

			final Calendar c = Calendar.getInstance();
			c.setTime(date);
			new DatePickerDialog(client, 0,
			new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					// Only year, month and day are replaced, so the initial time of day remains.
					// The result is divided back to seconds and passed as a string to callback in
					// the body view.
					c.set(year, monthOfYear, dayOfMonth);
					client.mViewManager.mViewJsInterface.callJs(
							"bodyView", callback,
							c.getTimeInMillis() / 1000 + "");
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
			c.get(Calendar.DAY_OF_MONTH)).show();

		}
		
	public void showNotification(String title, String message, String fragment) {
		// A notification is posted only while client.isRunning is false. The first Notification
		// object just supplies the ticker text and timestamp to the builder that replaces it.
		if (!client.isRunning) {
			// Set the icon, scrolling text and timestamp
			CharSequence tickerText = client.getText(R.string.PUSH_TICKER_TEXT);
			Notification notification = new Notification(R.drawable.notification,
					tickerText, System.currentTimeMillis());

			// The PendingIntent to launch our activity if the user selects this
			// notification
			Intent intent = new Intent(client, JJDDClient.class);
			// Tapping reopens the client activity with CLEAR_TOP. The extras tell it the client is
			// running and which fragment to show.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("clientRunning", true);
			intent.putExtra("fragment", fragment);
			PendingIntent contentIntent = PendingIntent.getActivity(client, 0,
					intent, 0x08000000);

			// Set the info for the views that show in the notification panel.
			notification = new android.support.v4.app.NotificationCompat.Builder(client).setSmallIcon(R.drawable.notification).setTicker(notification.tickerText).setWhen(notification.when).setContentTitle(title).setContentText(message).setContentIntent(contentIntent).build();
			// FLAG_AUTO_CANCEL表明当通知被用户点击时，通知将被清除。
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// Send the notification.
			mNM.notify(R.string.local_service_started, notification);
		}

	}

	/**
	 * Uses the same id as showNotification's notify, so it removes that notification. Because the
	 * id is reused, repeated shows replace one another rather than stacking.
	 */
	public void hideNotification() {

		// Cancel the persistent notification.
		mNM.cancel(R.string.local_service_started);
	}

	/**
	 * The nearby and city calls run on the caller's thread, unlike filterCondition, which posts.
	 */
	public void showNearby() {
		Common.logD("NearBy", "showNearby() method called!");
		client.mNearbyManager.showNearby();
	}

	public void refreshNearby() {
		client.mNearbyManager.refreshData();
	}

	public void hideNearby() {
		Common.logD("NearBy", "hideNearby() method called!");
		client.mNearbyManager.hideNearby();
	}

	public void switchCity() {
		client.mFilter.switchCity();
	}

	public void filterCondition(final String params) {
		Common.logD("filterCondition(String params)");
		// The choice dialog and the member dialog it may show belong to the main thread.
		mMainHandler.post(new Runnable() {
			public void run() {
				// Exceptions from the filter are caught inside the Runnable and never reach the
				// script.
				try {
					client.mFilter.filter(params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void sortNearby(int which) {
		client.mFilter.sortNearby(which);
	}

	public void updateLogo(String params) {
		Common.logD("Logo", "updateLogo params value is --->" + params);
		client.mLogoManager.updateLogo(params);
	}

	/**
	 * Invokes the body view's $gView.goNotificationUrl with fragment as a quoted string, after
	 * callJs's quote replacement.
	 */
	public void goNotificationUrl(String fragment) {
		callJs("bodyView", "$gView.goNotificationUrl", fragment);
	}

	// cookie和 webview cookie同步保持一致
	public void syncCookie() {
		// CookieSyncManager.getInstance requires createInstance to have been called first;
		// otherwise it throws IllegalStateException.
		CookieSyncManager.getInstance().sync();
	}

	// 是否自动同步cookie
	public int enableAutoSyncCookie(boolean enable) {
		client.autoSyncCookie = enable;
		return 1;
	}

	/**
	 * 进行Ajax操作
	 * @param String url 请求url,可以出现参数..
	 * @param String jsonString,json格式的参数..
	 * @param String 成功后的回调..
	 * @param String 失败后的回调..
	 * @param String 是超时时间..
	 * */
	public void ajaxRequest(String url, String jsonString,
			String successCallback, String failureCallback, String time) {
		try {
			Common.logD("test", "url:" + url + "      jsonString:" + jsonString);
			if (null != url && !url.contains("http://")) {
				url = client.HOST_URL + url;

			}
			// 转为参数表
			HashMap<String, String> params = null;
			// Each top-level key is flattened to json.getString, so {"a":1,"b":"x"} becomes
			// {a="1", b="x"}. A nested object becomes its JSON text. A null or empty jsonString
			// leaves params null. An object with no keys gives names() null, which shows a debug
			// toast and passes an empty map.
			if (null != jsonString && !"".equals(jsonString)) {
				JSONObject json = JSONUtil.stringToJsonObject(jsonString);
				params = new HashMap<String, String>();

				// 获取json参数的 名字集合
				if (null != json) {
					JSONArray names = json.names();
					if (null != names && names.length() > 0) {
						for (int i = 0; i < names.length(); i++) {
							String name = names.getString(i);
							params.put(name, json.getString(name));

						}
					} else {
						DialogManager
								.getInstance(client)
								.showToast4d(
										"ajaxRequest return json string is ----->"
												+ jsonString);
					}

				}
			}
			// The body WebView performs the request and the callbacks; only JSONException is
			// caught here.
			client.mBodyWebView.downLoadUrl4Ajax(url, params, successCallback,
					failureCallback, time);
		} catch (JSONException e) {
			e.printStackTrace();
			Common.logD("test", "The ajaxRequest exception is ----->"
					+ e.getMessage());
		}
	}

	public void hidePhoto() {
		client.showAppView();
	}

	public void showPhoto(int uid, int groupId, int numPhoto, int filter,
			String photoConent, boolean isShowQuickCommint,
			String mPhotoRemainStr) {
		try {
			// A new photo manager replaces any previous one on every call. The arguments travel as
			// a Bundle in a what=0 message to its pHandler, so that handler does the display work.
			client.mPersonPhotoMangr = null;
			client.mPersonPhotoMangr = new PersonPhotoManagerActivity(client);
			if (null != client.mPersonPhotoMangr.mPhotoCurrImgView) {
				client.mPersonPhotoMangr.mPhotoCurrImgView.clear();
			}
			try {
				client.mPersonPhotoMangr.mFilter = filter;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Bundle mBundle = new Bundle();
			mBundle.putInt("filter", filter);
			mBundle.putInt("uid", uid);
			mBundle.putString("mPhotoRemainStr", mPhotoRemainStr);
			mBundle.putInt("groupId", groupId);
			mBundle.putInt("numPhoto", numPhoto);
			mBundle.putString("photoConent", photoConent);
			Common.logD("Photo", "isShowQuickCommint=" + isShowQuickCommint);
			mBundle.putBoolean("isShowQuickCommint", isShowQuickCommint);
			Message mMsg = client.mPersonPhotoMangr.pHandler.obtainMessage();
			mMsg.setData(mBundle);
			mMsg.what = 0;
			mMsg.sendToTarget();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setAlbumVisible(int type) {
		Common.logD("Photo", "type=" + type);
		// Uses the manager created by showPhoto. Type 1 posts message 4, type 2 sends message 5
		// directly, and any other value posts message 3.
		if (type == 1) {
			mMainHandler.post(new Runnable() {

				@Override
				public void run() {
					client.mPersonPhotoMangr.pHandler.sendEmptyMessage(4);
				}
			});

		} else if (type == 2) {
			client.mPersonPhotoMangr.pHandler.sendEmptyMessage(5);
		} else {
			mMainHandler.post(new Runnable() {

				@Override
				public void run() {
					client.mPersonPhotoMangr.pHandler.sendEmptyMessage(3);
				}
			});
		}

	}

	public void setTouchFocusable(boolean isFocus) {
		Common.touchFocusable = isFocus;
	}

	public void showUserPing() {
		client.mGradeView.showGrade();
		Common.logD("PhotoGrade", "showUserPing() method called!");
	}

	public void hideUserPing() {
		Common.logD("PhotoGrade", "hideUserPing");
		client.mGradeView.hideGrade();
	}
	public void updatePingQueue(int uid) {
		client.mGradeView.updatePing(uid);
	}
	private String[] mPhotoGradeArrays;

	public void switchUserPingCity() {
		// The list preselects mUserPingCity, which is 0 until a choice is made. A choice dismisses
		// the dialog, then stores the index and requests the queue for that city's name, so the
		// next opening preselects it.
		AlertDialog.Builder builder = new AlertDialog.Builder(client);
		mPhotoGradeArrays = client.getResources().getStringArray(
				R.array.mPhotoGradeCities);
		builder.setSingleChoiceItems(mPhotoGradeArrays, mUserPingCity,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, final int which) {
						dialog.dismiss();
						mMainHandler.post(new Runnable() {

							@Override
							public void run() {
								mUserPingCity = which;
								client.mGradeView
										.getPhotoGradeQueue(mPhotoGradeArrays[which]);
							}
						});
					}
				}).show();
	}

	private int mUserPingCity = 0;

	public void showNewNativeWebView(final String mUrl) {
		Common.logD("share", "showNewNativeWebView() method called!" + mUrl);
		// Starts OauthVerifyActivity with the URL under Common.OAUTH_URL_KEY.
		mMainHandler.post(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(client, OauthVerifyActivity.class);
				intent.putExtra(Common.OAUTH_URL_KEY, mUrl);
				client.startActivity(intent);
			}
		});
	}

	// 显示Native聊天页面
	public void showChatPage(final String data) {
		mMainHandler.post(new Runnable() {

			@Override
			public void run() {
				// The chat view is built once, with findView before setListener, and reused by
				// later calls and by closeChatPage.
				if (client.mMsgView == null) {
					client.mMsgView = new MsgChatView(client);
					client.mMsgView.findView();
					client.mMsgView.setListener();
				}
				client.mMsgView.showChatView(data);
			}
		});
	}

	// 将Native聊天页面关闭
	public void closeChatPage() {
		Common.logD("chat", "closeChatPage method called!");
		// Sends message 2 to the chat view's handler; nothing happens if the chat page was never
		// opened.
		if (client.mMsgView != null) {
			client.mMsgView.mMsgHandler.sendEmptyMessage(2);
		}
	}

	// 更新用户聊天页面状态
	public void updateFriendTypeStatus(final String data) {
		Common.logD("ui_talk", "updateFriendTypeStatus method called and the data is --->" + data);
		mMainHandler.post(new Runnable() {

			@Override
			public void run() {
				// Does nothing until showChatPage has created the view; exceptions stay inside the
				// Runnable.
				try {
					if (client.mMsgView != null) {
						client.mMsgView.updateFriendTypeStatus(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 聊天时后台返回消息
	public void showNewMsg(final String data) {
		Common.logD("ui_talk", "show New Msg data=" + data );
		mMainHandler.post(new Runnable() {

			@Override
			public void run() {
				// Same guard as updateFriendTypeStatus: messages arriving before the chat view
				// exists are dropped.
				try {
					if (client.mMsgView != null) {
						client.mMsgView.showNewMsg(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	public void clientChatPay(String fid, int pay_card) {
		// fid is quoted and pay_card is a bare number. For example, "12" and 3 give
		// {"fid":"12","pay_card":3}, and callJs passes this text to $gPay.clientChatPay in the
		// body view.
		String jsonStr = "{\"fid\":\"" + fid + "\",\"pay_card\":" + pay_card
				+ "}";

		callJs("bodyView", "$gPay.clientChatPay", jsonStr);
	}

}
