/*
 * Turns JSON requests from web pages into native actions: dialogs, screen launches, broadcasts,
 * network requests and calls back into page script. Most entry points parse the JSON with org.json
 * or Gson, then hand it to FuncHelperComm or FuncHelperDialog, build a dialog, or start a screen
 * through IntentHelperFacade. Dialog buttons route back through sureLogic, cancelLogic or
 * invokeJsCallabck, which passes a function name and an optional argument to HttpCallbackHandler.
 * The activity given to the constructor is shared by all of these as launch context, broadcast
 * sender and UI-thread target.
 */
package com.api.func;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import com.api.intent.IntentHelperFacade;
import com.entity.WebAjaxEntity;
import com.entity.WebUnLockEntity;
import com.google.gson.Gson;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.caltatec.chat.entity.ChatListEntity;
import com.caltatec.eat.series.EatDetail;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.socket.HttpCallbackHandler;
import com.solnevel.framework.gson.GsonUtil;
import com.solnevel.framework.util.Trace;
import com.util.UtilApk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从页面中传来事件关键字给java
 */
public class HttpFunctionHelper {
	public static final String TAG = "HttpFunctionHelper";
	/**
	 * Filled by open(String) from the page JSON; pageName, data, closeFunc and closeCurrent are
	 * reset at the start of each call, but closeArg is only overwritten when the key is present.
	 */
	private String pageName = null;
	private String data = null;
	private String closeFunc = null;
	private String closeArg = null;
	private int closeCurrent = 0;
	/**
	 * Holds the label last chosen by showAlertDialog, either the page's enterLabel or the default
	 * "确定".
	 */
	public String buttonLabelStr;
	/**
	 * Created in the constructor with the hosting activity and a null second argument; ajaxRequest
	 * hands its JSON straight to it.
	 */
	private FuncHelperComm mCommonHelper = null;
	/**
	 * Created the same way as mCommonHelper and used by most of the dialog and picker entry
	 * points.
	 */
	private FuncHelperDialog mDialogHelper = null;

