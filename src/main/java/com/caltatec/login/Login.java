/*
 * Login screen with two layouts, picked by IntPools.mChannelType. The QQ channel layout lists
 * other sign-in ways, and the normal layout shows per-provider buttons. On creation, initData sets
 * up the QQ SDK on a background thread and requests the init endpoint. That response, or a default
 * built on failure, is passed to noLoginTo to choose which buttons show. QQ and WeChat sign-ins
 * return through listener and jsCallBack, and both hand the result to a web page via
 * ScreenManager.showWeb. onNewIntent routes later Intents either to Home or to a web page.
 */
package com.caltatec.login;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.conts.IntPools;
import com.db.XmlDB;
import com.entity.BaseEntity;
import com.entity.ButtonType;
import com.entity.LoginBackEntity;
import com.entity.MoreMenuItem;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.AbstractActivity;
import com.caltatec.main.Home;
import com.caltatec.more.adapter.MoreAdapter;
import com.caltatec.wxapi.WXEntryActivity;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.dalvelix.JsCallBack;
import com.socket.series.SocketHandler;
import com.socket.series.SocketWorker;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.solnevel.framework.util.Trace;
import com.util.ClickHelper;
import com.util.PixelDpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面.
 */
public class Login extends AbstractActivity implements View.OnClickListener{

	/**
	 * Non-null only in the normal layout; noLoginTo uses null here to recognise the QQ channel
	 * layout.
	 */
	private LinearLayout mBtnsLayout;
	private RelativeLayout mWeiXinBtnL;
	private RelativeLayout mSinaBtnL;
	private RelativeLayout mQqBtnL;
	private RelativeLayout mPhoneMailBtnL;
	private RelativeLayout otherBtnL;

	//其它登陆方式
	private RelativeLayout mOtherWayLayout;
	private TextView mOtherWayTxt;
	private ListView mWayList;
	private MoreAdapter mAdapter1;
	private Button mBackBtn;
	private TextView mTitle;
	
	public BaseEntity mDefaultBack;
	
	private XmlDB xmlDB = XmlDB.getInstance(this);
	
	public static final String TAG = "Login";

