/*
 * JavaScript bridge object that a WebView page calls into. Each page-facing method takes the
 * page's JSON string and hands it, unparsed, to one of five helpers grouped by area: common
 * actions, dialogs, title-bar and scroll view settings, media, and device or account info. Only a
 * few methods log the argument first. The helpers are all built once in the constructor and keep
 * the activity and fragment they are given. makeRequest is the one method that does work here: it
 * sends an HTTP request and only logs the parsed reply.
 */
package com.api.func;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.entity.WebAjaxEntity;
import com.entity.WebUnLockEntity;
import com.caltatec.activities.BasicFragment;
import com.caltatec.chat.Chat;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.dalvelix.JsCommon;
import com.dalvelix.JsDialog;
import com.dalvelix.JsInfo;
import com.dalvelix.JsMedia;
import com.dalvelix.JsView;
import com.solnevel.framework.util.Trace;

public class AndroidFunctionHelper implements JsCommon, JsMedia, JsDialog, JsInfo, JsView {

	/**
	 * Log tag used by the bridge methods that trace their JSON argument before forwarding.
	 */
	public static final String TAG = "AndroidFunctionHelper";
	/**
	 * Voice, video and photo calls. Unlike the other four helpers this field is public, so code
	 * outside this class can reach it directly.
	 */
	public FuncHelperMedia mMediaHelper = null;
	/**
	 * Activity given at construction. Each helper also receives its own reference to it.
	 */
	protected Activity mAct;

	/**
	 * Takes the general calls: page refresh, reload and close, URL loading, ajax, payments,
	 * WeChat, search, cache, phone and map.
	 */
	private FuncHelperComm mCommonHelper = null;

	/**
	 * Takes dialogs, pickers, loaders, tips and the download-install prompt.
	 */
	private FuncHelperDialog mDialogHelper = null;
	/**
	 * Takes title, left and right buttons, background colour, and pull-down or overscroll
	 * settings.
	 */
	private FuncHelperView mViewHelper = null;

	/**
	 * Takes client info, location, the key/value cache, user info, logout and QQ pay setup.
	 */
	private FuncHelperInfo mInfoHelper = null;

	/**
	 * All five helpers are created here from the same activity and fragment, so no forwarding
	 * method needs a null check. Each helper's state lasts only as long as this bridge object.
	 */
	public AndroidFunctionHelper(Activity mAct, BasicFragment mFragment) {
		super();
		this.mAct = mAct;
		mCommonHelper = new FuncHelperComm(mAct, mFragment);
		mDialogHelper = new FuncHelperDialog(mAct, mFragment);
		mViewHelper = new FuncHelperView(mAct, mFragment);
		mMediaHelper = new FuncHelperMedia(mAct, mFragment);
		mInfoHelper = new FuncHelperInfo(mAct, mFragment);
	}

	@Override
	@JavascriptInterface
	public void refreshKissMy(String json) {
		mCommonHelper.refreshKissMy(json);
	}

	@Override
	@JavascriptInterface
	public void selectCity(String json) {
		mCommonHelper.selectCity(json);
	}

	@Override
	@JavascriptInterface
	public void refreshDetail(String json) {
		mCommonHelper.refreshDetail(json);
	}

	@Override
	@JavascriptInterface
	public void delEat(String json) {
		mCommonHelper.delEat(json);
	}

	@Override
	@JavascriptInterface
	public void setVisitPassword(String json) {
		Trace.i(TAG, "setVisitPassword" + json);
		mCommonHelper.setVisitPassword(json);
	}

	@Override
	@JavascriptInterface
	public void getgesturePasswordState(String json) {
		mCommonHelper.getgesturePasswordState(json);
	}

	@Override
	@JavascriptInterface
	public void getCacheSize(String json) {
		mCommonHelper.getCacheSize(json);
	}

	@Override
	@JavascriptInterface
	public void weixinLogin(String json) {
		Trace.i(TAG, "weixinLogin" + json);
		mCommonHelper.weixinLogin(json);
	}

	@Override
	@JavascriptInterface
	public void weixinCheck(String json) {
		Trace.i(TAG, "weixinCheck" + json);
		mCommonHelper.weixinCheck(json);
	}

	/**
	 * This call goes to the common helper, not to FuncHelperInfo, even though FuncHelperInfo also
	 * has a refreshHome that only logs.
	 */
	@Override
	@JavascriptInterface
	public void refreshHome(String json) {

		mCommonHelper.refreshHome(json);
	}

	@Override
	@JavascriptInterface
	public void open(String json) {
		mCommonHelper.open(json);
	}

	@Override
	@JavascriptInterface
	public void reload(String json) {
		mCommonHelper.reload(json);
	}

	@JavascriptInterface
	@Override
	public void refresh(String json) {
		Trace.i(TAG, "refresh method called.");
		mCommonHelper.refresh(json);
	}

