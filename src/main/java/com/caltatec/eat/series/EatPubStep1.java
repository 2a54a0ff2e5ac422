/*
 * Runs the first screen of publishing a meal date, where the user sets a restaurant, a time and
 * several options. Each choice is stored twice: as the selected state of a view and as a field of
 * mPubEntity, which is later passed on. A restaurant can arrive in the launching intent, through
 * onNewIntent, or as the result of a shop list screen; handleSomeParams then shows it and starts
 * an asynchronous lookup that fills cityInfo with the shop's province and city. The next button
 * asks EatFragment.checkIfCan whether posting is allowed. If so it opens EatPubStep2 for a result,
 * and onActivityResult then forwards to EatPubStep3 or Home and finishes this screen.
 */
package com.caltatec.eat.series;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.entity.BaseEntity;
import com.entity.EatPubEntity;
import com.entity.EatPubEntityBack;
import com.entity.EatStatusEntityBack;
import com.entity.ParamMyInfo;
import com.entity.ShopDetailEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.caltatec.eat.EatFragment;
import com.caltatec.main.Home;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.dalvelix.RequestCallback;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.util.ClickHelper;
import com.util.TimeHelper;
import com.obrora.rule.DialogListener;
import com.obrora.wheel.WheelDateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EatPubStep1 extends AbstractActivity implements View.OnClickListener {
	public static final String TAG = "EatPubStep1";
	private TextView mBothLeftTxt, mBothRightTxt, mMyOderTxt, mAATxt,
			mManOderTxt, mTakeTxt, mEachTripTxt, mFemaleTxt, mMaleTxt, mAllCanTxt,
			mEatPubChooseTimeTxt, mEatDesResidueTxt, mEatPubHotShop,
			mEatStep1ShopName, mAverPriceTxt,mEatDetailCB;
	private RelativeLayout itemBothChoose, itemFullChoose,
			mShopChooseLayout, mTimeChooseLayout,mShopChooseOkLayout;
	private Button mBackBtn, mEatStep2Btn;
	private EditText mEatStep1Des;
	private RatingBar mShopRatingBar;
	private AsyncImageView mEatStep1ShopImg;
	private AlertDialog dialog;
	private ScrollView scrollView;
	/**
	 * Request code for the shop pickers; onActivityResult tells it apart from request code 1,
	 * which is used for EatPubStep2.
	 */
	public static final int CHOOSE_ONE_SHOP_REQUEST_CODE = 2;
	/**
	 * Set to 1 the first time the shop picker opens for a status with is_jump_near 1, and never
	 * reset here, so the re-choose dialog opens the same nearby list.
	 */
	private int isJumpNear;
	ShopDetailEntity mDatingShop;
	private ParamMyInfo myInfo;
	private Handler handler=new Handler();
	/**
	 * Shared pattern used by getDateString and setDate; it matches the strings produced by the
	 * wheel dialog and TimeHelper.
	 */
	public static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public EatPubEntity mPubEntity = new EatPubEntity();
	public EatStatusEntityBack eatStatusEntityBack = new EatStatusEntityBack();
    /**
     * textCalendar holds the last accepted time and seeds the wheel dialog; an empty tempDateStr
     * means the dialog has not been opened yet.
     */
    private Calendar textCalendar = Calendar.getInstance();
    private String tempDateStr;
	public Calendar time = Calendar.getInstance(Locale.CHINA);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters: findView binds the views that handleSomeParams (via handleChooseShop)
		// and init write to.
		setContentViewWithNoTitle(R.layout.eat_pub_step1);
		findView();
		handleSomeParams(getIntent());
		init();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A shop delivered to a running instance replaces the shown one; eatStatusEntityBack is
		// also re-read and becomes null if the new intent lacks that extra.
		handleSomeParams(intent);
	}

	public void handleSomeParams(Intent intent) {
		// myInfo keeps its earlier value when the shared info is null; init and the sex branches
		// in onClick dereference it.
		if (ParamInit.mParamInfo != null) {
			myInfo = ParamInit.mParamInfo;
		}
		if (intent != null) {
			// Overwrites the default instance created at the field; later code checks it for null
			// before use.
			eatStatusEntityBack = (EatStatusEntityBack) intent.getSerializableExtra("EatStatusEntityBack");
			Bundle b = intent.getBundleExtra("s");
			// 接受附近餐厅传来的shopEntity
			if (b != null) {
				// The shop comes under key "shop" inside bundle "s", the same layout the shop
				// pickers return in onActivityResult.
				mDatingShop = (ShopDetailEntity) b.getSerializable("shop");
				if (mDatingShop != null) {
					// ---获取餐厅{省份,城市}
					LbsManager.getInstance().getAddrMode(this,Double.valueOf(mDatingShop.latitude),Double.valueOf(mDatingShop.longitude),new LbsListener() {

						@Override
						public void onComplete(LBSLocation locationInfo,LbsResult result) {
							// cityInfo changes only on a successful lookup; on failure it keeps
							// whatever it held before, possibly null.
							if(result==LbsResult.Success){
								//当前城市
								cityInfo=LBSLocation.changeCity(locationInfo.getCity());
							}
						}

						@Override
						public LBSLocation getLocation() {
							return LBSLocation.getNewInstance();
						}}, LbsManager.LbsType.CITY);
					// The shop is shown at once, without waiting for the city lookup to finish.
					handleChooseShop(mDatingShop);
				}
			}
		}
	}
	private void findView() {
		scrollView=(ScrollView)findViewById(R.id.scrollView);
		mEatStep1Des=(EditText)findViewById(R.id.mEatStep1Des);
		mEatStep1Des.setOnClickListener(this);
		
		mEatStep1ShopImg=(AsyncImageView)findViewById(R.id.mEatStep1ShopImg);
		mEatStep1ShopImg.setOnClickListener(this);
		
		TextView mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setText(R.string.mEatStep1TitleStr);
		mTitle.setVisibility(View.VISIBLE);

		mMyOderTxt = (TextView) findViewById(R.id.mMyOderTxt);
		mMyOderTxt.setOnClickListener(this);
		mManOderTxt = (TextView) findViewById(R.id.mManOderTxt);
		mManOderTxt.setOnClickListener(this);
		mAATxt = (TextView) findViewById(R.id.mAATxt);
		mAATxt.setOnClickListener(this);
		mBothLeftTxt = (TextView) findViewById(R.id.mBothLeftTxt);
		mBothLeftTxt.setOnClickListener(this);
		mBothRightTxt = (TextView) findViewById(R.id.mBothRightTxt);
		mBothRightTxt.setOnClickListener(this);
		itemBothChoose = (RelativeLayout) findViewById(R.id.itemBothChoose);
		itemFullChoose = (RelativeLayout) findViewById(R.id.itemFullChoose);

		mFemaleTxt = (TextView) findViewById(R.id.mFemaleTxt);
		mFemaleTxt.setOnClickListener(this);
		mMaleTxt = (TextView) findViewById(R.id.mMaleTxt);
		mMaleTxt.setOnClickListener(this);
		mAllCanTxt = (TextView) findViewById(R.id.mAllCanTxt);
		mAllCanTxt.setOnClickListener(this);

		mEachTripTxt = (TextView) findViewById(R.id.mEachTripTxt);
		mEachTripTxt.setOnClickListener(this);
		mTakeTxt = (TextView) findViewById(R.id.mTakeTxt);
		mTakeTxt.setOnClickListener(this);
		
		mEatPubChooseTimeTxt = (TextView) findViewById(R.id.mEatPubChooseTimeTxt);
		mEatDesResidueTxt = (TextView) findViewById(R.id.mEatDesResidueTxt);
		// 修改是否开通预定 显示或隐藏
		mEatPubHotShop = (TextView) findViewById(R.id.mEatPubHotShop);
		
		// 选择餐厅layout
		mShopChooseLayout = (RelativeLayout) findViewById(R.id.mShopChooseLayout);
		mShopChooseLayout.setOnClickListener(this);
		// 选择好餐厅layout
		mShopChooseOkLayout = (RelativeLayout) findViewById(R.id.mShopChooseOkLayout);
		mShopChooseOkLayout.setOnClickListener(this);
		// 选择时间layout
		mTimeChooseLayout = (RelativeLayout) findViewById(R.id.mTimeChooseLayout);
		mTimeChooseLayout.setOnClickListener(this);

		// 取消
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
		// 下一步
		mEatStep2Btn = (Button) findViewById(R.id.mEatStep2Btn);
		mEatStep2Btn.setOnClickListener(this);
		
		mEatDetailCB=(TextView)findViewById(R.id.mEatDetailCB);
		mEatDetailCB.setOnClickListener(this);
		
		//餐厅信息
		mEatStep1ShopName=(TextView)findViewById(R.id.mEatStep1ShopName);
		mAverPriceTxt=(TextView)findViewById(R.id.mAverPriceTxt);
		mShopRatingBar=(RatingBar)findViewById(R.id.mShopRatingBar);

		
		mEatStep1Des.addTextChangedListener(
				new TextWatcher() {
		                    @Override  
		                    public void beforeTextChanged(CharSequence s, int start, int count,  
		                            int after) {  
		                    }
		                    @Override  
		                    public void onTextChanged(CharSequence s, int start, int before,  
		                            int count) {  
		                    	// Counter shows the current length against 200; for example,
		                    	// typing 37 characters shows "37/200".
		                    	mEatDesResidueTxt.setText(mEatStep1Des.getText().length()+"/200");
		                    }
		                    @Override  
		                    public void afterTextChanged(Editable s) {  
		                    }  
		                });
		
	}

	public void init() {
		// Each start defaults to each going on their own (how_go 0).
		mEachTripTxt.setSelected(true);
		mPubEntity.how_go = 0;
		if(eatStatusEntityBack!=null&&!TextUtils.isEmpty(eatStatusEntityBack.intro_tips)){//hint
			mEatStep1Des.setHint(eatStatusEntityBack.intro_tips);
		}
      
		// Defaults depend on the user's sex: for sex 1 the wanted sex is 2, who_pay is 0 and
		// friends are allowed; for any other value the wanted sex is 1, who_pay is 2 and the right
		// payment option is labelled for the man ordering.
		if(myInfo.sex==1){//男性
			mTakeTxt.setText("我接送");
			// 初始化显示 我请客
			itemBothChoose.setVisibility(View.VISIBLE);
			itemFullChoose.setVisibility(View.GONE);
			// 初始化 女的
			mFemaleTxt.setSelected(true);
			mPubEntity.want_sex = 2;
			mBothRightTxt.setSelected(true);
			// 0:自己，1:AA，2：异性
			mPubEntity.who_pay = 0;
			// 初始化 允许带朋友
			mEatDetailCB.setVisibility(View.VISIBLE);
			mEatDetailCB.setSelected(true);
			mPubEntity.allow_take_friend = 1;
		}else{//女性
			mTakeTxt.setText("需接送我");
			mBothRightTxt.setSelected(true);
			mPubEntity.who_pay = 2;
			//默认选中异性
			mMaleTxt.setSelected(true);
			mPubEntity.want_sex = 1;
			changePayView(1);
			//不允许带朋友
			mEatDetailCB.setSelected(false);
			mEatDetailCB.setVisibility(View.INVISIBLE);
		}
	
	}
	
	/**
	 * Changes only labels and which payment row is visible, never mPubEntity, so callers set
	 * who_pay themselves. Value 0 shows the three-option row; 1 and 2 show the two-option row with
	 * different right-hand labels.
	 */
	private void changePayView(int wantSex) {
		switch (wantSex) {
		case 0:// 全部
			itemFullChoose.setVisibility(View.VISIBLE);
			itemBothChoose.setVisibility(View.GONE);
			mManOderTxt.setText(getResources().getString(R.string.mEatStep1YouOrderStr));
			break;
		case 1:// 男性
			itemFullChoose.setVisibility(View.GONE);
			itemBothChoose.setVisibility(View.VISIBLE);
			mBothLeftTxt.setText(getResources().getString(R.string.mEatStep1AAStr));
			mBothRightTxt.setText(getResources().getString(R.string.mEatStep1ManOrderStr));
			break;
		case 2:// 女性
			itemFullChoose.setVisibility(View.GONE);
			itemBothChoose.setVisibility(View.VISIBLE);
			mBothLeftTxt.setText(getResources().getString(R.string.mEatStep1AAStr));
			mBothRightTxt.setText(getResources().getString(R.string.mEatStep1MyOrderStr));
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the shop picker; a status with is_jump_near 1 gets the nearby list with fixed
		// filters, otherwise the area list.
		case R.id.mShopChooseLayout:
			Intent eatAddr = new Intent();
			if (eatStatusEntityBack!=null&&eatStatusEntityBack.is_jump_near == 1) {
				isJumpNear = 1;
				// 全部菜系&&离我最近&&5km
				eatAddr.setClass(this, ShopList.class);
				eatAddr.putExtra("mCategory", "全部菜系");
				eatAddr.putExtra("mOrder", "离我最近");
				eatAddr.putExtra("mArea", "5km");
				//从哪一个餐厅伸过来的判断
				eatAddr.putExtra("whichOne", 1);
			} else {
				// 其他非快速组队 地址
				eatAddr.setClass(this, ShopAreaList.class);
			}
			startActivityForResult(eatAddr, CHOOSE_ONE_SHOP_REQUEST_CODE);
			break;
		case R.id.mShopChooseOkLayout:
			showJumpChooseDailog();
			break;
		case R.id.mTimeChooseLayout:
			showDateAndTimeDialog();
			break;
		case R.id.mEachTripTxt:
			mEachTripTxt.setSelected(true);
			mTakeTxt.setSelected(false);
			mPubEntity.how_go = 0;
			break;
		case R.id.mTakeTxt:
			mEachTripTxt.setSelected(false);
			mTakeTxt.setSelected(true);
			// how_go is derived from the label set in init: "我接送" (sex 1) gives 1, any other label
			// gives 2.
			if (mTakeTxt.getText().equals("我接送")) {
				mPubEntity.how_go = 1;
			} else {
				mPubEntity.how_go = 2;
			}
			break;
		case R.id.mFemaleTxt:
			mAllCanTxt.setSelected(false);
			mMaleTxt.setSelected(false);
			mFemaleTxt.setSelected(true);
			mPubEntity.want_sex = 2;
			mEatDetailCB.setVisibility(View.VISIBLE);
			mEatDetailCB.setSelected(true);
			mPubEntity.allow_take_friend = 1;
			
			// Only users whose sex is not 1 get relabelled rows; for sex 1 the two-option row
			// stays as init set it.
			if (myInfo.sex != 1) {
				changePayView(2);
			}
			if (mMyOderTxt != null) {
				// Both simulated clicks set who_pay and the last one wins: mBothRightTxt gives 0
				// for sex 1, and for other users also 0, because changePayView(2) has just
				// labelled it with mEatStep1MyOrderStr.
				mMyOderTxt.performClick();
			}
			mBothRightTxt.performClick();
			break;
		case R.id.mAllCanTxt:
			mAllCanTxt.setSelected(true);
			mMaleTxt.setSelected(false);
			mFemaleTxt.setSelected(false);
			mPubEntity.want_sex = 0;
			mEatDetailCB.setVisibility(View.INVISIBLE);
			mEatDetailCB.setSelected(false);
			mPubEntity.allow_take_friend = 0;
			if (myInfo.sex != 1) {
				changePayView(0);
			}
			if (mMyOderTxt != null) {
				// Selects the full row's first option, which sets who_pay to 0.
				mMyOderTxt.performClick();
			}
			break;
		case R.id.mMaleTxt:
			mAllCanTxt.setSelected(false);
			mMaleTxt.setSelected(true);
			mFemaleTxt.setSelected(false);
			mPubEntity.want_sex = 1;
			mPubEntity.allow_take_friend = 0;
			mEatDetailCB.setSelected(false);
			mEatDetailCB.setVisibility(View.INVISIBLE);
			if (myInfo.sex != 1) {
				changePayView(1);
			}

			if (mManOderTxt != null) {
				// That click sets who_pay to 2 only if its label contains mEatStep1YouOrderStr;
				// otherwise who_pay keeps its previous value.
				mManOderTxt.performClick();
			}
			break;
		case R.id.mAATxt:
			mMyOderTxt.setSelected(false);
			mAATxt.setSelected(true);
			mManOderTxt.setSelected(false);
			mPubEntity.who_pay = 1;
			break;
		case R.id.mMyOderTxt:
			mMyOderTxt.setSelected(true);
			mAATxt.setSelected(false);
			mManOderTxt.setSelected(false);
			mPubEntity.who_pay = 0;
			break;
		case R.id.mManOderTxt:
			mManOderTxt.setSelected(true);
			mMyOderTxt.setSelected(false);
			mAATxt.setSelected(false);
			// The label check mirrors changePayView(0), the only place shown that gives this view
			// that text.
			if (mManOderTxt.getText().toString()
					.contains(getResources().getString(R.string.mEatStep1YouOrderStr))) {
				mPubEntity.who_pay = 2;
			}
			break;
		case R.id.mBothLeftTxt:
			// For sex 1 the left option is AA (who_pay 1) and the right one, below, is 0.
			if (myInfo.sex == 1) {// 男性
				mBothLeftTxt.setSelected(true);
				mBothRightTxt.setSelected(false);
				mPubEntity.who_pay = 1;
			} else {// 女性
				mBothLeftTxt.setSelected(true);
				mBothRightTxt.setSelected(false);						
				// The left label is compared with mEatStep1MyOrderStr; any other label, such as
				// the AA text set by changePayView, gives 1.
				if (mBothLeftTxt.getText().toString().equals(getResources().getString(R.string.mEatStep1MyOrderStr))) {
					mPubEntity.who_pay = 0;
				} else {
					mPubEntity.who_pay = 1;// AA制
				}

			}
			break;
		case R.id.mBothRightTxt:
			if (myInfo.sex == 1) {// 男性
				mBothLeftTxt.setSelected(false);
				mBothRightTxt.setSelected(true);
				mPubEntity.who_pay = 0;
			} else {// 女性
				mBothLeftTxt.setSelected(false);
				mBothRightTxt.setSelected(true);	
				// After changePayView(2) the right label is mEatStep1MyOrderStr, giving 0; after
				// changePayView(1) it is the man-orders text, giving 2.
				if (mBothRightTxt.getText().toString().equals(getResources().getString(R.string.mEatStep1MyOrderStr))) {
					mPubEntity.who_pay = 0;
				} else {
					mPubEntity.who_pay = 2;
				}
			}
			break;
		case R.id.mEatDetailCB:
			// Toggles the selected state first, so the check below reads the new state.
			mEatDetailCB.setSelected(!mEatDetailCB.isSelected());
			if (mEatDetailCB.isSelected()) {
				mPubEntity.allow_take_friend = 1;
			}else{
				mPubEntity.allow_take_friend = 0;
			}
			break;
		case R.id.mEatStep1Des:
			// Posted with a 100 ms delay instead of run at once, so the scroll happens after the
			// current click handling has returned.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 滑动到底部
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}, 100L);
			break;
		case R.id.mEatStep2Btn:
		  // Ignores a tap that follows the previous one too quickly, so one press does not start
		  // two checks or two screens.
		  if(!ClickHelper.isFastDoubleClick()){
			// The picker layout stays visible until handleChooseShop hides it, so a visible picker
			// means no shop has been chosen.
			if(mShopChooseLayout.isShown()){
				Trace.showShortToast("先选个餐厅!");
				return;
			}
			//首次不加约会时间,默认满足规则,用于校验剩余约次数
			if(mEatPubChooseTimeTxt.getText().length()<4){
				mPubEntity.event_time = TimeHelper.getTomorrowStr(false) + " 18:00";
			}
			// The description is copied and cityInfo is read when the callback runs; a callback
			// type other than 1 does nothing here.
			EatFragment.checkIfCan(this,cityInfo, new RequestCallback() {
				@Override
				public void requestCompleted(int mType, BaseEntity mBack) {
					if(mType==1){
						Intent s = new Intent();
						s.setClass(EatPubStep1.this, EatPubStep2.class);
						mPubEntity.pubDes = mEatStep1Des.getText().toString();
						s.putExtra("pubEntity", mPubEntity);
						s.putExtra("shopProv",cityInfo.prov);
						s.putExtra("shopCity",cityInfo.city);
						s.putExtra("EatStatusEntityBack", (EatStatusEntityBack)mBack);
						// Request code 1 routes the result to the publish-success branch of
						// onActivityResult.
						startActivityForResult(s,1);
					}
				}
			}, false);

		}
			break;
		case R.id.mBackBtn:
			// Without a shop nothing needs confirming, so the screen closes; otherwise the cancel
			// dialog asks first.
			if(mShopChooseLayout.isShown()){
				finish();
			}else{
				showCancelPubDailog();	
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so the current choices stay on screen.
		if (resultCode == RESULT_OK) {
			if (requestCode == CHOOSE_ONE_SHOP_REQUEST_CODE) {
				if (data != null) {
					// handleSomeParams re-reads the same bundle, then shows the shop, re-runs the
					// city lookup and replaces eatStatusEntityBack with this result's extra.
					ShopDetailEntity t = (ShopDetailEntity) data.getBundleExtra("s").getSerializable("shop");
					mDatingShop = t;
					handleSomeParams(data);
				}
			}else if(requestCode==1){//发布成功
			    if(data!=null){
			    	// Step 2 returns the published info nested in bundle "b" under key "info";
			    	// step 3 gets it repacked the same way.
			    	EatPubEntityBack eb=(EatPubEntityBack) data.getExtras().getBundle("b").getSerializable("info");
			    	int isShareWeiXin=data.getIntExtra("isShareWeiXin",0);
			    	int isJumpGift=data.getIntExtra("isJumpGift",0);
			    	int isHide=data.getIntExtra("isHide",0);
			    	String rank=data.getStringExtra("rank");
			    	String shopProv=data.getStringExtra("shopProv");
			    	String shopCity=data.getStringExtra("shopCity");
			    	
					Intent e3 = new Intent();
				    // Both destinations receive province, city and rank; Home also gets CLEAR_TOP
				    // and "To" set to "food". This screen then finishes in either case.
				    if(isJumpGift==1){//跳转到分享礼物
				    	e3.setClass(this, EatPubStep3.class);
				    	Bundle b=new Bundle();
				    	b.putSerializable("b",eb);
				    	e3.putExtra("b",b);
				    	e3.putExtra("isShareWeiXin",isShareWeiXin);
				    	e3.putExtra("isHide",isHide);
				    	e3.putExtra("shopProv",shopProv);
				    	e3.putExtra("shopCity",shopCity);
				    	e3.putExtra("rank", rank);
				    }else{
				    	e3.setClass(this, Home.class);
				    	e3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	e3.putExtra("To", "food");
				    	e3.putExtra("shopProv",shopProv);
				    	e3.putExtra("shopCity",shopCity);
				    	e3.putExtra("rank", rank);
				    }
					startActivity(e3);
					finish();
				
			    }
			}
				
		}

	}
	private void handleChooseShop(ShopDetailEntity shopEntity) {
		// Only the assignment is guarded; the lines below dereference shopEntity, so both callers
		// pass a non-null shop.
		if (shopEntity != null) {
			mPubEntity.shopEntity = shopEntity;
		}
		mShopChooseOkLayout.setVisibility(View.VISIBLE);
		mShopChooseLayout.setVisibility(View.GONE);
		
		//餐厅图像
		mEatStep1ShopImg.setUrl(shopEntity.s_photo_url);
		//餐厅名称
		mEatStep1ShopName.setText(shopEntity.shop_name);
		//餐厅均价
		String price = shopEntity.avg_price;
		// The price must be integer text, since Integer.valueOf throws on text such as "45.5". For
		// example, "88" shows "88" followed by the per-person text, while "0" or null hides the
		// label.
		if (price != null && Integer.valueOf(price) != 0) {
			mAverPriceTxt.setText(price+ getString(R.string.person_avg));
		}else{
			mAverPriceTxt.setVisibility(View.INVISIBLE);
		}
		// An empty avg_rating shows as zero; other text must parse as a float.
		mShopRatingBar.setRating(TextUtils.isEmpty(shopEntity.avg_rating) ? 0f : Float.valueOf(shopEntity.avg_rating));
		// 是否热门餐厅
		if (shopEntity.need_reserve == 1) {
			mEatPubHotShop.setVisibility(View.VISIBLE);
		}else{
			mEatPubHotShop.setVisibility(View.GONE);
		}

	}

	
	/**
	 * Formats the time calendar with the shared pattern, the reverse of setDate.
	 */
	public String getDateString() {
		return format.format(time.getTime());
	}

	/**
	 * On text that does not match the pattern, setDate prints the stack trace and leaves time
	 * unchanged.
	 */
	public void setDate(String datestr) {
		try {
			time.setTime(format.parse(datestr));
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * 取消提示
	 */
	public AlertDialog showCancelPubDailog() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.public_dialog, null);
		
		TextView tex_title = (TextView) view.findViewById(R.id.tex_title);
		TextView tex_content = (TextView) view.findViewById(R.id.tex_content);
		TextView tex_sure = (TextView) view.findViewById(R.id.tex_sure);
		TextView tex_cancel = (TextView) view.findViewById(R.id.tex_cancel);
       
		// 取消
		tex_title.setVisibility(View.GONE);
		tex_content.setText(R.string.mCancelVerifyStr);
		tex_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		tex_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		 // The dialog field is shared with showJumpChooseDailog, so each button dismisses
		 // whichever of the two dialogs was shown last.
		 dialog = new AlertDialog.Builder(this).setView(view).show();
		return dialog;
	}

	/**
	 * 跳转到餐厅详情/重新选择
	 */
	LBSLocation.CityInfo cityInfo;
	public AlertDialog showJumpChooseDailog() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.jump_choose_dailog, null);
		TextView mCheckShopDetail = (TextView) view.findViewById(R.id.mCheckShopDetail);// 餐厅详情
		TextView mChangeShop = (TextView) view.findViewById(R.id.mChangeShop);// 重选餐厅
		// 餐厅详情
		mCheckShopDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent eatShop = new Intent();
				eatShop.setClass(EatPubStep1.this, ShopDetail.class);
				// Opens the detail page of the shop currently shown, tagged with source
				// "post_chifan".
				eatShop.putExtra("shopId", mDatingShop.shop_id);
	    	    eatShop.putExtra("_sid", "post_chifan");
				startActivity(eatShop);
				dialog.dismiss();
			}
		});
		// 重选餐厅
		mChangeShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent eatAddr = new Intent();
				// Follows the choice recorded by the first picker launch, so re-choosing reopens
				// the same kind of list.
				if (isJumpNear == 1) {
					// 全部菜系&&离我最近&&5km
					eatAddr.setClass(EatPubStep1.this, ShopList.class);
					eatAddr.putExtra("mCategory", "全部菜系");
					eatAddr.putExtra("mOrder", "离我最近");
					eatAddr.putExtra("mArea", "5km");
					//从哪一个餐厅伸过来的判断
					eatAddr.putExtra("whichOne", 1);
				} else {
					// 其他非快速组队 地址
					eatAddr.setClass(EatPubStep1.this, ShopAreaList.class);
				}
				startActivityForResult(eatAddr,CHOOSE_ONE_SHOP_REQUEST_CODE);
				dialog.dismiss();

			}
		});

		dialog = new AlertDialog.Builder(this).setView(view).show();
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key behaves like mBackBtn; the method returns false for every key and never
		// calls super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mShopChooseLayout.isShown()){
				finish();
			}else{
				showCancelPubDailog();	
			}
		}
		return false;
	}
	
	private void showDateAndTimeDialog()
	{
		if(TextUtils.isEmpty(tempDateStr))
		{
			// The first opening starts the wheel at tomorrow 18:00, the same default the next
			// button writes into event_time.
			tempDateStr = TimeHelper.getTomorrowStr(false) + " 18:00";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date d = null;
			try {
				d = sdf.parse(tempDateStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			textCalendar.setTime(d);
		}
        WheelDateTime dd = new WheelDateTime(this,textCalendar);
        dd.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dd.setContentView(R.layout.wheel_date_time);
        dd.setDialogListener(new DialogListener() {

            // Only the String variant of onPositive is used; the Bundle variant and onNegative
            // ignore their events.
            @Override
            public void onPositive(Bundle data) {

            }

            @Override
            public void onPositive(String data) {
                // tempDateStr is updated before validation, so after a rejected pick the next
                // opening skips the default but still starts from the last accepted textCalendar.
                tempDateStr = data;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date d = null;
    			try {
    				d = sdf.parse(data);
    			} catch (ParseException e) {
    				e.printStackTrace();
    			}
                // getFutureStr returns "0" for a past time and "1" for one beyond the allowed
                // range; any other return is shown as the time label, and only then are
                // textCalendar and event_time updated.
                if(TextUtils.equals(TimeHelper.getFutureStr(data, "yyyy-MM-dd HH:mm"), "0"))
                {
                	Trace.showShortToast("所选时间是已过去时间");
                }
                else if(TextUtils.equals(TimeHelper.getFutureStr(data, "yyyy-MM-dd HH:mm"), "1"))
                {
                	Trace.showShortToast("所选时间超出规则限制");
                }else{
                	textCalendar.setTime(d);
                    mEatPubChooseTimeTxt.setText(TimeHelper.getFutureStr(data, "yyyy-MM-dd HH:mm"));
        			
        			mPubEntity.event_time = data;
                }
               
            }

            @Override
            public void onNegative() {

            }
        });
        dd.show();
	 }

}