	@Override
	public void onCreate(Bundle savedInstanceState){  


		super.onCreate(savedInstanceState);  

		
		// Each branch initialises only its own views, so the other layout's fields stay null.
		if(IntPools.mChannelType == 1){ //QQ渠道包
			setContentViewWithNoTitle(R.layout.login_qq);
			findQQView();
		}else{ //正常包
			setContentViewWithNoTitle(R.layout.login);
			findNormalView();
		}
		
		initData();
		
		// mType 为 2 时打开传入的 url.
		int mImBind = getIntent().getIntExtra("mType", 0);
		if(mImBind == 2){
			String stringExtra = getIntent().getStringExtra("url");
			try {
				stringExtra = URLDecoder.decode(stringExtra,"UTF-8");
				ScreenManager.showWeb(this, stringExtra, null, false);
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	} 
	
	public void initData(){  
		// Each time the screen is created, the kick-out flag is cleared and "eatTagFlag" is reset
		// to 0.
		MyApp.isKickOut = false;
		
		xmlDB.saveKey("eatTagFlag", 0);
		
		// The lock is on Login.this, the same monitor qqLogin takes with synchronized(this).
		// Whichever runs first creates the single Tencent instance.
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				synchronized (Login.this) {
					if (mTencent == null) {
						mTencent = Tencent.createInstance(APP_ID,
								getApplicationContext());
					}
				}
				return null;
			}
		}.execute();
		
		
		Request request = new Request();
		request.setUrl("http://mapi.app.example/init");
		// The init response decides, through noLoginTo, which login buttons become visible.
		request.setCallback(new JsonCallback<LoginBackEntity>() {
			@Override
			public void callback(LoginBackEntity mEntity) {
				noLoginTo(mEntity);
			}
			
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				
				// 请求失败时使用默认的登录方式
				ButtonType t = new ButtonType();
				t.weibo = 1;
				t.qq = 1;
				t.login = 1;
				t.reg = 1;
				
				LoginBackEntity eb = new LoginBackEntity();
				eb.show_login_type = t;
				
				noLoginTo(eb);
			}
			
		}.setBackType(LoginBackEntity.class));
		request.execute(this);
	
	}  
	
	/**
	 * Sends onComplete to doComplete so subclasses override just that hook. Errors and cancels are
	 * ignored unless overridden.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {

		}

		@Override
		public void onCancel() {
		}
	}
	
	
	public void noLoginTo(LoginBackEntity mJson){
		
		if(mBtnsLayout == null){ //QQ渠道包没有这些按钮
			return;
		}
		
		// only_weixin_login 1 sets a bottom margin of -125dp on the button row and shows
		// otherBtnL; otherStyle restores the margin to 0. Any other value shows only the
		// phone/mail button.
		if(mJson.only_weixin_login == 1){ //只支持微信登陆时.
			
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mBtnsLayout.getLayoutParams();
			p.bottomMargin = PixelDpHelper.dip2px(Login.this, -125);
			mBtnsLayout.setLayoutParams(p);
			otherBtnL.setVisibility(View.VISIBLE);
		}else{
			AlphaAnimation mAa = new AlphaAnimation(0, 1);
			mAa.setDuration(1500);
			mPhoneMailBtnL.setVisibility(View.VISIBLE);
		}
	}
	
	public void findQQView(){
		
		mOtherWayTxt = (TextView) findViewById(R.id.mOtherWayTxt);
		
		// 下划线
		mOtherWayTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mOtherWayTxt.getPaint().setAntiAlias(true);
		
		mOtherWayLayout = (RelativeLayout) findViewById(R.id.mOtherWayLayout);
				
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
		
		mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setText("其它方式登录");
		mTitle.setVisibility(View.VISIBLE);
		
		mWayList = (ListView) findViewById(R.id.mWayList);
		
		// Both items share mId 1, and the click handler switches on list position. The order of
		// the adds therefore decides the action: position 0 is Weibo and 1 is phone/mail.
		MoreMenuItem mI1 = new MoreMenuItem();
		mI1.desc = "新浪微博账号登录";
		mI1.mId = 1;
		
		MoreMenuItem mI2 = new MoreMenuItem();
		mI2.desc = "邮箱或手机登录";
		mI2.mId = 1;
		
		// Clearing first keeps a repeated call from listing the items twice.
		mItem1.clear();
		
		mItem1.add(mI1);
		mItem1.add(mI2);
		
		mAdapter1 = new MoreAdapter(this, mItem1);
		mWayList.setAdapter(mAdapter1);
		
		mWayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int mPos,
					long id) {

				switch (mPos) {
				case 0://------------------------- 微博登陆 ------------------------
					
					// Passing null skips the press animation but still applies the double-click
					// guard.
					sinaLogin(null);
					break;
				
				case 1:// 手机,邮箱登陆
					
					phoneMailLogin(null);
					break;

				default:
					break;
				}
				
			}
		});
	}
	
	/**
	 * Initialised at construction, before onCreate calls findQQView, so it is non-null there even
	 * though it is declared below.
	 */
	private List<MoreMenuItem> mItem1 = new ArrayList<MoreMenuItem>();
	
	public void findNormalView(){
		
		mWeiXinBtnL = (RelativeLayout) findViewById(R.id.mWeiXinBtnL);
		mSinaBtnL = (RelativeLayout) findViewById(R.id.mSinaBtnL);
		mQqBtnL = (RelativeLayout) findViewById(R.id.mQqBtnL);
		mPhoneMailBtnL = (RelativeLayout) findViewById(R.id.mPhoneMailBtnL);
		
		mBtnsLayout = (LinearLayout) findViewById(R.id.mBtnsLayout);
		
		otherBtnL = (RelativeLayout) findViewById(R.id.otherBtnL);
	}
	
	
	/**
	 * 其它方式登录
	 */
	public void otherStyle(View view){
		
		if(view != null){
			view.startAnimation(IntPools.getAlphaAnim());
		}
		
		// The check comes after the animation, so a rapid second tap still animates but does
		// nothing else.
		if(ClickHelper.isFastDoubleClick()){
			return;
		}
		
		// Reverses noLoginTo's WeChat-only layout: margin back to 0, otherBtnL, Sina and QQ
		// hidden, and phone/mail shown.
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mBtnsLayout.getLayoutParams();
		p.bottomMargin = PixelDpHelper.dip2px(Login.this, 0);
		mBtnsLayout.setLayoutParams(p);
		
		otherBtnL.setVisibility(View.GONE);
		
		mSinaBtnL.setVisibility(View.GONE);
		mQqBtnL.setVisibility(View.GONE);
		
		mPhoneMailBtnL.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 手机邮箱登陆
	 */
	public void phoneMailLogin(View view){
		if(view != null){
			view.startAnimation(IntPools.getAlphaAnim());
		}
		if(ClickHelper.isFastDoubleClick()){
			return;
		}
		
		ScreenManager.showWeb(this, "http://mapi.app.example/login", null, false);
		
	}

	/**
	 * 其它方式登录
	 */
	public void otherWay(View v){
		// There is no null check here, so a real view is required. mOtherWayLayout exists only in
		// the QQ channel layout.
		v.startAnimation(IntPools.getAlphaAnim());
		if(ClickHelper.isFastDoubleClick()){
			return;
		}
		mOtherWayLayout.setVisibility(View.VISIBLE);
		
	}
	
	//QQ登陆
	
	private static final String APP_ID = "YOUR_QQ_APP_ID";
	
	/**
	 * Passed unchanged to mTencent.login as the requested permission scope.
	 */
	public static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";
	
	private Tencent mTencent;

	public void qqLogin(View view){
		
		view.startAnimation(IntPools.getAlphaAnim());
		if(ClickHelper.isFastDoubleClick()){
			return;
		}
		// Same monitor as the initData task. If that task has not created the instance yet, it is
		// created here. A valid session makes this call log out instead of logging in.
		synchronized (this) {
			
			if (mTencent == null) {
				mTencent = Tencent.createInstance(APP_ID, getApplicationContext());
			}
			
			//检验QQ登陆是否已经授权.
			if (!mTencent.isSessionValid()) {
				mTencent.login(this, SCOPE, listener);
			} else {
				mTencent.logout(this);
			}
		}
		
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){  
		
		super.onActivityResult(requestCode, resultCode, data);  
		if (mTencent != null) {
			// Forwards the result so the SDK can deliver the login outcome to listener. A false
			// return is not acted on.
			boolean ret = mTencent.onActivityResult(requestCode, resultCode, data);
			if (!ret) {
				
				if (data != null) {
				}
			}
		}  
	}  
	
	/**
	 * QQ回调接口.
	 */
	IUiListener listener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject mJson) {
			// Stores the whole QQ response under "QQPay", then opens the callback page with the
			// same JSON.
			XmlDB.getInstance(Login.this).saveKey("QQPay", mJson.toString());
			
			String mUrl = "http://mapi.app.example/openqq/sso_callback";
			
			ScreenManager.showWeb(Login.this, mUrl, mJson, false);
		}
		
		@Override
		public void onError(UiError e) {

		}
		
	};
	
	//end QQ
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		// Only mType 1 and 2 are handled; other values go straight to super.
		int mType = intent.getIntExtra("mType", 0);

		if(mType == 1){	
	
			String mPageName = intent.getStringExtra("mPageName");			
			
			Intent data = new Intent();				
			// With CLEAR_TOP and finish, Home comes to the front carrying the page name and web
			// extras, and Login closes.
			data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			data.setClass(Login.this, Home.class);
			data.putExtra("To", mPageName);	
			data.putExtra("webData", intent.getStringExtra("webData"));
			data.putExtra("weiboCloseFunc", intent.getStringExtra("weiboCloseFunc"));
			startActivity(data);
			finish();
		}else if (mType == 2) {
			String stringExtra = intent.getStringExtra("url");
			try {
				stringExtra = URLDecoder.decode(stringExtra,"UTF-8");
				ScreenManager.showWeb(Login.this, stringExtra, null, false);
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		super.onNewIntent(intent);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean flag = true;
		
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			
			// When the other-ways panel is open, back only hides it and returns true so the system
			// does not act.
			if(mOtherWayLayout != null && mOtherWayLayout.getVisibility() == View.VISIBLE){
				flag = true;
				mOtherWayLayout.setVisibility(View.GONE);
				break;
			}
			// Otherwise the socket handler is sent message 1. With no break, control falls into
			// default, so the system still handles back.
			if(SocketWorker.isSocketRunning){
				SocketHandler.getInstance(this).sendBackGroundMsg(1);
			}
			// 继续交给系统处理返回键
			
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBackBtn:
			// mBackBtn is wired only in the QQ channel layout, where mOtherWayLayout exists.
			mOtherWayLayout.setVisibility(View.GONE);
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * 微信登录.
	 */
	public void weiXinLogin(View view){
		if(view != null){
			view.startAnimation(IntPools.getAlphaAnim());
		}
		if(ClickHelper.isFastDoubleClick()){
			return;
		}
		
		synchronized (this) {
			// send oauth request   
			final SendAuth.Req req = new SendAuth.Req();   
			req.scope = "snsapi_userinfo";   
			req.state = "wechat_sdk_demo_test";   
			// The static callback is set before sendReq so WXEntryActivity can hand the code back
			// to this screen. A later login call replaces it.
			WXEntryActivity.mCallBack = jsCallBack;
			WXEntryActivity.getApiInstance(this).sendReq(req);  		
		}
	}
	
	/**
	 * 新浪微博登录.
	 */
	public void sinaLogin(View view){
		if(view != null){
			view.startAnimation(IntPools.getAlphaAnim());
		}
		if(ClickHelper.isFastDoubleClick()){
			return;
		}
	}
	
	
	JsCallBack jsCallBack = new JsCallBack() {
		
		@Override
		public void callBack(String mCode) {
			
			// Logs only whether a code arrived, not its value.
			Trace.i(TAG, "mCode received: " + !TextUtils.isEmpty(mCode));
			
			// An empty code opens the page through the three-argument showWeb with an empty
			// string. A non-empty code is sent as {"code": value}.
			if(TextUtils.isEmpty(mCode)){
				ScreenManager.showWeb(Login.this, "http://mapi.app.example/weixin/sso_callback", "");
			}else{
				JSONObject mJson = new JSONObject();
				try {
					mJson.put("code", mCode);
				}catch (JSONException e) {
					e.printStackTrace();
				}
				
				ScreenManager.showWeb(Login.this, "http://mapi.app.example/weixin/sso_callback", mJson, false);
			}
		
		}
	};
	
	
}