	@Override
	@JavascriptInterface
	public void eventRefresh(String json) {
		Trace.i(TAG, "eventRefresh " + json);
		mCommonHelper.eventRefresh(json);
	}

	@Override
	@JavascriptInterface
	public void close(String json) {
		mCommonHelper.close(json);
	}

	@JavascriptInterface
	@Override
	public void setCloseFunc(String json) {
		mCommonHelper.setCloseFunc(json);
	}

	@Override
	@JavascriptInterface
	public void loadUrl(String json) {
		mCommonHelper.loadUrl(json);
	}

	@Override
	@JavascriptInterface
	public void ajaxRequest(String json) {
		mCommonHelper.ajaxRequest(json);
	}

	@Override
	@JavascriptInterface
	public void alipaySubmitOrder(String mJson) {
		mCommonHelper.alipaySubmitOrder(mJson);
	}

	@Override
	@JavascriptInterface
	public void updateEventStatus(String mJson) {
		mCommonHelper.updateEventStatus(mJson);
	}

	@Override
	@JavascriptInterface
	public void searchUser(String json) {
		mCommonHelper.searchUser(json);
	}

	@Override
	@JavascriptInterface
	public void searchEat(String json) {
		mCommonHelper.searchEat(json);
	}

	@Override
	@JavascriptInterface
	public void isAlipayInstall(String json) {
		mCommonHelper.isAlipayInstall(json);
	}

	@Override
	@JavascriptInterface
	public void cmccSubmitOrder(String mJson) {
		mCommonHelper.cmccSubmitOrder(mJson);
	}

	@Override
	@JavascriptInterface
	public void qqpaySubmitOrder(String mJson) {
		mCommonHelper.qqpaySubmitOrder(mJson);
	}

	@Override
	@JavascriptInterface
	public void connectSocket(String config) {
		mCommonHelper.connectSocket(config);
	}

	@Override
	@JavascriptInterface
	public void clearCache(String json) {
		mCommonHelper.clearCache(json);
	}

	/**
	 * From here on, the dialog calls go to mDialogHelper. The download-install call is grouped
	 * with them rather than with the common helper.
	 */
	@Override
	@JavascriptInterface
	public void downLoadInstall(String json) {
		mDialogHelper.downLoadInstall(json);
	}

	@Override
	@JavascriptInterface
	public void showAlertTips(String json) {
		mDialogHelper.showAlertTips(json);
	}

	@Override
	@JavascriptInterface
	public void showAlert(String json) {
		mDialogHelper.showAlert(json);
	}

	@Override
	@JavascriptInterface
	public void selectDate(String json) {
		mDialogHelper.selectDate(json);
	}

	@Override
	@JavascriptInterface
	public void selectTime(String json) {
		mDialogHelper.selectTime(json);
	}

	@Override
	@JavascriptInterface
	public void selectList(String json) {
		mDialogHelper.selectList(json);
	}

	@Override
	@JavascriptInterface
	public void selectArea(String json) {
		mDialogHelper.selectArea(json);
	}

	@Override
	@JavascriptInterface
	public void showTips(String json) {
		mDialogHelper.showTips(json);
	}

	@Override
	@JavascriptInterface
	public void showAlertDialog(String json) {
		mDialogHelper.showAlertDialog(json);
	}

	@Override
	@JavascriptInterface
	public void showConfirmDialog(String json) {
		mDialogHelper.showConfirmDialog(json);
	}

	@Override
	@JavascriptInterface
	public void showConfirm(String json) {
		mDialogHelper.showConfirm(json);
	}

	@Override
	@JavascriptInterface
	public void hideLoader(String json) {
		mDialogHelper.hideLoader(json);
	}

	@Override
	@JavascriptInterface
	public void selectPicker(String json) {
		mDialogHelper.selectPicker(json);
	}

	@Override
	@JavascriptInterface
	public void selectMenu(String json) {
		mDialogHelper.selectMenu(json);
	}

	@Override
	@JavascriptInterface
	public void setLeftButton(String json) {
		mViewHelper.setLeftButton(json);
	}

	@Override
	@JavascriptInterface
	public void hideLeftButton(String json) {
		mViewHelper.hideLeftButton(json);

	}

	@Override
	@JavascriptInterface
	public void setUpOverScroll(String mJson) {
		mViewHelper.setUpOverScroll(mJson);

	}

	@Override
	@JavascriptInterface
	public void setDownRefresh(String json) {
		mViewHelper.setDownRefresh(json);
	}

	@Override
	@JavascriptInterface
	public void setBgColor(String json) {
		mViewHelper.setBgColor(json);
	}

	/**
	 * Media calls; any recording or upload state is kept by mMediaHelper.
	 */
	@Override
	@JavascriptInterface
	public void recordVoice(String json) {
		mMediaHelper.recordVoice(json);
	}

	@Override
	@JavascriptInterface
	public void playVoice(String json) {
		mMediaHelper.playVoice(json);
	}