	/**
	 * Shows the custom confirm layout on the top activity from UtilApk rather than on mAct. "msg"
	 * is required and is rendered as HTML. Missing labels fall back to string resources, and any
	 * exception is only printed.
	 */
	public void showConfirm(String mJson) {
		Trace.i(TAG, "showConfirm mJson: " + mJson);
		// 获取到topactivity
		final Activity mAct = UtilApk.getCurrentActivity(MyApp.gApp);
		Trace.i(TAG, "mAct: " + mAct);
		try {
			final JSONObject j = new JSONObject(mJson);
			// 创建对话框
			final AlertDialog dialog = new AlertDialog.Builder(mAct).create();
			// show() comes before setContentView because an AlertDialog installs its own layout
			// when it is created, which would replace content set earlier.
			dialog.show();
			// 设置内容
			Window window = dialog.getWindow();
			View view = LayoutInflater.from(mAct).inflate(
					R.layout.dialog_confirm_web, null);
			window.setContentView(view);
			// 处理文本
			WebView mVipLockTxt = (WebView) view.findViewById(R.id.mVipLockTxt);
			mVipLockTxt.getSettings().setDefaultTextEncodingName("UTF-8");
			// The charset in the MIME type lets non-ASCII text render correctly even though the
			// encoding argument is null.
			mVipLockTxt.loadData(j.getString("msg"),
					"text/html; charset=UTF-8", null);

			// 绑定点击确认
			Button mEnter = (Button) view.findViewById(R.id.mDBtn1);
			if (j.isNull("enterLabel")) {
				mEnter.setText(R.string.mSure);
			} else {
				mEnter.setText(j.getString("enterLabel"));
			}
			mEnter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Passes the parsed JSON and the top activity, then always dismisses, whatever
					// sureLogic does.
					HttpFunctionHelper.this.sureLogic(j, mAct);
					dialog.dismiss();
				}
			});
			// 绑定点击取消
			Button mCancel = (Button) view.findViewById(R.id.mDBtn2);
			if (j.isNull("cancelLabel")) {
				mCancel.setText(R.string.mCancelStr);
			} else {
				mCancel.setText(j.getString("cancelLabel"));
			}
			mCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HttpFunctionHelper.this.cancelLogic(j, mAct);
					dialog.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A cancelFunc of "open" reads cancelData, itself a JSON string, and launches its pageName
	 * from the field mAct. Any other value goes to invokeJsCallabck with no argument, and an
	 * absent key leaves it null, so nothing runs. For example
	 * {"cancelFunc":"open","cancelData":"{\"pageName\":\"p\"}"} starts p with empty data.
	 */
	public void cancelLogic(JSONObject j, Activity activity) {
		try {
			String successFunc = null;
			if (!j.isNull("cancelFunc")) {
				successFunc = j.getString("cancelFunc");
			}
			if (TextUtils.equals(successFunc, "open")) {
				if (!j.isNull("cancelData")) {
					String cancelData = j.getString("cancelData");
					/**
					 * 构造一个临时的jsobj
					 */
					JSONObject jj = new JSONObject(cancelData);
					// With both keys the page data is passed; with only pageName an empty string
					// is sent; with no pageName nothing starts.
					if (!jj.isNull("pageName") && !jj.isNull("data")) {
						IntentHelperFacade.getInstance().startActivity(
								mAct, jj.getString("pageName"),
								jj.getString("data"), null, null);
					} else if (!jj.isNull("pageName")) {
						// 调转到目标activity
						IntentHelperFacade.getInstance().startActivity(
								mAct, jj.getString("pageName"), "", null,
								null);
					}

				}
			} else {
				// 执行js函数
				invokeJsCallabck(successFunc, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * enterFunc "ajaxRequest" deserializes enterData into a WebAjaxEntity and sends it. "open"
	 * parses enterData as JSON, requires pageName (a missing one throws and is caught) and
	 * defaults data to "". Any other enterFunc, or none, does nothing and calls no script.
	 */
	public void sureLogic(JSONObject j, Activity mAct) {
		try {

			if (!j.isNull("enterFunc")) {
				if (TextUtils.equals("ajaxRequest", j.getString("enterFunc"))) {
					WebAjaxEntity entity = new Gson().fromJson(
							j.getString("enterData"), WebAjaxEntity.class);
					makeRequest(entity, mAct);
				} else if (TextUtils.equals("open", j.getString("enterFunc"))) {
					if (!j.isNull("enterData")) {
						String enterData = j.getString("enterData");
						JSONObject jj = new JSONObject(enterData);
						IntentHelperFacade.getInstance().startActivity(mAct,
								jj.getString("pageName"), jj.isNull("data") ? "" : jj.getString("data"),
								null, null);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发起网络请求的事件
	 * 
	 * @param entity
	 * @param context
	 */
	public void makeRequest(WebAjaxEntity entity, final Activity context) {
		// postData is added only when non-empty, and the response is parsed as WebUnLockEntity,
		// whose callback here takes no action on the result.
		Request mRequest = new Request();
		mRequest.setUrl(entity.url);
		if (!TextUtils.isEmpty(entity.postData)) {
			mRequest.addPostParam(entity.postData);
		}
		mRequest.setCallback(new JsonCallback<WebUnLockEntity>() {

			@Override
			public void callback(WebUnLockEntity mEntity) {
			}

			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
			}
		}.setBackType(WebUnLockEntity.class));
		mRequest.execute(context);
	}

	/**
	 * Both helpers receive the same activity, so their dialogs and launches share its lifecycle.
	 */
	public HttpFunctionHelper(Activity mAct) {
		this.mAct = mAct;
		this.mCommonHelper = new FuncHelperComm(mAct, null);
		this.mDialogHelper = new FuncHelperDialog(mAct, null);

	}

	protected Activity mAct;

	/**
	 * Broadcasts the raw JSON under the "ui" extra; without an activity nothing is sent.
	 */
	public void setUserInfo(String json) {
		Trace.i("WebCommon", "setUserInfo json: " + json);
		Intent intent = new Intent("mFaceImgChangedByBo");
		intent.putExtra("ui", json);
		if (mAct != null) {
			mAct.sendBroadcast(intent);
		}
	}

	/**
	 * Parses optional keys, then always dispatches, even after a JSONException, using whatever was
	 * read before the failure.
	 */
	public void open(String json) {
		Trace.i("HttpFunctionHelper", "open json: " + json);
		pageName = null;
		data = null;
		closeFunc = null;
		closeCurrent = 0;

		try {
			JSONObject jsonObject = new JSONObject(json);
			if (!jsonObject.isNull("pageName")) { // 检查JSON对象的值是否为null
				pageName = jsonObject.getString("pageName");
			}
			if (!jsonObject.isNull("data")) { // 检查JSON对象的值是否为null
				data = jsonObject.getString("data");
			}
			if (!jsonObject.isNull("closeFunc")) { // 检查JSON对象的值是否为null
				closeFunc = jsonObject.getString("closeFunc");
			}
			if (!jsonObject.isNull("closeArg")) { // 检查JSON对象的值是否为null
				closeArg = jsonObject.getString("closeArg");
				Trace.i("HttpFunctionHelper", "closeArg: " + closeArg);
			}

			if (!jsonObject.isNull("currentFrame")) {
			}
			if (!jsonObject.isNull("closeCurrent")) { // 检查JSON对象的值是否为null
				try {
					// getInt also accepts numeric strings such as "1"; a non-numeric value is
					// swallowed, leaving closeCurrent at 0.
					closeCurrent = jsonObject.getInt("closeCurrent");
					Trace.i("HttpFunctionHelper", "closeCurrent: "
							+ closeCurrent);
				} catch (Exception e) {

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		open(pageName, data, closeFunc, closeCurrent);
	}

	/**
	 * The page name "open_chat" is handled locally. Otherwise a non-null closeFunc selects the
	 * startActivity overload that also receives the close callback name.
	 */
	private void open(String pageName, String data, String closeFunc,
			int closeCurrent) {
		if (TextUtils.equals(pageName, "open_chat")) {
			openChat(data);
		} else {
			if (closeFunc != null) {// 处理返回关闭的方法
				IntentHelperFacade.getInstance().startActivity(mAct, pageName,
						data, null, closeFunc);
			} else {
				IntentHelperFacade.getInstance().startActivity(mAct, pageName,
						data, null);
			}
		}
	}

	/**
	 * Values in postData are taken by position, not by key. For "a=1&b=2&c=3&d=4", chat_uid is
	 * "1", event_id "2", publish_uid "3" and event_type 4. A pair without a value is skipped but
	 * still uses up its slot, and pairs after the fourth are ignored.
	 */
	private void openChat(String data) {
		String chat_uid = null;
		String event_id = null;
		String publish_uid = null;
		String event_type = null;
		try {
			JSONObject jsonObject = new JSONObject(data);
			// 对data進行分解
			if (!jsonObject.isNull("postData")) {// 处理post请求参数
				String[] params = jsonObject.getString("postData").split("&");
				for (int i = 0; i < params.length; i++) {
					String[] tempStr = params[i].split("=");
					if (tempStr.length < 2) {
						continue;
					}
					switch (i) {
					case 0:
						chat_uid = tempStr[1];
						break;
					case 1:
						event_id = tempStr[1];
						break;
					case 2:
						publish_uid = tempStr[1];
						break;
					case 3:
						event_type = tempStr[1];
						break;
					default:
						break;
					}
				}
				// The chat parameters travel through the global MyApp.mListEntity, not through
				// intent extras, replacing any earlier entity.
				MyApp.mListEntity = new ChatListEntity();
				MyApp.mListEntity.event_id = event_id;
				MyApp.mListEntity.publish_uid = publish_uid;
				MyApp.mListEntity.chat_uid = chat_uid;
				// A missing or non-numeric event_type throws NumberFormatException, which is
				// caught, so the chat screen does not start.
				MyApp.mListEntity.event_type = Integer.valueOf(event_type);
				Intent intent = new Intent(mAct, Chat.class);

				if (mAct instanceof EatDetail) {
					Trace.i(TAG, "mAct: " + mAct);
				}
				// Opened for a result with request code 1 so that mAct receives the outcome.
				mAct.startActivityForResult(intent, 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void ajaxRequest(String json) {
		mCommonHelper.ajaxRequest(json);
	}

	/**
	 * 删除饭局
	 * 
	 * @param json
	 */

	public void delEat(String json) {
		Trace.i(TAG, "mAct : " + mAct);
		if (mAct != null) {
			Trace.i(TAG, "EatRefresh");
			Intent intent = new Intent(
					"com.meiliyue.main.Home.EatRefresh");
			mAct.sendBroadcast(intent);
			mAct.finish(); // 删除消息后，不返回到eatdetail页，直接finish掉
		}
	}

	/**
	 * This and the following selectors and tips pass the raw JSON unchanged to mDialogHelper.
	 */
	public void downLoadInstall(String json) {
		mDialogHelper.downLoadInstall(json);
	}

	public void showAlertTips(String json) {
		mDialogHelper.showAlertTips(json);
	}

	public void selectDate(String json) {
		mDialogHelper.selectDate(json);
	}

	public void selectTime(String json) {
		mDialogHelper.selectTime(json);
	}

	public void selectList(String json) {
		mDialogHelper.selectList(json);
	}

	public void selectArea(String json) {
		mDialogHelper.selectArea(json);
	}

	public void showTips(String json) {
		mDialogHelper.showTips(json);
	}

	/**
	 * 对应回调
	 * {"msg":"编辑状态确定","cancelLabel":"取消","enterFunc":"ajaxRequest","enterData":"...","enterLabel":"确定"}
	 */
	public void showConfirmDialog(String json) {
		// enterLabel and cancelLabel are joined with "|" and split again. An enterLabel such as
		// "A|B" therefore gives ["A","B","取消"], and the negative button shows "B".
		final FuncHelperDialog.ConfirmDialogEntity entity = GsonUtil.getGsonSringBuilderGson()
				.fromJson(json, FuncHelperDialog.ConfirmDialogEntity.class);
		String cancelLabelStr = entity.cancelLabel;
		if (cancelLabelStr == null) {
			cancelLabelStr = "取消";
		}
		String tmp;
		String[] tmpLabel;
		if (entity.enterLabel == null) {
			tmpLabel = new String[2];
			tmpLabel[0] = "确定";
			tmpLabel[1] = cancelLabelStr;
		} else {
			tmp = entity.enterLabel + "|" + cancelLabelStr;
			tmpLabel = tmp.split("\\|");
		}
		// Copied into a final local so the anonymous Runnable can capture it.
		final String[] tmpLabel111 = tmpLabel;
		// Building the dialog is posted to the UI thread so callers on other threads can use this
		// method.
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showUiConfirmDlg(entity, tmpLabel111);
			}
		});
	}

	/**
	 * The positive button calls enterFunc only when enterData exists and passes its value. The
	 * negative button calls cancelFunc with no argument, and a null name is ignored.
	 */
	public void showUiConfirmDlg(final FuncHelperDialog.ConfirmDialogEntity entity,
			String[] tmpLabel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
		builder.setMessage(entity.msg);
		builder.setPositiveButton(tmpLabel[0],
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Trace.i(TAG, "entity.enterData: " + entity.enterData);
						Trace.i(TAG, "entity.enterFunc: " + entity.enterFunc);
						if (entity.enterData != null) {
							invokeJsCallabck(entity.enterFunc,
									entity.enterData.getValue());
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(tmpLabel[1],
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 取消事件
						invokeJsCallabck(entity.cancelFunc, null);
						dialog.dismiss();
					}
				});
		builder.show();
	}

	public void showLoader(String json) {
		mDialogHelper.showLoader(json);
	}

	public void hideLoader(String json) {
		mDialogHelper.hideLoader(json);
	}

	public void selectPicker(String json) {
		mDialogHelper.selectPicker(json);
	}

	/**
	 * Forwards the raw JSON to the Chat instance held in MyApp.gApp.mChatting.
	 */
	public void chatRefresh(String mJson) {
		Trace.i(TAG, "chatRefresh mJson: " + mJson);
		Chat mCon = MyApp.gApp.mChatting;
		mCon.refreshSyncData(mJson);

	}

	/**
	 * 显示弹层
	 * 用于处理
	 * {"msg":"请选择主题","cancelLabel":"取消","enterLabel":"确定"}
	 * 
	 * @param mJson
	 */
	public void showAlert(String mJson) {
		// Uses the same HTML layout as showConfirm, but both buttons only dismiss the dialog and
		// no script is called.
		Trace.i("WebCommon", "mJson: " + mJson);
		try {
			// 处理得到传递的JSON对象
			final JSONObject j = new JSONObject(mJson);
			// 获取到topactivity
			final Activity mAct = UtilApk.getCurrentActivity(MyApp.gApp);
			// 创建对话框
			final AlertDialog dialog = new AlertDialog.Builder(mAct).create();
			dialog.show();
			// 设置内容
			Window window = dialog.getWindow();
			View view = LayoutInflater.from(mAct).inflate(
					R.layout.dialog_confirm_web, null);
			window.setContentView(view);
			// 处理文本
			WebView mVipLockTxt = (WebView) view.findViewById(R.id.mVipLockTxt);
			mVipLockTxt.getSettings().setDefaultTextEncodingName("UTF-8");
			mVipLockTxt.loadData(j.getString("msg"),
					"text/html; charset=UTF-8", null);

			// 绑定点击确认
			Button mEnter = (Button) view.findViewById(R.id.mDBtn1);
			if (j.isNull("enterLabel")) {
				mEnter.setText(R.string.mSure);
			} else {
				mEnter.setText(j.getString("enterLabel"));
			}
			mEnter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// 绑定点击取消
			Button mCancel = (Button) view.findViewById(R.id.mDBtn2);
			if (j.isNull("cancelLabel")) {
				mCancel.setText(R.string.mCancelStr);
				// Without a cancelLabel the dialog shows a single button.
				mCancel.setVisibility(View.GONE);
			} else {
				mCancel.setVisibility(View.VISIBLE);
				mCancel.setText(j.getString("cancelLabel"));
			}
			mCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 给chat使用
	 * 
	 * @param mJson
	 */
	public void chatLock(String mJson) {
		// Hands the JSON to the current Chat so it can update its edit state.
		Chat mCon = MyApp.gApp.mChatting;
		mCon.refreshEditStatus(mJson);
	}

	/**
	 * 只带确定按钮的弹窗.
	 * 
	 * @param json
	 */
	public void showAlertDialog(String json) {
		// When no enterLabel is given, "确定" is used; the label is kept in buttonLabelStr and
		// passed to the UI thread as a final copy.
		final FuncHelperDialog.AlertDialogEntity entity = GsonUtil.getGsonSringBuilderGson()
				.fromJson(json, FuncHelperDialog.AlertDialogEntity.class);
		// 默认不设置就确定
		buttonLabelStr = entity.enterLabel;
		if (entity.enterLabel == null) {
			buttonLabelStr = "确定";
		}
		final String labelStr = buttonLabelStr;
		mAct.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showUiAlertDlg(entity, labelStr);
			}
		});
	}

	/**
	 * {"msg":"确定提价发布动态","title":"安全提示","enterFunc":"onSureMove","enterData":{"selectedChannelIds":"15499","selectedChannelId":338900}}.
	 * 
	 * @param entity
	 * @param buttonLabelStr
	 */
	public void showUiAlertDlg(final FuncHelperDialog.AlertDialogEntity entity,
			final String buttonLabelStr) {
		// Looks up the current activity starting from mAct; when there is none, or it is
		// finishing, no dialog is shown.
		Activity activity = UtilApk.getCurrentActivity(mAct);
		// 如果当前不可见,不弹窗
		if (activity != null && !activity.isFinishing()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(entity.title);
			builder.setMessage(entity.msg);// 内容
			builder.setPositiveButton(buttonLabelStr,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// No enterFunc means no callback. With enterFunc, the enterData value
							// is passed when present; otherwise null is passed.
							if (entity.enterFunc != null
									&& entity.enterData == null) {
								invokeJsCallabck(entity.enterFunc, null);
							} else if (entity.enterFunc != null
									&& entity.enterData != null) {
								if (entity.enterData.getValue() != null) {
									invokeJsCallabck(entity.enterFunc,
											entity.enterData.getValue());
								} else {
									invokeJsCallabck(entity.enterFunc, null);
								}
							}

							dialog.dismiss();
						}
					});
			// Back and outside touches cannot close it, so the positive button is the only way
			// out.
			builder.setCancelable(false);// 返回键不可关闭
			builder.show();
		}
	}

	/**
	 * H5交互回调
	 * 
	 * @param func
	 * @param param
	 */
	public void invokeJsCallabck(String func, String param) {
		// A null function name is ignored; otherwise the name and argument go to
		// HttpCallbackHandler with mAct as context.
		if (func != null) {
			HttpCallbackHandler.handler(mAct, func, param);
		}
	}
}
