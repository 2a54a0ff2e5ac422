/*
 * Runs the main screen: a sliding-menu activity that shows one of ten content panes per menu
 * action string, creating each pane's fragment the first time it is shown. At startup it reads the
 * launch intent's target action and asks MenuNet to build the menu; the menu callback then selects
 * the first tab. Later intents, broadcasts and socket pushes update shared MyApp counters and
 * profile fields, then refresh the menu badges. onTabSelected hides all panes and calls a goTo
 * method that shows one pane; pubShowContent then either closes an open menu or calls showFragment
 * to attach the fragment. Calls from web pages through JsRule go to whichever of the VIP or home
 * panes is visible, and UI work is posted through a handler that holds this activity weakly.
 */
package com.caltatec.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.api.func.FuncHelperMedia;
import com.api.intent.IntentHelperFacade;
import com.dalravik.PlayerMp3Tool;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.util.verify.BNKeyVerifyListener;
import com.conts.StringPools;
import com.db.XmlDB;
import com.entity.ChatEntity;
import com.entity.ParamMenuItem;
import com.entity.WebHeadEntity;
import com.google.gson.Gson;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.activities.BaseActivity;
import com.caltatec.chat.FragmentChatList;
import com.caltatec.chat.factory.VoiceNear;
import com.caltatec.eat.EatFragment;
import com.caltatec.home.FragmentHome;
import com.caltatec.kiss.FragmentKiss;
import com.caltatec.kiss.FragmentKissMy;
import com.caltatec.login.Login;
import com.caltatec.login.factory.GuideHelper;
import com.caltatec.login.factory.ParamUtil;
import com.caltatec.main.factory.MenuNet;
import com.caltatec.more.FragmentMore;
import com.caltatec.near.FragmentNear;
import com.caltatec.recommend.FragmentRecommend;
import com.caltatec.visit.Visit;
import com.caltatec.web.FragmentVip;
import com.dalvelix.JsRule;
import com.dalvelix.MenuCallback;
import com.socket.entity.SocketMsg;
import com.socket.factory.ISocketRegister;
import com.socket.series.SocketHandler;
import com.socket.series.SocketWorker;
import com.task.ParamInit;
import com.solnevel.framework.util.LogDebugger;
import com.solnevel.framework.util.Trace;
import com.util.MIUIUtils;
import com.util.TimeHelper;
import com.obrora.ProDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends BaseActivity implements MenuFragment.OnTabSelectedListener, JsRule {
	public final static String TAG = "Home";
	/**
	 * Menu entry of the most recently selected tab; onTabSelected stores it, and showFragment and
	 * the goTo methods pass it to fragments through initParam.
	 */
	private ParamMenuItem mItem;
	/**
	 * Value of the "id" key from the webData JSON extra; when set, actionToPageId returns it as
	 * the page id for "event_list" instead of "search_event".
	 */
	public String mDateId;
	public String mWebData;
	/**
	 * Province and city chosen for the food pane, filled from a new intent or an EAT_RESQUEST_CODE
	 * result; goToEat reapplies them whenever both are non-empty.
	 */
	public String shopProv, shopCity;
	/**
	 * Each fragment field stays null until showFragment first creates it for its action; the
	 * broadcast and tip-refresh code here skips a null fragment.
	 */
	public FragmentNear mFragmentNear;
	public FragmentDate mFragmentDate;
	public FragmentKiss mFragmentKiss;
	public FragmentKissMy mFragmentKissMy;
	public FragmentChatList mFragmentChatList;
	public FragmentVip mFragmentVip;
	public FragmentMore mFragmentMore;
	public FragmentHome mFragmentHome;
	public FragmentRecommend mFragmentApps;

	public EatFragment mFragmentEat;

	/**
	 * Builds the menu lists and returns them through mMenuBack; bornMenu(false) runs at creation
	 * and bornMenu(true) on the mMenuIndexBroadcast broadcast.
	 */
	public MenuNet mMenuNet;
	public Intent mTemp;
	/**
	 * Action string of the target tab, such as "chat_list" or "food"; set from the "To" extra and
	 * by onTabSelected, and read by showFragment to choose which fragment to attach.
	 */
	public String mGoToAction;
	/**
	 * Created again on each initActionData call; the sendMessage overrides post through it, so
	 * they depend on initActionData having run.
	 */
	public MyHandler mHandler;
	public SharedPreferences mPref;
	private View mView;
	FrameLayout mMainLayout;
	RelativeLayout mMainTopLayout, mHomeLayout, mNearbyLayout, mEatLayout, mKissLayout, mKissMyLayout, mChatListLayout,
			mVipLayout, mMoreLayout, mDatesLayout, mAppsLayout;

	/**
	 * Request code whose RESULT_OK result is forwarded to the food fragment and also supplies a
	 * new province and city.
	 */
	public static final int EAT_RESQUEST_CODE = 11;
	public static final int MenuList = 2;
	/**
	 * Static flag that onCreate resets to true; the first pubShowContent call clears it and calls
	 * showFragment whatever the sliding menu's state.
	 */
	static public boolean mIsFirst = true;
	/**
	 * Receives the built menu lists from MenuNet; isRefresh is passed on so a rebuild does not
	 * reselect the tab.
	 */
	public MenuCallback mMenuBack = new MenuCallback() {
		@Override
		public void menuReady(ArrayList<ParamMenuItem> listMenus, ArrayList<ParamMenuItem> numMenus, boolean isRefresh) {
			refreshMenu(listMenus, numMenus, isRefresh);
		}
	};

	/**
	 * 百度导航SDK的Key验证
	 */
	private BNKeyVerifyListener mKeyVerifyListener = new BNKeyVerifyListener() {

		@Override
		public void onVerifySucc() { // 鉴权成功
			// Toasts only when debug logging is on; otherwise both verification outcomes have no
			// effect.
			if (LogDebugger.on) {
				Trace.showShortToast("key校验成功");
			}
		}

		@Override
		public void onVerifyFailed(int arg0, String arg1) { // 鉴权失败
			if (LogDebugger.on) {
				Trace.showShortToast("key校验失败");
			}
		}
	};
	/**
	 * Callbacks for the navigation engine start begun in onCreate; all three are empty, so start,
	 * success and failure cause no reaction here.
	 */
	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {

		@Override
		public void engineInitSuccess() {

		}

		@Override
		public void engineInitStart() {

		}

		@Override
		public void engineInitFail() {
		}
	};

	/**
	 * Reads the target tab and an optional web payload from an intent. A missing "To" extra keeps
	 * the previous mGoToAction, so a new intent without it returns to the last tab. For webData
	 * {"id":"42"}, mDateId becomes "42"; empty or malformed JSON leaves mDateId unchanged, and a
	 * parse error is only logged.
	 */
	public void initActionData(Intent i) {
		// Replaces any earlier handler; messages already queued on the old one still reach this
		// activity through the same weak reference.
		mHandler = new MyHandler(this);
		if (i.getStringExtra("To") != null) {
			mGoToAction = i.getStringExtra("To");
		}
		Trace.i(TAG, "initActionData mGoToAction: " + mGoToAction);

		mWebData = i.getStringExtra("webData");
		try {
			if (!TextUtils.isEmpty(mWebData)) {
				JSONObject j = new JSONObject(mWebData);
				if (!j.isNull("id")) {
					mDateId = j.getString("id");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Installs the lists in the sliding menu and rebuilds it, then moves to the target tab. Chat,
	 * notice and kiss_my targets are reached by simulating a tap on their own menu buttons, so the
	 * menu's click handlers run. Any other target only sets the menu's page index; on the first
	 * build (isRefresh false) it also selects the tab directly, using the item at
	 * MenuFragment.mSelPos.
	 */
	public void refreshMenu(ArrayList<ParamMenuItem> listMenus, ArrayList<ParamMenuItem> numMenus, boolean isRefresh) {
		mMenu.listMenus = listMenus;
		mMenu.numMenus = numMenus;
		mMenu.buildMenu();

		Trace.i(TAG, "refreshMenu mGoToAction: " + mGoToAction + " And isRefresh is: " + isRefresh);
		if (TextUtils.equals("chat_list", mGoToAction)) {
			mMenu.mMsgBtn.performClick();
		} else if (TextUtils.equals("notice", mGoToAction)) {
			mMenu.mNoticeBtn.performClick();
		} else if (TextUtils.equals("kiss_my", mGoToAction)) {
			mMenu.mHeartBtn.performClick();
		} else {
			// An unknown or null action maps to a null page id through actionToPageId.
			mMenu.initPageIndex(actionToPageId(mGoToAction));
			if (!isRefresh)
				onTabSelected(mGoToAction, initFirstItem());
		}
	}

	/**
	 * Called from onNewIntent to jump to a tab. Unlike refreshMenu, its fallback branch always
	 * calls onTabSelected. A "visit" target opens the Visit activity on top of this one instead of
	 * switching panes, but only when the action is none of chat_list, notice or kiss_my.
	 */
	public void skipToPage(String mTo) {
		Trace.i(TAG, "refreshMenu mTo: " + mTo);
		if (TextUtils.equals("chat_list", mGoToAction)) {
			mMenu.mMsgBtn.performClick();
		} else if (TextUtils.equals("notice", mGoToAction)) {
			mMenu.mNoticeBtn.performClick();
		} else if (TextUtils.equals("kiss_my", mGoToAction)) {
			mMenu.mHeartBtn.performClick();
		} else if (TextUtils.equals("visit", mTo)) {
			Intent i = new Intent();
			i.setClass(this, Visit.class);
			startActivity(i);
		} else {
			mMenu.initPageIndex(actionToPageId(mGoToAction));
			onTabSelected(mGoToAction, initFirstItem());
		}
	}

	/**
	 * Returns the menu entry at the static MenuFragment.mSelPos, or null when the menu or its item
	 * list is missing or empty.
	 */
	public ParamMenuItem initFirstItem() {
		Trace.i(TAG, "MenuFragment.mSelPos: " + MenuFragment.mSelPos);
		ParamMenuItem item = null;
		if (mMenu != null && mMenu.mItems != null && mMenu.mItems.size() > 0) {
			Trace.i(TAG, "Select MenuFragment index. ");
			item = mMenu.mItems.get(MenuFragment.mSelPos);
		}
		return item;
	}

	/**
	 * Maps an intent action to the menu's page id. "visit" and "nearby" both give "search_user",
	 * "kiss" and "kiss_my" both give "kiss", and "chat_list" gives "msg". For "event_list" a date
	 * id from webData takes priority: mDateId "42" yields "42", otherwise the result is
	 * "search_event". Other actions, including "more" and "my_home", return null.
	 */
	public String actionToPageId(String act) {
		if (TextUtils.equals(act, "visit")) {
			return "search_user";
		} else if (TextUtils.equals(act, "nearby")) {
			return "search_user";
		} else if (TextUtils.equals(act, "chat_list")) {
			return "msg";
		} else if (TextUtils.equals(act, "kiss_my") || TextUtils.equals(act, "kiss")) {
			return "kiss";
		} else if (TextUtils.equals(act, "notice")) {
			return "notice";
		} else if (TextUtils.equals(act, "event_list")) {
			if (!TextUtils.isEmpty(mDateId)) {
				return mDateId;
			} else {
				return "search_event";
			}
		} else if (TextUtils.equals(act, "food")) {
			return "food";
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MIUIUtils.isMIUI() == 1)
			ParamUtil.getInstance().getConfigParam();
		// Clears all posted notifications on entry; the check covers a missing application object
		// or notification manager.
		if (MyApp.gApp != null && MyApp.gApp.mNotifMan != null) {
			MyApp.gApp.mNotifMan.cancelAll();
		}
		// findView runs before the menu is built, because the menu callback's onTabSelected uses
		// the pane layouts it fills in.
		findView();
		initActionData(getIntent());
		// Reset here because the flag is static and may still be false from an earlier Home
		// instance.
		mIsFirst = true;
		mMenuNet = new MenuNet(this);
		mMenuNet.setCallBackListener(mMenuBack);
		// false marks the initial build, so the callback will select the starting tab.
		mMenuNet.bornMenu(false);

		// Each action registered here is handled by a branch in mRefreshReceiver; the receiver is
		// unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("mKickOutDlgMsg");
		filter.addAction("mKissRefresh");
		filter.addAction("mFaceImgChanged");
		filter.addAction("mFaceImgChangedByBo");
		filter.addAction("mHomeRefresh");
		filter.addAction("mHomeVideoRefresh");
		filter.addAction(StringPools.SincereValueRefreshAction);
		filter.addAction("mMenuIndexBroadcast");
		filter.addAction("mKeyNumRefresh");
		filter.addAction("mSyncHeadRefresh");
		filter.addAction("com.meiliyue.main.Home.EventRefresh");
		filter.addAction("com.meiliyue.NearTopRefresh");
		filter.addAction("CityRefresh");
		registerReceiver(mRefreshReceiver, filter);
		// 初始化导航引擎
		BaiduNaviManager.getInstance().initEngine(this, getSdcardDir(), mNaviEngineInitListener, MyApp.mPubKey,
				mKeyVerifyListener);
	}

	/**
	 * Returns the external storage root as the engine's working directory, or null when storage is
	 * not mounted.
	 */
	private String getSdcardDir() {
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	/**
	 * 单点自我用户信息更换时，修改相关依赖信息
	 */
	public void refreshUserInfo(Intent mI) {
		// The "ui" extra's userinfo field holds a JSON string. Only keys that are present and
		// non-null overwrite the shared profile: {"nickname":"a"} changes the nickname alone, and
		// "face" sets both face_url and big_face_url. Nothing changes when the menu or profile is
		// missing. If a JSON error occurs, keys applied before it stay applied and the menu
		// refresh is skipped.
		WebHeadEntity param = new Gson().fromJson(mI.getStringExtra("ui"), WebHeadEntity.class);
		if (mMenu != null && ParamInit.mParamInfo != null) {
			try {
				JSONObject j = new JSONObject(param.userinfo);
				if (!j.isNull("face")) {
					ParamInit.mParamInfo.face_url = j.getString("face");
					ParamInit.mParamInfo.big_face_url = j.getString("face");
				}
				if (!j.isNull("have_power")) {
					ParamInit.mParamInfo.have_power = j.getInt("have_power");
				}
				if (!j.isNull("full_power")) {
					ParamInit.mParamInfo.full_power = j.getInt("full_power");
				}
				if (!j.isNull("nickname")) {
					ParamInit.mParamInfo.nickname = j.getString("nickname");
				}
				if (!j.isNull("key_num")) {
					ParamInit.mParamInfo.key_num = j.getInt("key_num");
				}
				if (!j.isNull("is_vip")) {
					ParamInit.mParamInfo.is_vip = j.getInt("is_vip");
				}

				mMenu.refreshHomeMenu();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inflates the main layout, caches the top bar and the ten panes, and starts every pane
	 * hidden, so only a goTo method makes one visible.
	 */
	public void findView() {
		mView = LayoutInflater.from(this).inflate(R.layout.main, null);
		mMainLayout = (FrameLayout) mView.findViewById(R.id.mMainLayout);
		mMainTopLayout = (RelativeLayout) mView.findViewById(R.id.mMainTopLayout);
		mHomeLayout = (RelativeLayout) mView.findViewById(R.id.mFossaLayout);
		mHomeLayout.setVisibility(View.GONE);
		mNearbyLayout = (RelativeLayout) mView.findViewById(R.id.mNearbyLayout);
		mNearbyLayout.setVisibility(View.GONE);
		mEatLayout = (RelativeLayout) mView.findViewById(R.id.mEatLayout);
		mEatLayout.setVisibility(View.GONE);
		mDatesLayout = (RelativeLayout) mView.findViewById(R.id.mDatesLayout);
		mDatesLayout.setVisibility(View.GONE);
		mKissLayout = (RelativeLayout) mView.findViewById(R.id.mKissLayout);
		mKissLayout.setVisibility(View.GONE);
		mKissMyLayout = (RelativeLayout) mView.findViewById(R.id.mKissMyLayout);
		mKissMyLayout.setVisibility(View.GONE);
		mChatListLayout = (RelativeLayout) mView.findViewById(R.id.mChatListLayout);
		mChatListLayout.setVisibility(View.GONE);
		mVipLayout = (RelativeLayout) mView.findViewById(R.id.mVipLayout);
		mVipLayout.setVisibility(View.GONE);
		mMoreLayout = (RelativeLayout) mView.findViewById(R.id.mMoreLayout);
		mMoreLayout.setVisibility(View.GONE);
		mAppsLayout = (RelativeLayout) mView.findViewById(R.id.mAppsLayout);
		mAppsLayout.setVisibility(View.GONE);
		setContentView(mView);
	}

	/**
	 * Hides every content pane but leaves the top bar alone; onTabSelected calls it before showing
	 * the pane for the new action.
	 */
	public void hideAllLayout() {
		mHomeLayout.setVisibility(View.GONE);
		mNearbyLayout.setVisibility(View.GONE);
		mEatLayout.setVisibility(View.GONE);
		mKissLayout.setVisibility(View.GONE);
		mKissMyLayout.setVisibility(View.GONE);
		mDatesLayout.setVisibility(View.GONE);
		mChatListLayout.setVisibility(View.GONE);
		mVipLayout.setVisibility(View.GONE);
		mMoreLayout.setVisibility(View.GONE);
		mAppsLayout.setVisibility(View.GONE);
	}

	/**
	 * Records the selection, hides all panes, then dispatches on the action. The top bar is made
	 * visible first, and only the kiss tab hides it again. Choosing food also records that the eat
	 * guide was seen and clears the entry's new-icon flag before redrawing the menu list. An
	 * unrecognised action leaves every pane hidden.
	 */
	@Override
	public void onTabSelected(String mAction, ParamMenuItem mItem) {
		mMainTopLayout.setVisibility(View.VISIBLE);
		this.mItem = mItem;
		mGoToAction = mAction;
		Trace.i(TAG, "mAction: " + mAction);
		hideAllLayout();

		if (TextUtils.equals("visit", mAction) || TextUtils.equals("nearby", mAction)) {
			goToNear();
		} else if (TextUtils.equals("event_list", mAction)) {
			goToDate();
		} else if (TextUtils.equals("food", mAction)) {
			GuideHelper.getInstance(getApplicationContext()).saveIsEatGuideShow();
			mItem.show_new_ico = 0;
			mMenu.mAdapter.notifyDataSetChanged();
			goToEat();
		} else if (TextUtils.equals("kiss", mAction)) {
			mMainTopLayout.setVisibility(View.GONE);
			goToKiss();
		} else if (TextUtils.equals("kiss_my", mAction)) {
			goToKissMy();
		} else if (TextUtils.equals("chat_list", mAction)) {
			goToChatList();
		} else if (TextUtils.equals("more", mAction)) {
			goToMore();
		} else if (TextUtils.equals("web", mAction) || TextUtils.equals("notice", mAction)) {
			goToVipOrNotice();
		} else if (TextUtils.equals("my_home", mAction)) {
			goToHome();
		} else if (TextUtils.equals("recommend_app", mAction)) {
			goToApp();
		}
	}

	/**
	 * Handles a relaunch of the running activity. If both a province and a city arrive, they go to
	 * the food fragment at once when it exists, and a non-empty rank extra appears as a toast. A
	 * pending logout flag is consumed and sends the user to Login; otherwise the intent is parsed
	 * like the launch intent and skipToPage switches tabs.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getStringExtra("To") != null) {
			mGoToAction = intent.getStringExtra("To");
		}

		String rank = intent.getStringExtra("rank");
		shopProv = intent.getStringExtra("shopProv");
		shopCity = intent.getStringExtra("shopCity");
		if (!TextUtils.isEmpty(shopProv) && !TextUtils.isEmpty(shopCity) && mFragmentEat != null) {
			mFragmentEat.refreshByCity(shopProv, shopCity);
		}

		if (!TextUtils.isEmpty(rank))
			Trace.showShortToast("发布的请吃饭排名为第 " + rank + " 名");
		Trace.i(TAG, "Home onNewIntent");
		// Cleared before logging out so the flag takes effect only once.
		if (MyApp.isLogout) {
			MyApp.isLogout = false;
			logout();
		} else {
			initActionData(intent);
			skipToPage(mGoToAction);
		}

	}

	/**
	 * 显示活动小红点
	 */
	public void showEventNew() {
		// The flag is global in MyApp; refreshTopTips then has every created fragment redraw its
		// tips.
		MyApp.publish_new = 1;
		refreshTopTips();
	}

	/**
	 * 隐藏活动小红点
	 */
	public void hideEventNew() {
		MyApp.publish_new = 0;
		refreshTopTips();
	}

	/**
	 * Redraws each badge source in the menu (visits, chats, kisses, notices), checks the guide,
	 * then refreshes fragment tips; runs on resume, on socket events and on the menu broadcast.
	 */
	@Override
	public void refreshMenuMsg() {
		mMenu.refreshVisitMenu();
		mMenu.refreshChatMsg();
		mMenu.refreshKissMsg();
		mMenu.refresNoticeMenu();
		mMenu.checkShowGuide();
		refreshTopTips();
	}

	@Override
	protected void onResume() {
		// setCloseFunc injects script into whichever web pane is visible. A pending kick-out shows
		// its dialog and skips socket registration; otherwise mHomeRegister is registered for chat
		// and notice pushes and the badges are refreshed.
		super.onResume();
		setCloseFunc();
		if (MyApp.isKickOut) {
			Trace.i(TAG, "Home showKickOutDialog");
			MyApp.showKickOutDialog2Home(MyApp.mKickOutDes, this);
		} else {
			MyApp.gApp.registMsg(mHomeRegister);
			refreshMenuMsg();
		}
	}

	@Override
	protected void onStop() {
		// Dismisses and clears the shared app dialog. If the VIP pane exists it stops voice and
		// MP3 playback, and it resets the nearby voice status, so no dialog or audio outlives the
		// visible screen.
		super.onStop();
		if (MyApp.mDialog != null && MyApp.mDialog.isShowing()) {
			MyApp.mDialog.dismiss();
			MyApp.mDialog = null;
		}
		if (mFragmentVip != null) {
			mFragmentVip.stopVoice();
			PlayerMp3Tool.stopMp3();
		}
		if (VoiceNear.mVoiceTool != null) {
			VoiceNear.mVoiceTool.resetStatus();
		}
	}

	@Override
	protected void onDestroy() {
		// Reverses the socket registration from onResume and the receiver registration from
		// onCreate, drops pending code-3 messages from the app handler, and calls
		// sendBackGroundMsg(1) if the socket worker is still running.
		super.onDestroy();
		MyApp.gApp.unregistMsg(mHomeRegister);
		unregisterReceiver(mRefreshReceiver);
		if (MyApp.mHandler != null) {
			MyApp.mHandler.removeMessages(3);
		}
		if (SocketWorker.isSocketRunning)
			SocketHandler.getInstance(this).sendBackGroundMsg(1);
	}

	/**
	 * Static class that holds the activity weakly, so queued messages do not keep a destroyed Home
	 * in memory; messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<Home> mWebAct;

		MyHandler(Home mWeb) {
			mWebAct = new WeakReference<Home>(mWeb);
		}

		@Override
		public void handleMessage(Message msg) {
			Home mImgAct = mWebAct.get();
			if (mImgAct != null) {
				// Codes: 1 shows a page title, 3 shows a progress dialog, 2 dismisses it and 5
				// shows function buttons. A "page" of 1 in the data means the VIP pane, and 2
				// means the home pane.
				switch (msg.what) {
				case 1:
					mImgAct.showTitle(msg);
					break;
				// Also cancels any pending 3 and 2, so a hide overrides a show that is still
				// queued.
				case 2:
					removeMessages(3);
					removeMessages(2);
					mImgAct.hideDlg();
					break;
				// A non-zero waitTime in milliseconds schedules code 2: waitTime 1500 hides the
				// dialog 1.5 s after showing it. With zero the dialog stays open until code 2 is
				// sent.
				case 3: {
					int waitTime = 0;
					if (msg.getData() != null) {
						waitTime = msg.getData().getInt("waitTime");
					}
					mImgAct.showDlg(msg);
					if (waitTime != 0) {
						this.sendMessageDelayed(this.obtainMessage(2), waitTime);
					}
					break;
				}

				case 5: {
					Trace.i(TAG, "showFuncButton");
					mImgAct.showFuncButton(msg);
					break;
				}
				default:
					break;
				}
			}
		}
	}

	/**
	 * The helper facade sees every result first. Only RESULT_OK results are then routed by request
	 * code: 9 to the chat list, 10 to the nearby pane and EAT_RESQUEST_CODE to the food pane.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IntentHelperFacade.getInstance().onActivityResult(this, requestCode, resultCode, data);
		Trace.i("MyApp", "Home onActivityResult");
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 9:
				mFragmentChatList.onActivityResult(requestCode, resultCode, data);
				break;
			case 10:
				mFragmentNear.onActivityResult(requestCode, resultCode, data);
				break;
			case EAT_RESQUEST_CODE:
				mFragmentEat.onActivityResult(requestCode, resultCode, data);
				// The chosen province and city are also stored, so later goToEat calls reapply
				// them.
				shopProv = data.getStringExtra("shopProv");
				shopCity = data.getStringExtra("shopCity");
				if (!TextUtils.isEmpty(shopProv) && !TextUtils.isEmpty(shopCity))
					mFragmentEat.refreshByCity(shopProv, shopCity);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Dispatches on the actions registered in onCreate; most branches skip a fragment or menu that
	 * has not been created yet.
	 */
	BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("mKickOutDlgMsg".equals(action)) {
				Trace.i(TAG, "Home showKickOutDialog");
				MyApp.showKickOutDialog2Home(MyApp.mKickOutDes, Home.this);
			} else if ("mKissRefresh".equals(action)) {
				if (mFragmentKissMy != null)
					mFragmentKissMy.refreshNowList();
			} else if (StringPools.SincereValueRefreshAction.equals(action)) {
				if (mFragmentEat != null) {
				}
			} else if ("mHomeRefresh".equals(action)) {
				if (mFragmentHome != null)
					mFragmentHome.refresh();
			} else if ("mHomeVideoRefresh".equals(action)) {
				if (mFragmentHome != null) {
					mFragmentHome.refreshVideo(context, intent);
				}
			} else if ("mMenuIndexBroadcast".equals(action)) {
				// Rebuilds the menu as a refresh, so the current tab is not reselected, then
				// refreshes the badges and sends code 3 to the application handler.
				if (mMenuNet != null)
					mMenuNet.bornMenu(true);
				refreshMenuMsg();
				MyApp.mHandler.sendEmptyMessage(3);
			} else if ("mKeyNumRefresh".endsWith(action)) {
				if (mMenu != null && ParamInit.mParamInfo != null) {
					// A missing key_num extra resets the count to 0.
					ParamInit.mParamInfo.key_num = intent.getIntExtra("key_num", 0);
					mMenu.refreshHomeMenu();
				}
			} else if ("mFaceImgChangedByBo".equals(action)) {
				// Only the key count from the "ui" payload is applied here, unlike
				// mFaceImgChanged, which goes through refreshUserInfo.
				WebHeadEntity param = new Gson().fromJson(intent.getStringExtra("ui"), WebHeadEntity.class);
				if (mMenu != null && ParamInit.mParamInfo != null) {
					ParamInit.mParamInfo.key_num = param.key_num;
					mMenu.refreshHomeMenu();
				}
			} else if (action.equals("mFaceImgChanged")) {
				refreshUserInfo(intent);
			} else if ("com.meiliyue.main.Home.EventRefresh".equals(action)) {
				if (mFragmentDate != null)
					mFragmentDate.sendRequest(0);
			} else if ("com.meiliyue.NearTopRefresh".equals(action)) {
				if (mFragmentNear != null)
					mFragmentNear.refreshTopUsers(intent.getStringExtra("user"));
			} else if ("mSyncHeadRefresh".equals(action)) {// 同步头像
				if (mMenu != null && ParamInit.mParamInfo != null) {
					// A missing extra clears the visit flag to 0, and the home entry's tip follows
					// it.
					MyApp.visit_new = intent.getIntExtra("isVisitNew", 0);
					mMenu.refreshHomeMenu();
					mMenu.refreshTipInMenu("my_home", MyApp.visit_new);
				}
			} else if ("CityRefresh".equals(action)) {
				if (mMenu != null) {
					mMenu.refreshTipInMenu("search_event_same_city", MyApp.city_new);
				}
			}
		}
	};

	/**
	 * Socket callbacks registered in onResume. push counts a message as unread only when no
	 * profile is loaded or the sender is not the current user. It then refreshes the badges and
	 * passes the message to the chat list if that fragment exists.
	 */
	ISocketRegister mHomeRegister = new ISocketRegister() {
		@Override
		public void push(ChatEntity entity) {
			if (ParamInit.mParamInfo == null || !TextUtils.equals(ParamInit.mParamInfo.uid, entity.send_uid)) {
				MyApp.msg_unread += 1;
			}
			refreshMenuMsg();
			if (mFragmentChatList != null)
				mFragmentChatList.refreshChatList(entity);
		}

		@Override
		public void refresh() {
			refreshMenuMsg();
			if (mFragmentChatList != null)
				mFragmentChatList.queryFromDb();
		}

		// Updates shared counters by message type: visit sets a flag, and notice adds one unread.
		// For kiss, it reads kiss_type from the JSON content and adds one to fans for "fans_all"
		// or to friends for "friend". Badges refresh after every type, including unknown types and
		// kiss content that fails to parse.
		@Override
		public void notice(SocketMsg mSocketMsg) {
			if ("visit".equals(mSocketMsg.Type)) {
				MyApp.visit_new = 1;
			} else if ("event".equals(mSocketMsg.Type)) {
				if (ParamInit.mParamInfo != null) {
					ChatEntity mChatEntity = MyApp.getSelfGson().fromJson(mSocketMsg.Content, ChatEntity.class);
					if (TextUtils.equals(mChatEntity.publish_uid, ParamInit.mParamInfo.uid)) {
					}
				}
			} else if ("notice".equals(mSocketMsg.Type)) {
				MyApp.notification_unread += 1;
			} else if ("kiss".equals(mSocketMsg.Type)) {
				try {
					JSONObject mJs = new JSONObject(mSocketMsg.Content);
					String t = mJs.getString("kiss_type");
					if (TextUtils.equals("fans_all", t)) {
						MyApp.fans_new += 1;
					}
					if (TextUtils.equals("friend", t)) {
						MyApp.friend_new += 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			refreshMenuMsg();
		}
	};

	/**
	 * Opens Login with a fade and finishes Home, so pressing back does not return here.
	 */
	private void logout() {
		Intent mWelIntent = new Intent(this, Login.class);
		startActivity(mWelIntent);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		finish();
	}

	/**
	 * Attaches the fragment for mGoToAction to its pane the first time that action is shown. It
	 * uses commitAllowingStateLoss, so a commit after the state is saved does not throw; a
	 * transaction is begun on every call even when nothing is added. Except for the web/notice
	 * pane, a pane is made visible here only on creation, since on later calls its goTo method has
	 * already shown it. For an existing kiss fragment, users are fetched again when
	 * FragmentKiss.isGetOk is false.
	 */
	@Override
	public void showFragment() {
		mTransaction = getSupportFragmentManager().beginTransaction();
		if (TextUtils.equals("food", mGoToAction)) {
			if (mFragmentEat == null) {
				mFragmentEat = new EatFragment();
				mFragmentEat.initParam(mItem);
				mTransaction.replace(R.id.mEatLayout, mFragmentEat, "food");
				mTransaction.commitAllowingStateLoss();
				mEatLayout.setVisibility(View.VISIBLE);
			}
		} else if (TextUtils.equals("my_home", mGoToAction)) {
			if (mFragmentHome == null) {
				mFragmentHome = new FragmentHome();
				mFragmentHome.initParam(mItem);
				mTransaction.replace(R.id.mFossaLayout, mFragmentHome, "my_home");
				mTransaction.commitAllowingStateLoss();
				mHomeLayout.setVisibility(View.VISIBLE);
			}
		} else if (TextUtils.equals("nearby", mGoToAction) || TextUtils.equals("visit", mGoToAction)) {
			if (mFragmentNear == null) {
				mFragmentNear = new FragmentNear();
				mFragmentNear.initParam(mItem);
				mTransaction.replace(R.id.mNearbyLayout, mFragmentNear, "Near");
				mTransaction.commitAllowingStateLoss();
				mNearbyLayout.setVisibility(View.VISIBLE);
			}
		} else if (TextUtils.equals("event_list", mGoToAction)) {
			if (mFragmentDate == null) {
				Trace.i(TAG, "mFragmentDate is null.");
				mFragmentDate = new FragmentDate();
				mFragmentDate.initParam(mItem);
				mTransaction.replace(R.id.mDatesLayout, mFragmentDate, "Date");
				mTransaction.commitAllowingStateLoss();
				mDatesLayout.setVisibility(View.VISIBLE);
			}
		} else if (TextUtils.equals("kiss", mGoToAction)) {
			if (mFragmentKiss == null) {
				mFragmentKiss = new FragmentKiss();
				mTransaction.replace(R.id.mKissLayout, mFragmentKiss, "Kiss");
				mTransaction.commitAllowingStateLoss();
				mKissLayout.setVisibility(View.VISIBLE);
			} else {
				if (!FragmentKiss.isGetOk)
					mFragmentKiss.getKissUser("", 0);
			}
		} else if (TextUtils.equals("kiss_my", mGoToAction)) {
			if (mFragmentKissMy == null) {
				mFragmentKissMy = new FragmentKissMy();
				mTransaction.replace(R.id.mKissMyLayout, mFragmentKissMy, "KissMy");
				mTransaction.commitAllowingStateLoss();
				mKissMyLayout.setVisibility(View.VISIBLE);
			}
		} else if (TextUtils.equals("web", mGoToAction) || TextUtils.equals("notice", mGoToAction)) {
			if (mFragmentVip == null) {
				mFragmentVip = new FragmentVip();
				mFragmentVip.initParam(mItem);
				mTransaction.replace(R.id.mVipLayout, mFragmentVip, "web");
				mTransaction.commitAllowingStateLoss();
			}
			mVipLayout.setVisibility(View.VISIBLE);
		} else if (TextUtils.equals("chat_list", mGoToAction)) {
			if (mFragmentChatList == null) {
				mFragmentChatList = new FragmentChatList();
				mFragmentChatList.initParam(mItem);
				mTransaction.replace(R.id.mChatListLayout, mFragmentChatList, "ChatList");
				mTransaction.commitAllowingStateLoss();
				mChatListLayout.setVisibility(View.VISIBLE);
			}
		} else if (TextUtils.equals("more", mGoToAction)) {
			if (mFragmentMore == null) {
				mFragmentMore = new FragmentMore();
				mFragmentMore.refreshTips();
				mFragmentMore.initParam(mItem);
				mTransaction.replace(R.id.mMoreLayout, mFragmentMore, "More");
				mTransaction.commitAllowingStateLoss();
				mMoreLayout.setVisibility(View.VISIBLE);
			}
		} else if (TextUtils.equals("recommend_app", mGoToAction)) {
			if (mFragmentApps == null) {
				mFragmentApps = new FragmentRecommend();
				mTransaction.replace(R.id.mAppsLayout, mFragmentApps, "apps");
				mTransaction.commitAllowingStateLoss();
				mAppsLayout.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Asks each created fragment to redraw its tips; the food and recommend fragments are not in
	 * this list.
	 */
	public void refreshTopTips() {
		if (mFragmentHome != null)
			mFragmentHome.refreshTips();
		if (mFragmentNear != null)
			mFragmentNear.refreshTips();
		if (mFragmentDate != null)
			mFragmentDate.refreshTips();
		if (mFragmentKiss != null)
			mFragmentKiss.refreshTips();
		if (mFragmentKissMy != null)
			mFragmentKissMy.refreshTips();
		if (mFragmentChatList != null)
			mFragmentChatList.refreshTips();
		if (mFragmentVip != null)
			mFragmentVip.refreshTips();
		if (mFragmentMore != null)
			mFragmentMore.refreshTips();
	}

	/**
	 * Each goTo method refreshes its fragment only if it already exists, shows its pane, then
	 * calls pubShowContent, which creates the fragment on first use.
	 */
	public void goToApp() {
		if (mFragmentApps != null) {
		}
		mAppsLayout.setVisibility(View.VISIBLE);
		pubShowContent();
	}

	public void goToMore() {
		if (mFragmentMore != null) {
			mFragmentMore.refreshTips();
			mFragmentMore.refreshPage();
		}
		mMoreLayout.setVisibility(View.VISIBLE);
		pubShowContent();
	}

	/**
	 * The home fragment receives the newly selected menu item and reloads every time this tab is
	 * chosen.
	 */
	public void goToHome() {
		if (mFragmentHome != null) {
			mFragmentHome.refreshTips();
			mFragmentHome.initParam(mItem);
			mFragmentHome.refresh();
		}
		mHomeLayout.setVisibility(View.VISIBLE);
		pubShowContent();
	}

	public void goToVipOrNotice() {
		mVipLayout.setVisibility(View.VISIBLE);
		if (mFragmentVip != null) {
			mFragmentVip.refreshTips();
			mFragmentVip.initParam(mItem);
			mFragmentVip.refresh();
		}
		pubShowContent();
	}

	public void goToKissMy() {
		if (mFragmentKissMy != null) {
			mFragmentKissMy.refreshTips();
		}
		mKissMyLayout.setVisibility(View.VISIBLE);
		pubShowContent();
	}

	public void goToKiss() {
		if (mFragmentKiss != null) {
			mFragmentKiss.refreshTips();
		}
		mKissLayout.setVisibility(View.VISIBLE);
		pubShowContent();
	}

	public void goToChatList() {
		if (mFragmentChatList != null) {
			mFragmentChatList.refreshTips();
			mFragmentChatList.headRefresh();
		}
		mChatListLayout.setVisibility(View.VISIBLE);
		pubShowContent();
	}

	public void goToDate() {
		Trace.i(TAG, "goToDate");
		if (mFragmentDate != null) {
			mFragmentDate.refreshTips();
			mFragmentDate.initParam(mItem);
			mFragmentDate.startRefresh();
			mFragmentDate.initTopTabViews();
		}
		mDatesLayout.setVisibility(View.VISIBLE);
		pubShowContent();
	}

	/**
	 * A stored province and city pair is reapplied before the list refresh starts.
	 */
	public void goToEat() {
		if (mFragmentEat != null) {
			mFragmentEat.refreshTips();
			mFragmentEat.initParam(mItem);
			if (!TextUtils.isEmpty(shopProv) && !TextUtils.isEmpty(shopCity))
				mFragmentEat.refreshByCity(shopProv, shopCity);
			mFragmentEat.startRefresh();
		}
		mEatLayout.setVisibility(View.VISIBLE);
		pubShowContent();
	}

	/**
	 * Scrolls the nearby list to the top and refreshes it only when the time stored under
	 * UserRefresh is non-empty and the current time exceeds it by more than the fixed threshold;
	 * an empty value never triggers the refresh.
	 */
	public void goToNear() {
		if (mFragmentNear != null) {
			mFragmentNear.refreshTips();
			String mTimeStr = XmlDB.getInstance(this).getKeyStringValue("UserRefresh", "");
			if (!TextUtils.isEmpty(mTimeStr) && TimeHelper.getCurrentTime() - Long.valueOf(mTimeStr) > 300000000L) {
				if (mFragmentNear.mListView != null)
					mFragmentNear.mListView.setSelection(0);
				mFragmentNear.startRefresh();
			}
		}
		mNearbyLayout.setVisibility(View.VISIBLE);
		pubShowContent();
	}

	/**
	 * The first call after onCreate always attaches the fragment. Later, if the sliding menu is
	 * open, it only closes the menu through showContent and does not call showFragment; otherwise
	 * it calls showFragment.
	 */
	public void pubShowContent() {
		if (mIsFirst) {
			mIsFirst = false;
			showFragment();
		} else {
			if (slidingMenu != null && slidingMenu.isMenuShowing()) {
				showContent();
			} else {
				showFragment();
			}
		}
	}

	/**
	 * JsRule calls are routed by pane visibility: the VIP pane takes priority when visible, then
	 * the home pane; with neither visible the call is ignored. invokeJs, refresh and
	 * setDownRefresh below use the same rule.
	 */
	@Override
	public void loadUrl(String mJson, String mParam) {
		if (mVipLayout != null && mVipLayout.getVisibility() == View.VISIBLE) {
			mFragmentVip.loadUrl(mJson, mParam);
		} else if (mHomeLayout != null && mHomeLayout.getVisibility() == View.VISIBLE) {
			mFragmentHome.loadUrl(mJson, mParam);
		}
	}

	@Override
	public void invokeJs(String js) {
		if (mVipLayout != null && mVipLayout.getVisibility() == View.VISIBLE) {
			mFragmentVip.invokeJs(js);
		} else if (mHomeLayout != null && mHomeLayout.getVisibility() == View.VISIBLE) {
			mFragmentHome.invokeJs(js);
		}
	}

	@Override
	public void refresh() {
		if (mVipLayout != null && mVipLayout.getVisibility() == View.VISIBLE) {
			mFragmentVip.refresh();
		} else if (mHomeLayout != null && mHomeLayout.getVisibility() == View.VISIBLE) {
			mFragmentHome.refresh();
		}
	}

	@Override
	public void setDownRefresh(boolean downRefresh) {
		if (mVipLayout != null && mVipLayout.getVisibility() == View.VISIBLE) {
			mFragmentVip.setDownRefresh(downRefresh);
		} else if (mHomeLayout != null && mHomeLayout.getVisibility() == View.VISIBLE) {
			mFragmentHome.setDownRefresh(downRefresh);
		}
	}

	/**
	 * Same routing as the JsRule methods, but it also requires the fragment to exist, since
	 * onResume calls it before any tab may have been created.
	 */
	public void setCloseFunc() {
		if (mVipLayout != null && mVipLayout.getVisibility() == View.VISIBLE && mFragmentVip != null) {
			mFragmentVip.addJs();
		} else if (mHomeLayout != null && mHomeLayout.getVisibility() == View.VISIBLE && mFragmentHome != null) {
			mFragmentHome.addJs();
		}
	}

	/**
	 * Reached through handler code 1; page 1 sets the VIP fragment's title, page 2 sets the home
	 * fragment's, and any other page is ignored.
	 */
	public void showTitle(Message msg) {
		if (msg.getData() != null && msg.getData().getInt("page") == 1) {
			mFragmentVip.mTitle.setText(msg.getData().getString("title"));
			mFragmentVip.mTitle.setVisibility(View.VISIBLE);
		} else if (msg.getData() != null && msg.getData().getInt("page") == 2) {
			mFragmentHome.mTitle.setText(msg.getData().getString("title"));
			mFragmentHome.mTitle.setVisibility(View.VISIBLE);
		}
	}

	public void showFuncButton(Message msg) {
		if (msg.getData() != null && msg.getData().getInt("page") == 1) {
			mFragmentVip.showFuncButton(msg);
		} else if (msg.getData() != null && msg.getData().getInt("page") == 2) {
			mFragmentHome.showFuncButton(msg);
		}
	}

	/**
	 * Dismisses the progress dialogs of both web fragments whichever page asked, because the
	 * delayed code 2 sent by the handler carries no page data.
	 */
	public void hideDlg() {
		if (mFragmentVip != null && mFragmentVip.mProDialog != null) {
			mFragmentVip.mProDialog.dismiss();
		}
		if (mFragmentHome != null && mFragmentHome.mProDialog != null) {
			mFragmentHome.mProDialog.dismiss();
		}
	}

	public void showDlg(Message msg) {
		if (msg.getData() != null && msg.getData().getInt("page") == 1) {
			mFragmentVip.mProDialog.show();
		} else if (msg.getData() != null && msg.getData().getInt("page") == 2) {
			mFragmentHome.mProDialog.show();
		}
	}

	/**
	 * These overrides let callers post UI work through mHandler, so it runs on the thread that
	 * created the handler in initActionData.
	 */
	@Override
	public void sendMessage(Message msg) {
		mHandler.sendMessage(msg);
	}

	@Override
	public void sendMessage(int what) {
		mHandler.sendMessage(mHandler.obtainMessage(what));
	}

	@Override
	public void sendMessage(int what, Object obj) {
		mHandler.sendMessage(mHandler.obtainMessage(what, obj));
	}

	/**
	 * Returns the VIP fragment's dialog if there is one, then the home fragment's, otherwise null.
	 */
	public ProDialog getHomeDlg() {
		if (mFragmentVip != null && mFragmentVip.mProDialog != null) {
			return mFragmentVip.mProDialog;
		}
		if (mFragmentHome != null && mFragmentHome.mProDialog != null) {
			return mFragmentHome.mProDialog;
		}
		return null;
	}

	/**
	 * Volume keys adjust the music stream, showing the volume UI and playing a sound, and report
	 * the key as consumed, so default handling is skipped; other keys return the superclass
	 * result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isVolumeDown = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			AudioManager audio0 = (AudioManager) getSystemService(AUDIO_SERVICE);
			audio0.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			// 降低音量
			isVolumeDown = true;
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
			AudioManager audio1 = (AudioManager) getSystemService(AUDIO_SERVICE);
			audio1.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			// 升高音量
			isVolumeDown = true;
			break;
		default:
			isVolumeDown = super.onKeyDown(keyCode, event);
		}
		return isVolumeDown;
	}

	/**
	 * Back is handled in order. The date pane's tab view gets the first chance when that fragment
	 * exists. Next, an open media popup is dismissed and playback stopped. Next, a closed sliding
	 * menu is opened. exitApp runs only when the menu is already showing or there is no sliding
	 * menu.
	 */
	@Override
	public void onBackPressed() {
		if (mFragmentDate == null || !mFragmentDate.mTabView.onPressBack()) {
			if (FuncHelperMedia.mPopWin != null && FuncHelperMedia.mPopWin.popupWindow != null
					&& FuncHelperMedia.mPopWin.popupWindow.isShowing()) {
				FuncHelperMedia.mPopWin.popupWindow.dismiss();
				PlayerMp3Tool.stopMp3();
			} else {
				// 点击Back键后菜单显示不关闭
				if (slidingMenu != null && !slidingMenu.isMenuShowing()) {
					showMenu();
				} else {
					exitApp();
				}
			}
		}
	}

	/**
	 * Time of the last exit prompt; starting at 0 means the first back press that reaches exitApp
	 * always prompts.
	 */
	private long exitTime = 0;

	/**
	 * A second press within 2000 ms finishes the activity. Presses at t=0 and t=1500 exit; a
	 * second press at t=2500 only shows the tip again and restarts the window.
	 */
	public void exitApp() {
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Trace.showShortToast(R.string.exit_app_tip);
			exitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}
}