	@Override
	@JavascriptInterface
	public void cutVideoPhoto(String json) {
		mMediaHelper.cutVideoPhoto(json);

	}

	@Override
	@JavascriptInterface
	public void uploadPhoto(String json) {
		mMediaHelper.uploadPhoto(json);
	}

	@Override
	@JavascriptInterface
	public void recordVideo(String json) {
		mMediaHelper.recordVideo(json);
	}

	/**
	 * Info calls. qqpayInit moves its own work onto the UI thread, because bridge calls do not
	 * arrive on the main thread.
	 */
	@Override
	@JavascriptInterface
	public void qqpayInit(String json) {
		mInfoHelper.qqpayInit(json);
	}

	@Override
	@JavascriptInterface
	public void getLocationArea(String mJson) {
		mInfoHelper.getLocationArea(mJson);
	}

	@Override
	@JavascriptInterface
	public void getMeetAddrInfo(String mJson) {
		mInfoHelper.getMeetAddrInfo(mJson);
	}

	@Override
	@JavascriptInterface
	public void cacheGet(String json) {
		mInfoHelper.cacheGet(json);
	}

	@Override
	@JavascriptInterface
	public void cacheSet(String json) {
		mInfoHelper.cacheSet(json);
	}

	@Override
	@JavascriptInterface
	public void getPoi(String json) {
		mInfoHelper.getPoi(json);
	}

	@Override
	@JavascriptInterface
	public void getLocation(String json) {
		mInfoHelper.getLocation(json);
	}

	@Override
	@JavascriptInterface
	public void getClientInfo(String json) {
		mInfoHelper.getClientInfo(json);
	}

	@Override
	@JavascriptInterface
	public void setUserInfo(String json) {
		mInfoHelper.setUserInfo(json);
	}

	@Override
	@JavascriptInterface
	public void logout(String json) {
		mInfoHelper.logout(json);
	}

	@Override
	@JavascriptInterface
	public void superTopUser(String json) {
		mInfoHelper.superTopUser(json);
	}

	/**
	 * callPhone and showMap go back to the common helper even though they follow the info group.
	 */
	@Override
	@JavascriptInterface
	public void callPhone(String json) {
		Trace.i(TAG, "callPhone json: " + json);
		mCommonHelper.callPhone(json);
	}

	@Override
	@JavascriptInterface
	public void showMap(String json) {

		mCommonHelper.showMap(json);
	}

	public void makeRequest(WebAjaxEntity entity, Chat mCon) {

		Request request = new Request();
		request.setUrl(entity.url);
		// A null or empty postData adds no post parameter.
		if (!TextUtils.isEmpty(entity.postData)) {
			request.addPostParam(entity.postData);
		}
		// On success the callback only logs the parsed entity; no result reaches the page.
		JsonCallback<WebUnLockEntity> mJsCallBack = new JsonCallback<WebUnLockEntity>() {

			@Override
			public void callback(WebUnLockEntity mEntity) {
				Trace.i("JsonCallback", "mEntity: " + mEntity);
			}

			@Override
			public void onHasAnyException(Throwable e) {
				// Failures go to JsonCallback's default handling unchanged.
				super.onHasAnyException(e);
			}

		};
		// Sets the class the JSON reply is parsed into. It is set before the callback is attached
		// and the request executed.
		mJsCallBack.setBackType(WebUnLockEntity.class);
		request.setCallback(mJsCallBack);

		request.execute(mCon);

	}

	/**
	 * WeChat share and order, string copy and navigation are handled by the common helper.
	 */
	@Override
	@JavascriptInterface
	public void weixinShare(String json) {
		mCommonHelper.weixinShare(json);
	}

	@Override
	@JavascriptInterface
	public void weixinSubmitOrder(String json) {
		mCommonHelper.weixinSubmitOrder(json);
	}

	@Override
	@JavascriptInterface
	public void copyStr(String json) {
		mCommonHelper.copyStr(json);
	}

	@Override
	@JavascriptInterface
	public void navigation(String json) {
		mCommonHelper.navigation(json);
	}

	/**
	 * setTitle and setRightButton go to the view helper, showLoader to the dialog helper and
	 * getArea to the info helper.
	 */
	@Override
	@JavascriptInterface
	public void setTitle(String json) {
		mViewHelper.setTitle(json);
	}

	@Override
	@JavascriptInterface
	public void setRightButton(String json) {
		mViewHelper.setRightButton(json);
	}

	@Override
	@JavascriptInterface
	public void showLoader(String json) {
		mDialogHelper.showLoader(json);
	}

	@Override
	@JavascriptInterface
	public void getArea(String mJson) {
		mInfoHelper.getArea(mJson);
	}

	@Override
	@JavascriptInterface
	public void openMiMarket(String mJson) {
		mCommonHelper.openMiMarket(mJson);
	}
}
