/*
 * Shows one meal event: its host, shop, gift grid and a paged list of joined users under a list
 * header, then sets the bottom buttons from who is looking and the event's state. A load starts in
 * sendRequest, which sets the page and calls getEatDetail. Its POST reply goes to handleEatDetail,
 * which fills the header and calls initBottomButtonAction for the buttons; then the join list is
 * replaced or appended. publish_uid and event_id come from the launching intent or a refresh
 * broadcast and key every request. mEntity keeps the last rendered reply for the click handlers,
 * and onClick picks actions by the bottom buttons' current label text.
 */
package com.caltatec.eat.series;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.conts.StringPools;
import com.entity.BaseEntity;
import com.entity.EatDetailEntityBack;
import com.entity.EatDetailUserEntity;
import com.entity.EatEventEntity;
import com.entity.EatStatusEntityBack;
import com.entity.GetAddGift;
import com.entity.ParamMyInfo;
import com.entity.ShareInfoEntityBack;
import com.entity.ShopDetailEntity;
import com.entity.WeiXinEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.UserListActivity;
import com.caltatec.chat.Chat;
import com.caltatec.chat.entity.ChatListEntity;
import com.caltatec.eat.EatFragment;
import com.caltatec.eat.adapter.EatDetailUserManagerListAdapter;
import com.caltatec.eat.adapter.GiftGalleyAdapter;
import com.caltatec.wxapi.WXEntryActivity;
import com.caltatec.wxapi.WxUtil;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.dalvelix.JsCallBack;
import com.dalvelix.RequestCallback;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.network.watch.DialogWatch;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;
import com.util.Phone;
import com.util.TextViewLinkUtil;
import com.util.TimeHelper;
import com.obrora.MyDialog;
import com.obrora.NoScrollGridView;
import com.obrora.list.PullToRefreshView;
import com.obrora.makeramen.RoundImageView;

import java.util.ArrayList;

/**
 * setContentAdapter adds head_eat_detail, which findView inflates, as the list header, so findView
 * has to run before setContentAdapter.
 */
public class EatDetail extends UserListActivity implements View.OnClickListener {

	private TextView mEatDTitle;
	GiftGalleyAdapter giftAdapter;
	private TextView mShopRegionTxt;

	public TextView mEatDetailSignUp;
	public View mEatDetailSignUpLayout;

	private RelativeLayout mEatShopInfoLayout;

	private NoScrollGridView mGiftGallery;
	private AsyncImageView mEatDetailImg;
	private TextView mEatDetailShopNameTxt;
	/**
	 * Copied from each detail reply that carries event_info, just before the header is rendered.
	 */
	public String show_gift_url;

	private LinearLayout mEatDetailSignUpNumView;

	private TextView mEatDetailSignUpNumTxt;

	private TextView mEatDetailShuttleStatus;

	private RoundImageView mEatDetailHead;
	private TextView mEatDetailNickName;
	private TextView mEatDetailSex;
	private TextView mEatDetailTreat;
	private TextView mEatDetailTime;
	private TextView mEatDetailClaim;
	private TextView mEatDetailContent;
	private TextView mEatDetailContentSelf;
	private TextView mEatDetailSincereValue;

	private TextView mEatDetailTip;

	private RoundImageView mEatDetailHideHead;
	private TextView mEatDetailHideNickName;
	private TextView mEatDetailHideSex;

	private TextView mPublicSeeStatusTxt;
	private TextView mPublicJoinStatusTxt;
	private TextView mShopCategoryTxt;
	private TextView mPublicDistanceTxt;
	public boolean showViewFlag;
	/**
	 * Mirrors event_info.is_hide_identity from the most recent reply; initBottomButtonAction
	 * assigns it.
	 */
	public int isHide;
	/**
	 * isOverDue and isFinish are refreshed only when the reply has shop_info. The edit choice in
	 * handleDetail reads them to block editing.
	 */
	private int isOverDue;
	private int isFinish;
	private TextView mPublicAverPriceTxt;

	/** 底部 **/
	private View bottomViewOther;
	private View bottomViewSelf;
	private TextView mEatDetailLeftViewOtherBtn;
	private TextView mEatDetailRightViewOtherBtn;

	private TextView mEatDetailLeftViewSelfBtn;
	private TextView mEatDetailRightViewSelfBtn;

	/**
	 * Set only when charm_point_text is non-empty, so an earlier value, or null before any, stays
	 * in place otherwise. A tap on mEatDetailGiftText opens it.
	 */
	private String charmPointUrl;
	private TextView mEatDetailJoinGift;

	/**
	 * Stored by initBottomButtonAction before any other rendering step. Until the first detail
	 * reply is rendered it is null, and the click handlers read it.
	 */
	public EatDetailEntityBack mEntity;
	EatDetailUserManagerListAdapter mAdapter;

	private RelativeLayout mEatDetailGuideLayout;
	public String publish_uid;
	public String event_id;
	/**
	 * While this is 1, getEatDetail sends is_add_visit=1 with every request, next-page loads
	 * included.
	 */
	private int is_add_visit;
	private TextView mEatDetailGiftText;
	private View head_eat_detail;
	private LayoutInflater mInflater;
	private RatingBar mPublicShopRatingBar;
	private TextView mEatDetailCallPhoneSelf;
	private TextView mEatDetailCallPhoneOther;
	private View mEatDNextBtn;
	private View mEatDShareBtn;

	/**
	 * Forwarded as the "index" extra when the sign-up manager screen is opened.
	 */
	private int indexRank;
	private RelativeLayout mHeadScrollLayoutHide;

	private TextView only_self;

	public static final String TAG = "EatDetail";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered after super.onCreate and paired with the unregister in onDestroy, so the
		// receiver lives exactly as long as the activity.
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction(StringPools.SincereValueRefreshAction);
		registerReceiver(mRefreshReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this call the activity would stay registered after it is destroyed.
		unregisterReceiver(mRefreshReceiver);
	}

	// 广播接收器
	BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (StringPools.SincereValueRefreshAction.equals(action)) {
				// All four keys are overwritten from the broadcast. An extra that is missing
				// resets is_add_visit and indexRank to 0 and the ids to null before page 1 is
				// reloaded.
				is_add_visit = intent.getIntExtra("is_add_visit", 0);
				publish_uid = intent.getStringExtra("publish_uid");
				event_id = intent.getStringExtra("event_id");
				indexRank = intent.getIntExtra("index", 0);
				sendRequest(0);
			}
		}
	};

	@Override
	protected int getLayout() {
		return R.layout.eat_detail;
	}

	@Override
	public void headRefresh() {

	}

	public static boolean EatDetailFlag = false;
	private TextView mEatDetailNoneGiftText;

	/**
	 * mNewItems backs the joined-user adapter and mGiftItems backs the gift grid. Both adapters
	 * keep these same list objects, so the lists are changed in place and then notified, never
	 * reassigned.
	 */
	ArrayList<EatDetailUserEntity> mNewItems = new ArrayList<EatDetailUserEntity>();
	ArrayList<GetAddGift> mGiftItems = new ArrayList<GetAddGift>();

	@Override
	public void findView() {
		// The request keys are read before anything else, since every later request sends
		// publish_uid and event_id.
		is_add_visit = getIntent().getIntExtra("is_add_visit", 0);
		publish_uid = getIntent().getStringExtra("publish_uid");
		event_id = getIntent().getStringExtra("event_id");
		indexRank = getIntent().getIntExtra("index", 0);
		mEatDShareBtn = findViewById(R.id.mEatDShareBtn);
		mEatDShareBtn.setVisibility(View.VISIBLE);
		mEatDShareBtn.setOnClickListener(this);

		mEatDetailGuideLayout = (RelativeLayout) findViewById(R.id.mEatDetailGuideLayout);

		SharedPreferences mPref = getSharedPreferences("mPermanent",
				Context.MODE_PRIVATE);
		// The guide overlay appears while the stored flag is 0. Tapping it calls
		// checkShowEatDetailGuide, which hides it and stores 1, so it shows once per install of
		// the preference.
		if (mPref.getInt("isShowSincerityGuide", 0) == 0) {
			mEatDetailGuideLayout.setVisibility(View.VISIBLE);
			mEatDetailGuideLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					checkShowEatDetailGuide();
				}
			});
		}

		mEatDNextBtn = findViewById(R.id.mEatDNextBtn);
		mEatDNextBtn.setVisibility(View.VISIBLE);
		mEatDNextBtn.setOnClickListener(this);

		mEatDTitle = (TextView) findViewById(R.id.mEatDTitle);
		mEatDTitle.setVisibility(View.VISIBLE);
		mEatDTitle.setText(R.string.mEatDetailTitleStr);

		findViewById(R.id.mEatDBackBtn).setOnClickListener(this);

		mInflater = LayoutInflater.from(this);
		// Inflated without a parent because setContentAdapter attaches it as the list header. Most
		// detail views are looked up inside it, not in the activity layout.
		head_eat_detail = mInflater.inflate(R.layout.eat_detail_head, null);
		
		mEatShopInfoLayout = (RelativeLayout) head_eat_detail
				.findViewById(R.id.mEatShopInfoLayout);
		mEatShopInfoLayout.setOnClickListener(this);
		
		mEatDetailShopNameTxt = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailShopNameTxt);

		mEatDetailImg = (AsyncImageView) head_eat_detail
				.findViewById(R.id.mEatDetailImg);
		mEatDetailImg.setOnClickListener(this);

		// Both bottom bars start hidden. initBottomButtonAction shows one of them once a reply
		// with event_info arrives.
		bottomViewOther = findViewById(R.id.bottomViewOther);
		bottomViewOther.setVisibility(View.GONE);
		bottomViewSelf = findViewById(R.id.bottomViewSelf);
		bottomViewSelf.setVisibility(View.GONE);

		mEatDetailLeftViewSelfBtn = (TextView) findViewById(R.id.mEatDetailLeftViewSelfBtn);
		mEatDetailLeftViewSelfBtn.setOnClickListener(this);
		mEatDetailRightViewSelfBtn = (TextView) findViewById(R.id.mEatDetailRightViewSelfBtn);
		mEatDetailRightViewSelfBtn.setOnClickListener(this);
		mEatDetailLeftViewOtherBtn = (TextView) findViewById(R.id.mEatDetailLeftViewOtherBtn);
		mEatDetailLeftViewOtherBtn.setOnClickListener(this);
		mEatDetailRightViewOtherBtn = (TextView) findViewById(R.id.mEatDetailRightViewOtherBtn);
		mEatDetailRightViewOtherBtn.setOnClickListener(this);

		mPublicAverPriceTxt = (TextView) head_eat_detail
				.findViewById(R.id.mPublicAverPriceTxt);

		mPublicDistanceTxt = (TextView) head_eat_detail
				.findViewById(R.id.mPublicDistanceTxt);
		mEatDetailGiftText = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailGiftText);
		mEatDetailGiftText.setVisibility(View.GONE);
		mEatDetailGiftText.setOnClickListener(this);

		mEatDetailNoneGiftText = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailNoneGiftText);
		mEatDetailNoneGiftText.setVisibility(View.GONE);

		mPublicShopRatingBar = (RatingBar) head_eat_detail
				.findViewById(R.id.mPublicShopRatingBar);
		mShopRegionTxt = (TextView) head_eat_detail
				.findViewById(R.id.mShopRegionTxt);
		mShopRegionTxt.setOnClickListener(this);
		mShopCategoryTxt = (TextView) head_eat_detail
				.findViewById(R.id.mShopCategoryTxt);
		mShopCategoryTxt.setOnClickListener(this);

		// 发起用户
		mEatDetailHead = (RoundImageView) head_eat_detail
				.findViewById(R.id.mEatDetailHead);
		mEatDetailHead.setOnClickListener(this);
		mEatDetailNickName = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailNickName);
		mEatDetailSex = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailSex);
		mEatDetailTreat = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailTreat);

		mEatDetailTime = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailTime);
		mEatDetailClaim = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailClaim);
		mEatDetailContent = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailContent);

		mPublicSeeStatusTxt = (TextView) head_eat_detail
				.findViewById(R.id.mPublicSeeStatusTxt);
		mPublicJoinStatusTxt = (TextView) head_eat_detail
				.findViewById(R.id.mPublicJoinStatusTxt);

		mEatDetailJoinGift = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailJoinGift);

		mEatDetailSincereValue = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailSincereValue);

		mHeadScrollLayoutHide = (RelativeLayout) head_eat_detail
				.findViewById(R.id.mHeadScrollLayoutHide);
		mHeadScrollLayoutHide.setVisibility(View.GONE);
		mEatDetailHideHead = (RoundImageView) head_eat_detail
				.findViewById(R.id.mEatDetailHideHead);
		mEatDetailHideHead.setOnClickListener(this);
		mEatDetailHideNickName = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailHideNickName);
		mEatDetailHideSex = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailHideSex);

		mGiftGallery = (NoScrollGridView) head_eat_detail
				.findViewById(R.id.mGiftGallery);
		giftAdapter = new GiftGalleyAdapter(this, mGiftItems);
		mGiftGallery.setAdapter(giftAdapter);

		mEatDetailTip = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailTip);

		mEatDetailShuttleStatus = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailShuttleStatus);

		mEatDetailCallPhoneOther = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailCallPhoneOther);
		mEatDetailCallPhoneOther.setOnClickListener(this);
		mEatDetailCallPhoneSelf = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailCallPhoneSelf);
		mEatDetailCallPhoneSelf.setOnClickListener(this);
		mEatDetailSignUpNumTxt = (TextView) head_eat_detail
				.findViewById(R.id.mEatDetailSignUpNumTxt);
		// Hidden until there is something to show: the detail reply makes them visible when
		// join_list is non-empty, and only_self also appears when a host sees agree_userinfo.
		only_self = (TextView) head_eat_detail.findViewById(R.id.only_self);
		only_self.setVisibility(View.GONE);
		mEatDetailSignUpNumView = (LinearLayout) head_eat_detail
				.findViewById(R.id.mEatDetailSignUpNumView);
		mEatDetailSignUpNumView.setVisibility(View.GONE);
	}

	/**
	 * The header has to be added before the adapter is set, because the header holds all the
	 * detail views filled by handleEatDetail.
	 */
	@Override
	public void setContentAdapter() {
		mAdapter = new EatDetailUserManagerListAdapter(this, mNewItems);
		mListView.addHeaderView(head_eat_detail);
		mListView.setAdapter(mAdapter);
		// A fully transparent selector (colour 0) removes the pressed highlight on rows.
		mListView.setSelector(new ColorDrawable(0));
		mListView
				.setOnLastItemVisibleListener(new PullToRefreshView.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						mListView.getLastPageData();
					}
				});
	}

	/**
	 * Holds the which of the latest sendRequest call. The reply and error handlers read it when
	 * they run, not when the request was built.
	 */
	private int mWhich;
	/**
	 * A 1-based page number, sent as the "page" post parameter.
	 */
	private int mPage = 1;

	/**
	 * which 0 reloads from page 1 and which 1 fetches the next page. mPage is advanced before the
	 * request and stepped back if that request fails.
	 */
	@Override
	protected void sendRequest(int which) {
		mWhich = which;
		switch (which) {
		case 0:
			mPage = 1;
			getEatDetail(false);
			break;
		case 1:
			// Any other which value leaves mPage alone and sends nothing. Example: with pages 1
			// and 2 shown, mPage goes from 2 to 3 before the call.
			mPage++;
			getEatDetail(false);
			break;
		}
	}

	/**
	 * Sets the background and the label together. onClick later matches these exact label strings,
	 * so the text decides what a tap does.
	 */
	private void setViewBgAndContent(TextView textview, int res,
			String content2) {
		textview.setBackgroundResource(res);
		textview.setText(content2);
	}

	/**
	 * Installed as WXEntryActivity.mCallBack before each share. It only logs the string it is
	 * given.
	 */
	JsCallBack jc = new JsCallBack() {

		@Override
		public void callBack(String mJsStr) {
			Trace.i(TAG, "mJsStr: " + mJsStr);
		}
	};
	/**
	 * Cached from ParamInit.mParamInfo in the branch where someone else is the host. If that is
	 * null later, the value from an earlier render stays.
	 */
	private ParamMyInfo paramMyInfo;

	/**
	 * Picks labels and backgrounds for the bottom buttons from event_info and agree_userinfo. Many
	 * branches write the same button several times and the last write wins. A gray background only
	 * changes the look, because onClick compares text alone.
	 */
	@SuppressWarnings("deprecation")
	private void initBottomButtonAction(EatDetailEntityBack mEntity) {
		// Stored before the null checks, so the click handlers always see the reply whose labels
		// are on screen.
		this.mEntity = mEntity;

		if (mEntity == null)
			return;
		if (mEntity.event_info == null) return;

			isHide = mEntity.event_info.is_hide_identity;
			mEatDetailTip.setText(mEntity.event_info.phone_text);

			// 我自己发起的活动
			if (mEntity.event_info.is_self == 1) {
				// The viewer is the host (is_self == 1): the host bar is shown and the other bar
				// hidden. The left button always gets the management label. The right button gets
				// "追加诚意", gray when overdue and orange otherwise, until a partner exists.
				bottomViewSelf.setVisibility(View.VISIBLE);
				bottomViewOther.setVisibility(View.GONE);

				setViewBgAndContent(mEatDetailLeftViewSelfBtn,
						R.drawable.eat_green_btn, "报名管理");
				if (mEntity.event_info.is_overdue == 1) {
					setViewBgAndContent(mEatDetailRightViewSelfBtn,
							R.drawable.btn_gray, "追加诚意");
				} else {
					setViewBgAndContent(mEatDetailRightViewSelfBtn,
							R.drawable.eat_orange_btn, "追加诚意");
				}

				// 是否匿名
				if (mEntity.event_info.is_hide_identity == 1) {
					// With a hidden identity, nickname and sex are hidden and the other phone text
					// is cleared. The phone click handler ignores blank text, so no call can
					// start.
					mEatDetailNickName.setVisibility(View.GONE);
					mEatDetailSex.setVisibility(View.GONE);
					mEatDetailCallPhoneOther.setText("");
				} else {
					mEatDetailNickName.setVisibility(View.VISIBLE);
					mEatDetailSex.setVisibility(View.VISIBLE);
					mEatDetailCallPhoneOther
							.setText(mEntity.event_info.phone_number);
				}

				// With an accepted partner, the partner row appears. If the logged-in user's info
				// is loaded, the right button becomes a comment label: a neutral one for anonymous
				// events, a gendered one from agree_userinfo.sex (1 gives the male form, any other
				// value the female), or the done label once is_impress is non-zero. is_can_impress
				// == 1 picks the active background, anything else gray.
				if (mEntity.agree_userinfo != null) {
					only_self.setVisibility(View.VISIBLE);

					mHeadScrollLayoutHide.setVisibility(View.VISIBLE);
					if (ParamInit.mParamInfo != null) {

						if (mEntity.event_info.is_impress == 0) {// 评价
							/** 用户是否匿名,其他不知道是谁 */
							if (mEntity.event_info.is_hide_identity == 1) {// 用户是匿名
								// is_can_impress=1可以评价其他是谁不知道
								if (mEntity.event_info.is_can_impress == 1) {
									setViewBgAndContent(
											mEatDetailRightViewSelfBtn,
											R.drawable.eat_take_btn, "评价对方");
								} else {
									setViewBgAndContent(
											mEatDetailRightViewSelfBtn,
											R.drawable.btn_gray, "评价对方");
								}
							} else {
								if (mEntity.event_info.is_can_impress == 1) {
									if (mEntity.agree_userinfo.sex == 1) {
										setViewBgAndContent(
												mEatDetailRightViewSelfBtn,
												R.drawable.eat_take_btn,
												"给他评价");
									} else {
										setViewBgAndContent(
												mEatDetailRightViewSelfBtn,
												R.drawable.eat_take_btn,
												"给她评价");
									}
								} else {
									if (mEntity.agree_userinfo.sex == 1) {
										setViewBgAndContent(
												mEatDetailRightViewSelfBtn,
												R.drawable.btn_gray, "给他评价");
									} else {
										setViewBgAndContent(
												mEatDetailRightViewSelfBtn,
												R.drawable.btn_gray, "给她评价");
									}
								}
							}
						} else {
							if (mEntity.event_info.is_can_impress == 1) {
								setViewBgAndContent(mEatDetailRightViewSelfBtn,
										R.drawable.eat_take_btn, "已评价");
							} else {
								setViewBgAndContent(mEatDetailRightViewSelfBtn,
										R.drawable.btn_gray, "已评价");
							}
						}
					}
				} else {
					// Without a partner the row is hidden and the right button keeps the "追加诚意"
					// label set above.
					mHeadScrollLayoutHide.setVisibility(View.GONE);
				}
			} else {
				// 别人发起的活动
				bottomViewSelf.setVisibility(View.GONE);
				// Someone else is the host. Only the visitor bar is shown, and its buttons depend
				// on anonymity, the host's sex, the viewer's sex and the join and accept flags.
				bottomViewOther.setVisibility(View.VISIBLE);

				if (ParamInit.mParamInfo != null)
					paramMyInfo = ParamInit.mParamInfo;

				// Anonymous host: the right button always uses the male comment form. The left
				// button is active for sign-up when want_sex is 0 or equals the viewer's sex.
				// Example: want_sex 2, viewer sex 1, is_join 1 gives a gray sign-up first, which
				// the is_join check below then replaces with the chat label.
				if (mEntity.event_info.is_hide_identity == 1) {
					mEatDetailNickName.setVisibility(View.GONE);
					mEatDetailSex.setVisibility(View.GONE);
					mEatDetailCallPhoneOther.setText("");
					if (mEntity.event_info.is_can_impress == 0) {
						setViewBgAndContent(mEatDetailRightViewOtherBtn,
								R.drawable.btn_gray, "给他评价");
					} else {
						setViewBgAndContent(mEatDetailRightViewOtherBtn,
								R.drawable.eat_take_btn, "给他评价");
					}
					if ((paramMyInfo != null && mEntity.event_info.want_sex == paramMyInfo.sex)
							|| mEntity.event_info.want_sex == 0 /*任何性别*/)
						setViewBgAndContent(mEatDetailLeftViewOtherBtn,
								R.drawable.eat_share_btn, "参与报名");
					else
						setViewBgAndContent(mEatDetailLeftViewOtherBtn,
								R.drawable.btn_gray, "参与报名");

					// Only when the host accepted this viewer does is_impress turn the right
					// button into the done label.
					if (mEntity.event_info.is_agree_me == 1) {
						setViewBgAndContent(mEatDetailLeftViewOtherBtn,
								R.drawable.eat_green_btn, "打开聊天");
						if (mEntity.event_info.is_impress == 1) {
							if (mEntity.event_info.is_can_impress == 0) {
								setViewBgAndContent(mEatDetailRightViewOtherBtn,
										R.drawable.btn_gray, "已评价");
							} else {
								setViewBgAndContent(mEatDetailRightViewOtherBtn,
										R.drawable.eat_take_btn, "已评价");
							}
						}
					}

					// 如果我参与了，然后让我一个人等，然后聊天也要可以
					if (mEntity.event_info.is_join == 1) {
						setViewBgAndContent(mEatDetailLeftViewOtherBtn,
								R.drawable.eat_green_btn, "打开聊天");
					}
				} else {
					// Named host: the phone number is shown and the right comment label follows
					// the host's sex. A sex value other than 1 or 2 leaves the right button as it
					// was before this call.
					mEatDetailNickName.setVisibility(View.VISIBLE);
					mEatDetailSex.setVisibility(View.VISIBLE);
					mEatDetailCallPhoneOther
							.setText(mEntity.event_info.phone_number);

					// is_can_impress == 0 draws the label gray, any other value uses the active
					// background.
					if (mEntity.event_info.is_can_impress == 0) {
						// 评价其他
						switch (mEntity.event_info.sex) {
						case 1:
							setViewBgAndContent(mEatDetailRightViewOtherBtn,
									R.drawable.btn_gray, "给他评价");
							break;
						case 2:
							setViewBgAndContent(mEatDetailRightViewOtherBtn,
									R.drawable.btn_gray, "给她评价");
							break;
						}
					} else {
						// 评价其他
						switch (mEntity.event_info.sex) {
						case 1:
							setViewBgAndContent(mEatDetailRightViewOtherBtn,
									R.drawable.eat_take_btn, "给他评价");
							break;
						case 2:
							setViewBgAndContent(mEatDetailRightViewOtherBtn,
									R.drawable.eat_take_btn, "给她评价");
							break;
						}
					}

					// 我是男性
					switch (paramMyInfo != null ? paramMyInfo.sex : 0) {
					// The switch uses the viewer's sex, with 0 when paramMyInfo is null. A value
					// of 0, or any value other than 1 and 2, leaves the left button's previous
					// label in place. Case 1 is a male viewer; with a male host the sign-up and
					// comment labels are set here.
					case 1:
						// 对方是男性
						if (mEntity.event_info.sex == 1) {
							if (mEntity.event_info.want_sex == paramMyInfo.sex
									|| mEntity.event_info.want_sex == 0)
								setViewBgAndContent(mEatDetailLeftViewOtherBtn,
										R.drawable.eat_share_btn, "参与报名");
							else
								setViewBgAndContent(mEatDetailLeftViewOtherBtn,
										R.drawable.btn_gray, "参与报名");

							if (mEntity.event_info.is_can_impress == 0) {
								setViewBgAndContent(mEatDetailRightViewOtherBtn,
										R.drawable.btn_gray, "给他评价");
							} else {
								setViewBgAndContent(mEatDetailRightViewOtherBtn,
										R.drawable.eat_take_btn, "给他评价");
							}

							if (mEntity.event_info.is_join == 1) {
								setViewBgAndContent(mEatDetailLeftViewOtherBtn,
										R.drawable.eat_green_btn, "打开聊天");
							}
						}

						// 对方是女性
						if (mEntity.event_info.sex == 2) {
							// Female host seen by a male viewer: the right button offers gift
							// sign-up and the left offers plain sign-up, without checking
							// want_sex. Once joined, the left becomes chat and the right a comment
							// label for her.
							setViewBgAndContent(mEatDetailRightViewOtherBtn,
									R.drawable.eat_take_btn, "带礼物报名");

							setViewBgAndContent(mEatDetailLeftViewOtherBtn,
									R.drawable.eat_share_btn, "参与报名");

							// 如果我参与了，然后让我一个人等，然后聊天也要可以
							if (mEntity.event_info.is_join == 1) {
								setViewBgAndContent(mEatDetailLeftViewOtherBtn,
										R.drawable.eat_green_btn, "打开聊天");

								if (mEntity.event_info.is_can_impress == 0) {
									setViewBgAndContent(
											mEatDetailRightViewOtherBtn,
											R.drawable.btn_gray, "给她评价");
								} else {
									setViewBgAndContent(
											mEatDetailRightViewOtherBtn,
											R.drawable.eat_take_btn, "给她评价");
								}
							}
						}

						// 如果对方让我一个人等，我选择了跟他吃饭，这个时候我有没有评价呢
						if (mEntity.event_info.is_agree_me == 1) {
							// Checked after the host-sex branches, so an accepted viewer always
							// ends with the chat label, and with the done label if already
							// commented.
							setViewBgAndContent(mEatDetailLeftViewOtherBtn,
									R.drawable.eat_green_btn, "打开聊天");

							if (mEntity.event_info.is_impress == 1) {
								if (mEntity.event_info.is_can_impress == 0) {
									setViewBgAndContent(
											mEatDetailRightViewOtherBtn,
											R.drawable.btn_gray, "已评价");
								} else {
									setViewBgAndContent(
											mEatDetailRightViewOtherBtn,
											R.drawable.eat_take_btn, "已评价");
								}
							}
						}
						break;
					// Female viewer: only a male host sets a sign-up label here. Joining or being
					// accepted switches the left button to chat.
					case 2:
						// 对方是男性
						if (mEntity.event_info.sex == 1) {
							if (mEntity.event_info.want_sex == paramMyInfo.sex
									|| mEntity.event_info.want_sex == 0)
								setViewBgAndContent(mEatDetailLeftViewOtherBtn,
										R.drawable.eat_share_btn, "参与报名");
							else
								setViewBgAndContent(mEatDetailLeftViewOtherBtn,
										R.drawable.btn_gray, "参与报名");
						}
						// 打开聊天
						if (mEntity.event_info.is_join == 1)
							setViewBgAndContent(mEatDetailLeftViewOtherBtn,
									R.drawable.eat_green_btn, "打开聊天");

						// 如果对方让我一个人等，我选择了跟他吃饭，这个时候我有没有评价呢
						if (mEntity.event_info.is_agree_me == 1) {

							// For an accepted viewer, a number with no '*' is shown with a green
							// phone icon and the highlight colour. A number containing '*' keeps
							// its plain look, and the phone click handler refuses to dial it.
							if (!mEntity.event_info.phone_number.contains("*")) {
								Drawable rightDrawable = getResources()
										.getDrawable(
												R.drawable.eat_telephone_green);
								rightDrawable.setBounds(0, 0,
										rightDrawable.getMinimumWidth(),
										rightDrawable.getMinimumHeight());
								mEatDetailCallPhoneOther.setTextColor(getResources().getColor(R.color.eatDetailPhoneNumColor));
								mEatDetailCallPhoneOther
										.setText(mEntity.event_info.phone_number);
								mEatDetailCallPhoneOther
										.setCompoundDrawables(null, null,
												rightDrawable, null);
								mEatDetailCallPhoneOther
										.setCompoundDrawablePadding(10);
							}

							setViewBgAndContent(mEatDetailLeftViewOtherBtn,
									R.drawable.eat_green_btn, "打开聊天");

							if (mEntity.event_info.is_impress == 1) {
								if (mEntity.event_info.is_can_impress == 0) {
									setViewBgAndContent(
											mEatDetailRightViewOtherBtn,
											R.drawable.btn_gray, "已评价");
								} else {
									setViewBgAndContent(
											mEatDetailRightViewOtherBtn,
											R.drawable.eat_take_btn, "已评价");
								}
							}
						}
						break;
					}
				}

			}
	}

	/**
	 * Builds the detail POST keyed by publish_uid, event_id and page. isShow adds a blocking
	 * dialog, but sendRequest always passes false, so page loads show none.
	 */
	private void getEatDetail(boolean isShow) {
		BaseRequest<EatDetailEntityBack> request = new GsonRequest<EatDetailEntityBack>(
				"http://api.example/eat/detail") {

			@Override
			public void callback(EatDetailEntityBack mEntity) {
				 Trace.i("BaseRequest", "mEntity: " + mEntity);
				// ok == 0 closes the screen. Any other ok value with a non-null body is rendered;
				// a null body skips rendering but still ends the refresh below.
				if ((mEntity != null) && (mEntity.ok == 0)) {
					EatDetail.this.finish();
				} else if (mEntity != null) {
					if (mEntity.event_info != null) {

						mEatDetailImg
								.setUrl(mEntity.event_info.img_url);

						show_gift_url = mEntity.show_gift_url;
						handleEatDetail(mEntity);
						// Example: join_total 5 and cancel_count 1 give "（共计5人，取消1人）".
						mEatDetailSignUpNumTxt.setText("（共计" + mEntity.event_info.join_total + "人，取消" + mEntity.cancel_count + "人）");
					}
					// Page 1 clears the list here whether or not join_list has entries, so an
					// empty first page leaves the list empty.
					if (mWhich == 0) {
						mNewItems.clear();
						mAdapter.notifyDataSetChanged();
					}
					if (mEntity.join_list != null && mEntity.join_list.size() > 0) {
						only_self.setVisibility(View.VISIBLE);
						mEatDetailSignUpNumView.setVisibility(View.VISIBLE);
						// mWhich is read when the reply arrives, so it is the value of the most
						// recent sendRequest. Page 1 (which 0) replaces the list; a later page
						// (which 1) appends. Page 1 is also cleared above when join_list is
						// empty.
						switch (mWhich) {
						case 0:
							mNewItems.clear();
							break;
						}

						mNewItems.addAll(mEntity.join_list);
						mAdapter.notifyDataSetChanged();
					}
					// Each reply decides the footer: has_more == 1 adds it, any other value
					// removes it.
					if (mEntity.has_more == 1)mListView.addFooterView();
					else mListView.removeFooterView();
				} 
				// Reached for every reply, including ok == 0 and null bodies, so the
				// pull-to-refresh state always ends.
				mListView.onRefreshComplete(mWhich);
			}

			@Override
			public void onHasAnyException(VolleyError e) {
				 Trace.i("BaseRequest", "e.getMessage(): " + e.getMessage());
				// A failed next-page load steps mPage back. Example: page 3 fails, mPage returns
				// to 2, and the next scroll asks for page 3 again. A failed reload (which 0) keeps
				// mPage at 1.
				if (mWhich == 1) mPage--;
				mListView.onRefreshComplete(mWhich);
				Trace.showShortToast(R.string.mNetError);
			}
		}.setClazz(EatDetailEntityBack.class).setMethod(Method.POST)
				.addPostParam("publish_uid", publish_uid)
				.addPostParam("event_id", event_id);

		// When isShow is true, the request is bound to a blocking dialog while it runs.
		if (isShow)
			request.setWatch(new DialogWatch().setDialog(new MyDialog(this,
					true)));
		// is_add_visit stays as last read, so a reload or next page after a broadcast uses the
		// broadcast's value.
		if (is_add_visit == 1) {
			request.addPostParam("is_add_visit", 1);
		}
		request.addPostParam("page", mPage);
		request.setLogAble(true);
		request.execute(this);
	}

	/**
	 * Fills the header from one reply. getEatDetail calls it only when event_info is non-null.
	 * Order: bottom buttons, the finished-event branch or the city lookup and charm text, shop
	 * block, host block, partner row, shuttle text and gift grid. Each block leaves its views
	 * unchanged when its data is absent.
	 */
	private void handleEatDetail(EatDetailEntityBack mEntity) {

		initBottomButtonAction(mEntity);
		EatEventEntity event_info = mEntity.event_info;
		// 约会生产完毕
		if (event_info != null && event_info.is_finish == 1){
			if (event_info.is_self == 1) {// 看到是自己发起的活动
				if (event_info.is_join == 1) {// 我有参与这个活动
					// 约会回顾活动过期
					if (event_info.is_overdue == 1) {
						mEatDetailContentSelf.setBackgroundResource(R.drawable.eat_estimate_gray);
					} else {
						mEatDetailContentSelf.setBackgroundResource(R.drawable.eat_estimate_yellow);
					}
				}
			} 
		} else {
			// Unfinished events start an asynchronous city lookup from the shop's coordinates.
			// cityInfo changes only on success and is later passed to EatFragment.checkIfCan by
			// the edit actions. Latitude and longitude are parsed with Double.valueOf, which
			// throws NumberFormatException on text that is not a number.
			if (event_info != null) {
				if(event_info.shop_info != null){
					LbsManager.getInstance().getAddrMode(this, Double.valueOf(event_info.shop_info.latitude),
							Double.valueOf(event_info.shop_info.longitude), new LbsListener() {

								@Override
								public void onComplete(LBSLocation locationInfo,
										LbsResult result) {
									if (result == LbsResult.Success) {
										cityInfo = LBSLocation.changeCity(locationInfo.getCity());
									}
								}

								@Override
								public LBSLocation getLocation() {
									return LBSLocation.getNewInstance();
								}
							}, LbsManager.LbsType.CITY);
				}
				
				// An empty or null charm text hides the gift line. Otherwise the text is styled
				// with spans and the join-gift label is shown.
				if (TextUtils.isEmpty(event_info.charm_point_text)) {
					mEatDetailGiftText.setVisibility(View.GONE);
				} else {
					String tempStr = event_info.charm_point_text;
					// Each '%' is replaced by a space one for one, so the length stays the same
					// and the span offsets below still match the raw text.
					tempStr = tempStr.replaceAll("[%]", " ");
					SpannableString sstr = new SpannableString(tempStr);
					
					// The colour span runs from index 11 to length-3, leaving the last three
					// characters for the link styling. Example: a 20-character text colours 11 to
					// 17, and for female viewers 17 to 20 become the underlined link.
					TextViewLinkUtil.getForegroundColorSpan(sstr, getResources().getColor(R.color.charmColor), 11, (tempStr.length()-3));
					charmPointUrl = event_info.charm_point_url;

					mEatDetailGiftText.setVisibility(View.VISIBLE);
					
					mEatDetailJoinGift.setVisibility(View.VISIBLE);

					// Text is assigned only when the logged-in user's info is loaded. A female
					// viewer (sex 2) gets icons, the link styling and a clickable line that opens
					// charmPointUrl. Other viewers get plain styled text that is not clickable.
					if (ParamInit.mParamInfo != null) {
						if (ParamInit.mParamInfo.sex == 2) {
							Drawable rightDrawable1 = getResources().getDrawable(R.drawable.gift_ico_question);
							Drawable leftDrawable = getResources().getDrawable(R.drawable.eat_gift2);
							rightDrawable1.setBounds(0, 0, rightDrawable1.getMinimumWidth(), rightDrawable1.getMinimumHeight());
							leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
							
							mEatDetailGiftText.setCompoundDrawables(leftDrawable, null, rightDrawable1, null);
							mEatDetailGiftText.setCompoundDrawablePadding(10);
							
							TextViewLinkUtil.getUnderlineSpan(sstr, (tempStr.length()-3), tempStr.length());
							TextViewLinkUtil.getForegroundColorSpan(sstr, getResources().getColor(R.color.url_link), (tempStr.length()-3), tempStr.length());

							mEatDetailGiftText.setText(sstr);
							// 可以点击
							mEatDetailGiftText.setClickable(true);

						} else {
							mEatDetailGiftText.setClickable(false);
							mEatDetailGiftText.setText(sstr);
						}
					}

					mEatDetailNoneGiftText.setVisibility(View.GONE);
				}
			}
		}

		// 列表的头部
		if (mEntity != null) {
			if (mEntity.event_info != null) {
				if (mEntity.event_info.shop_info != null) {
					
					// Kept for handleDetail, which blocks editing when either flag is 1.
					isOverDue = mEntity.event_info.is_overdue;
					isFinish = mEntity.event_info.is_finish;
					
					ShopDetailEntity shop = mEntity.event_info.shop_info;
					
					mEatDetailShopNameTxt.setText(shop.shop_name);

					// The average price shows only when it is non-empty and not 0. Integer.valueOf
					// throws on text such as "12.5". Example: "80" shows as "80" followed by the
					// per-person string.
					if (!TextUtils.isEmpty(shop.avg_price) && Integer.valueOf(shop.avg_price) != 0) {
						mPublicAverPriceTxt.setVisibility(View.VISIBLE);
						mPublicAverPriceTxt.setText(shop.avg_price+ getString(R.string.person_avg));
					} else {
						mPublicAverPriceTxt.setVisibility(View.GONE);
					}
					
					// The reply's distance is replaced right after: the locally computed distance
					// is shown when usable, or the view is hidden when that string is empty or
					// "未知".
					mPublicDistanceTxt.setText(mEntity.event_info.distance);
					
					String disStr = LbsManager.getPointDistance(Double.valueOf(mEntity.event_info.shop_info.latitude), Double.valueOf(mEntity.event_info.shop_info.longitude));
					if (!TextUtils.isEmpty(disStr)&&!TextUtils.equals(disStr, "未知")) {
						mPublicDistanceTxt.setVisibility(View.VISIBLE);
						mPublicDistanceTxt.setText(disStr);
					} else {
						mPublicDistanceTxt.setVisibility(View.GONE);
					}
					// An empty avg_rating shows as zero; other text must parse as a float.
					mPublicShopRatingBar.setRating(TextUtils.isEmpty(shop.avg_rating) ? 0f : Float
							.valueOf(shop.avg_rating));
					mShopRegionTxt.setText(shop.regions);
					mShopCategoryTxt.setText(shop.categories);
				}
			}
		}

		// 头部的转换
		if (mEntity != null) {
			if (mEntity.event_info != null) {
				// 诚意值
				mEatDetailSincereValue.setText(String
						.valueOf(mEntity.event_info.sincerity));
				// Header host fields come from event_info, and the sex badge is built in the
				// switch below.
				mEatDetailHead.setUrl(mEntity.event_info.face_url);
				mEatDetailNickName.setText(mEntity.event_info.nickname);

				Drawable rightDrawable;
				// Host sex 1 or 2 picks the badge background. An anonymous host gets a placeholder
				// text instead of the age and icon. Other sex values leave the badge as it was.
				switch (mEntity.event_info.sex) {

				case 1:

					if (mEntity.event_info.is_join == 1) {

					}

					// The age with a sex icon to its right is shown only when the identity is not
					// hidden.
					if (mEntity.event_info.is_hide_identity == 1) {
						mEatDetailSex.setBackgroundResource(R.drawable.eat_boy_bg);
						mEatDetailSex.setText("报名后可见");

					} else {
						rightDrawable = getResources().getDrawable(
								R.drawable.eat_list_man);
						rightDrawable.setBounds(0, 0,
								rightDrawable.getMinimumWidth(),
								rightDrawable.getMinimumHeight());
						mEatDetailSex.setBackgroundResource(R.drawable.eat_boy_bg);
						mEatDetailSex
								.setText(String.valueOf(mEntity.event_info.age));
						mEatDetailSex.setCompoundDrawables(null, null,
								rightDrawable, null);
						mEatDetailSex.setCompoundDrawablePadding(10);
					}
					if (mEntity.event_info.is_finish == 1) {

					}

					break;
				case 2: // 女性
					if (mEntity.event_info.is_join == 1) {

					}

					if (mEntity.event_info.is_hide_identity == 1) {
						mEatDetailSex.setBackgroundResource(R.drawable.eat_girl_bg);
						mEatDetailSex.setText("报名后可见");

					} else {
						rightDrawable = getResources().getDrawable(
								R.drawable.eat_list_women);
						rightDrawable.setBounds(0, 0,
								rightDrawable.getMinimumWidth(),
								rightDrawable.getMinimumHeight());
						mEatDetailSex.setBackgroundResource(R.drawable.eat_girl_bg);
						mEatDetailSex
								.setText(String.valueOf(mEntity.event_info.age));
						mEatDetailSex.setCompoundDrawables(null, null,
								rightDrawable, null);
						mEatDetailSex.setCompoundDrawablePadding(10);
					}

					if (mEntity.event_info.is_finish == 1) {

					}
					break;
				}
				
				 // who_pay 0, 1 and 2 pick the treat text. who_pay 2 with want_sex 2, or any other
				 // who_pay value, leaves the previous text.
				 if (mEntity.event_info.who_pay == 0) { // 我请客
					mEatDetailTreat.setText("我请客");
				} else if (mEntity.event_info.who_pay == 1) { // AA制
					mEatDetailTreat.setText("AA");
				} else if (mEntity.event_info.who_pay == 2) { // 你请客
					if (mEntity.event_info.want_sex == 0) {
						mEatDetailTreat.setText("你请客");
					} else if (mEntity.event_info.want_sex == 1) {
						mEatDetailTreat.setText("当然你请客");
					}
				}

				// event_time is a string of seconds; times 1000 gives milliseconds for the
				// formatter. Example: "60" becomes 60000 ms. Long.valueOf throws on text that is
				// not a number.
				mEatDetailTime
						.setText(TimeHelper.getFutureStrOther(
								TimeHelper
										.convertMilliSeconds2TimeStr(
												Long.valueOf(mEntity.event_info.event_time) * 1000L,
												"yyyy-MM-dd HH:mm"),
								"yyyy-MM-dd HH:mm"));

				// want_sex 2 asks for one woman and, with allow_take_friend 1, adds a gray note
				// through Html.fromHtml. want_sex 1 asks for one man, and any other value means no
				// limit.
				if (mEntity.event_info.want_sex == 2) {
					if (mEntity.event_info.allow_take_friend == 1) {
						mEatDetailClaim
								.setText(Html
										.fromHtml("1位女士"
												+ "<font color='#bcbcbc'>（可带一位闺蜜）</font>"));
					} else {
						mEatDetailClaim.setText("1位女士");
					}
				} else if (mEntity.event_info.want_sex == 1) {
					mEatDetailClaim.setText("1位男士");
				} else {
					mEatDetailClaim.setText("不限");
				}

				if (TextUtils.isEmpty(mEntity.event_info.intro)) {
					mEatDetailContent.setVisibility(View.GONE);
				} else {
					mEatDetailContent.setVisibility(View.VISIBLE);
					mEatDetailContent.setText(mEntity.event_info.intro);
				}

				// The count's digits are enlarged 1.5 times: the span ends at length-3 because the
				// suffix is three characters. Example: 128 gives "128次浏览", length 6, span 0 to 3.
				// A count of 0 stays plain.
				if (mEntity.event_info.visit_count > 0) {
					String tempStr = mEntity.event_info.visit_count
							+ "次浏览";
					SpannableString sps = new SpannableString(tempStr);
					TextViewLinkUtil.getRelativeSizeSpan(sps, 1.5f, 0,
							(tempStr.length() - 3));
					mPublicSeeStatusTxt.setText(sps);
				} else {
					mPublicSeeStatusTxt.setText(mEntity.event_info.visit_count
							+ "次浏览");
				}

				// Same 1.5x treatment for the join count. Example: 12 gives "12人报名", length 5,
				// span 0 to 2.
				if (mEntity.event_info.join_total > 0) {
					String tempStr = mEntity.event_info.join_total + "人报名";
					SpannableString sps = new SpannableString(tempStr);
					TextViewLinkUtil.getRelativeSizeSpan(sps, 1.5f, 0,
							(tempStr.length() - 3));
					mPublicJoinStatusTxt.setText(sps);
				} else {
					mPublicJoinStatusTxt.setText(mEntity.event_info.join_total + "人报名");
				}
			}
		}

		if (mEntity != null && mEntity.event_info != null) {
			// The partner row is filled only when agree_userinfo is present. Its phone text feeds
			// the self call button, and sex 1 or 2 picks the badge.
			if (mEntity.agree_userinfo != null) {
				mEatDetailHideHead.setUrl(mEntity.agree_userinfo.face_url);
				mEatDetailHideNickName
						.setText(mEntity.agree_userinfo.nickname);
				mEatDetailCallPhoneSelf
						.setText(mEntity.agree_userinfo.phone_number);

				Drawable tempRightDrawable;
				switch (mEntity.agree_userinfo.sex) {
				case 1:
					tempRightDrawable = getResources().getDrawable(
							R.drawable.eat_list_man);
					tempRightDrawable.setBounds(0, 0,
							tempRightDrawable.getMinimumWidth(),
							tempRightDrawable.getMinimumHeight());
					mEatDetailHideSex
							.setBackgroundResource(R.drawable.eat_boy_bg);
					mEatDetailHideSex.setText(String
							.valueOf(mEntity.agree_userinfo.age));

					mEatDetailHideSex.setCompoundDrawables(null, null,
							tempRightDrawable, null);
					mEatDetailHideSex.setCompoundDrawablePadding(10);
					break;
				case 2: // 女性
					tempRightDrawable = getResources().getDrawable(
							R.drawable.eat_list_women);
					tempRightDrawable.setBounds(0, 0,
							tempRightDrawable.getMinimumWidth(),
							tempRightDrawable.getMinimumHeight());
					mEatDetailHideSex
							.setBackgroundResource(R.drawable.eat_girl_bg);
					mEatDetailHideSex.setText(String
							.valueOf(mEntity.agree_userinfo.age));

					mEatDetailHideSex.setCompoundDrawables(null, null,
							tempRightDrawable, null);
					mEatDetailHideSex.setCompoundDrawablePadding(10);
					break;
				}
			}
		}

		if (mEntity != null) {
			if (mEntity.event_info != null) {
				// how_go 0, 1 and 2 show a travel text. Other values leave the view's earlier
				// visibility and text.
				switch (mEntity.event_info.how_go) {
				case 0:
					mEatDetailShuttleStatus.setVisibility(View.VISIBLE);
					mEatDetailShuttleStatus.setText("各自出行"); // 各自出行
					break;
				case 1:
					mEatDetailShuttleStatus.setVisibility(View.VISIBLE);
					mEatDetailShuttleStatus.setText("我接送");
					break;
				case 2: // 需接送我
					mEatDetailShuttleStatus.setVisibility(View.VISIBLE);
					mEatDetailShuttleStatus.setText("需接送我");
					break;
				}
				
				// When gift_info is non-null, the grid is rebuilt according to
				// is_show_add_gift_button.
				if (mEntity.event_info.gift_info != null) {

					// 增加打赏的类型是否显示有
					switch (mEntity.event_info.is_show_add_gift_button) {
					// Value 0 shows only the real gifts, and values other than 0 and 1 leave the
					// grid untouched.
					case 0:
						mGiftItems.clear();
						mGiftItems.addAll(mEntity.event_info.gift_info);
						giftAdapter.notifyDataSetChanged();
						break;
					case 1:
						// type 1 marks the extra add-gift cell appended after the real gifts. When
						// gift_info is empty the grid shows only the cell.
						GetAddGift gAdd = new GetAddGift();
						gAdd.type = 1;
						mGiftItems.clear();
						if (mEntity.event_info.gift_info.size() > 0) {
							mGiftItems.addAll(mEntity.event_info.gift_info);
						}
						mGiftItems.add(gAdd);
						giftAdapter.notifyDataSetChanged();
						break;
					}

				} else {
					// With no gift list, any positive flag shows just the add cell. A flag of 0 or
					// below leaves whatever an earlier reply put there.
					if (mEntity.event_info.is_show_add_gift_button > 0) {
						GetAddGift gAdd = new GetAddGift();
						gAdd.type = 1;
						mGiftItems.clear();
						mGiftItems.add(gAdd);
						giftAdapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	// 检查有没有打赏的权限
	protected void checkTakeGiftStatus() {
		// Asks the server whether this viewer may join with a gift, sending join_uid when the user
		// info is loaded. Only ok == 1 opens EatTakeGiftSignUp with the current mEntity; any other
		// reply does nothing. Request code 1 makes onActivityResult reload page 1.
		BaseRequest<EatDetailEntityBack> request = new GsonRequest<EatDetailEntityBack>(
				"http://api.example/eat/prepare_join_with_gift") {

			@Override
			public void callback(EatDetailEntityBack mBack) {
				if ((mBack != null) && (mBack.ok == 1)) {
					
					Intent intent = new Intent(EatDetail.this,
							EatTakeGiftSignUp.class);
					intent.putExtra("EatDetailEntityBack", EatDetail.this.mEntity);
					startActivityForResult(intent, 1);
				}
			}

			@Override
			public void onHasAnyException(VolleyError e) {
				super.onHasAnyException(e);
				Trace.showShortToast(R.string.mNetError);
			}
		}.setClazz(EatDetailEntityBack.class)
				.addPostParam("publish_uid", publish_uid)
				.addPostParam("event_id", event_id);
		// Without loaded user info the request goes out with no join_uid.
		if (ParamInit.mParamInfo != null)
			request.addPostParam("join_uid", ParamInit.mParamInfo.uid);

		request.setWatch(new DialogWatch().setDialog(new MyDialog(this, true)));
		request.execute(this);
	}

	@Override
	protected boolean isEmpty() {
		return false;
	}

	/**
	 * Dispatches by view id. For the four bottom buttons it goes further by their current text, so
	 * these strings must match the ones given to setViewBgAndContent exactly.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Only the sign-up and chat labels do anything here. Because the check is on text, a gray
		// sign-up button still calls toSignUp.
		case R.id.mEatDetailLeftViewOtherBtn:
			// 参与报名(别人发起的活动)
			if (mEatDetailLeftViewOtherBtn.getText().toString().equals("参与报名")) {
				toSignUp(mEatDetailLeftViewOtherBtn.getText().toString());
			} else if (mEatDetailLeftViewOtherBtn.getText().toString()
					.equals("打开聊天")) {
				toChatPage();
			}
			break;
		// Gift sign-up checks permission first. Any label containing "评价" checks commenting: a
		// visitor sends the host ids with their own uid, or an empty string when not logged in,
		// and a host sends the ids stored on agree_userinfo.
		case R.id.mEatDetailRightViewOtherBtn:
			// 带礼物报名查看
			if (mEatDetailRightViewOtherBtn.getText().toString()
					.equals("带礼物报名")) {
				checkTakeGiftStatus();
			} else if (mEatDetailRightViewOtherBtn.getText().toString()
					.contains("评价")) {
				// Stays empty unless the viewer is a visitor and user info is loaded.
				String join_uid1 = "";
				if (mEntity.event_info != null
						&& mEntity.event_info.is_self == 0) {
					if(ParamInit.mParamInfo != null)
						join_uid1 = ParamInit.mParamInfo.uid;
					checkCanComment(publish_uid,event_id,join_uid1);
				} else if (mEntity.event_info != null
						&& mEntity.event_info.is_self == 1 && mEntity.agree_userinfo != null) {
					checkCanComment(mEntity.agree_userinfo.publish_uid,
							mEntity.agree_userinfo.event_id,
							mEntity.agree_userinfo.join_uid);
				}
				
			}

			if (mEntity != null) {

			}

			break;
		// The management label opens the sign-up manager with the event id, the whole event_info
		// and indexRank.
		case R.id.mEatDetailLeftViewSelfBtn:
			if (mEatDetailLeftViewSelfBtn.getText().toString().equals("报名管理")) {
				// 跳转到管理
				Intent i = new Intent();
				i.setClass(this, EatDetailUserManagerList.class);
				i.putExtra("event_id", mEntity.event_info.event_id);
				i.putExtra("eventInfo", mEntity.event_info);
				i.putExtra("index", indexRank);
				startActivity(i);
			}
			break;
		// "追加诚意" is refused with a toast when the event is overdue or finished. Otherwise
		// EatFragment.checkIfCan decides, and a result type of 1 opens the editor with request
		// code 100.
		case R.id.mEatDetailRightViewSelfBtn:
			if (mEatDetailRightViewSelfBtn.getText().toString()
					.equals("追加诚意")) {
				// 活动过期
				if (mEntity.event_info.is_overdue == 1) {
					Trace.showShortToast("该活动已过期");
					return;
				} else if (mEntity.event_info.is_finish == 1) {
					Trace.showShortToast("该活动已达成约会");
					return;
				}

				// cityInfo is whatever the last successful city lookup produced, and may still be
				// null.
				EatFragment.checkIfCan(this, cityInfo, new RequestCallback() {
					@Override
					public void requestCompleted(int mType, BaseEntity mBack) {
						if(mType == 1){
							Intent it = new Intent(EatDetail.this, EatDetailEdit.class);
							it.putExtra("eventInfo", mEntity.event_info);
							it.putExtra("eventStatusBack", (EatStatusEntityBack)mBack);
							it.putExtra("index", getIntent().getIntExtra("index", 0));
							startActivityForResult(it, 100);
						}
					}
				}, false);
				
				
			} else if (mEatDetailRightViewSelfBtn.getText().toString()
					.contains("评价")) {
				// 评价对方
				if (mEntity.event_info != null && mEntity.event_info.is_self == 1
						&& mEntity.agree_userinfo != null) {
					
					// A comment label on the host bar sends the event, the host and the partner's
					// uid.
					showCommentWeb(event_id,publish_uid,mEntity.agree_userinfo.uid);

				}
			}
			break;
		// The event image and the shop block both open the shop page with its shop id and the
		// "eat_detail" source tag.
		case R.id.mEatDetailImg:
		case R.id.mEatShopInfoLayout:
			if (mEntity != null) {
				Intent eatShop = new Intent();
				eatShop.setClass(this, ShopDetail.class);
				eatShop.putExtra("shopId",
						mEntity.event_info.shop_info.shop_id);
				eatShop.putExtra("_sid", "eat_detail");
				startActivity(eatShop);
			}
			break;
		case R.id.mEatDetailHead:
			Trace.i("EatDetail", "mEatDetailHead head click.");
			// For an anonymous host, visitors get a toast, the host gets nothing, and no profile
			// opens. Otherwise the host's profile page is opened for publish_uid.
			if (mEntity != null && mEntity.event_info != null
					&& mEntity.event_info.is_hide_identity == 1) {
				if (mEntity.event_info.is_self != 1) {
					Trace.showShortToast(getResources().getString(R.string.hideHeadViewStr));
				}
				break;
			}
			ScreenManager.showWeb(this, "http://api.example"
					+ "/home/index?uid=" + publish_uid, null, false);

			break;
		// Dials only non-blank text that contains no '*'.
		case R.id.mEatDetailCallPhoneOther:
			if (!TextUtils.isEmpty(mEatDetailCallPhoneOther.getText().toString()
					.trim())) {
				if (!mEatDetailCallPhoneOther.getText().toString().trim()
						.contains("*")) {
					Phone.showCallDialog(
							mEatDetailCallPhoneOther.getText().toString(), this);
				}
			}
			break;
		case R.id.mEatDetailGiftText:
			ScreenManager.showWeb(EatDetail.this, charmPointUrl, null);
			break;
		case R.id.mEatDetailCallPhoneSelf:
			if (!TextUtils.isEmpty(mEatDetailCallPhoneSelf.getText().toString()
					.trim())) {
				Phone.showCallDialog(mEatDetailCallPhoneSelf.getText()
						.toString(), this);
			}
			break;
		case R.id.mEatDetailHideHead:
			if (mEntity.agree_userinfo != null) {
				ScreenManager.showWeb(this, "http://api.example"
						+ "/home/index?uid=" + mEntity.agree_userinfo.uid,
						null, false);
			}
			break;
		case R.id.mEatDBackBtn:
			finish();
			break;
		case R.id.mEatDShareBtn:
			// The item index, 0 or 1, is passed to getShareInfo and becomes the share type.
			AlertDialog.Builder builders = new AlertDialog.Builder(this);
			builders.setItems(new String[] { "分享给微信好友", "分享到朋友圈" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getShareInfo(which);
							dialog.dismiss();
						}
					});
			builders.show();

			break;
		case R.id.mEatDNextBtn:
			handleDetail();
			break;
		}

	}
	
	/**
	 * Posts the three ids to the impression endpoint behind a blocking dialog and only logs the
	 * returned ok.
	 */
	private void showCommentWeb(String event_id, String publish_uid, String join_uid) {
		BaseRequest<BaseEntity> request = new GsonRequest<BaseEntity>(
				"http://api.example/eat/is_impression") {
			@Override
			public void callback(BaseEntity mBack) {
				Trace.i("BaseRequest", "mBack.ok: " + mBack.ok);
			}

			@Override
			public void onHasAnyException(VolleyError e) {
				super.onHasAnyException(e);
				Trace.showShortToast(R.string.mNetError);
			}
		}.setClazz(BaseEntity.class);
		request.addPostParam("publish_uid", publish_uid);
		request.addPostParam("event_id", event_id);
		request.addPostParam("join_uid", join_uid);
		request.setWatch(new DialogWatch().setDialog(new MyDialog(this, true)));
		request.execute(this);

	}

	// 跳转到聊天的页面
	protected void toChatPage() {
		// Fills the shared MyApp.mListEntity before Chat starts. The host's uid is both
		// publish_uid and the chat peer.
		Trace.i("EatDetail", "toChatPage");
		MyApp.mListEntity = new ChatListEntity();
		MyApp.mListEntity.event_id = mEntity.event_info.event_id;
		MyApp.mListEntity.publish_uid = mEntity.event_info.publish_uid;
		MyApp.mListEntity.chat_uid = mEntity.event_info.publish_uid;
		MyApp.mListEntity.event_type = 1; // 说明从饭局（约会页面过来的）
		MyApp.mListEntity.mFromType = 1;
		Intent intent = new Intent(this, Chat.class);
		startActivity(intent);
	}

	/**
	 * Posts publish_uid and event_id to the delete endpoint behind a blocking dialog. The reply is
	 * only logged.
	 */
	protected void delOneEatDetail() {
		BaseRequest<BaseEntity> request = new GsonRequest<BaseEntity>(
				"http://api.example/eat/del_confirm") {
			@Override
			public void callback(BaseEntity mBack) {

				Trace.i("BaseRequest", "mBack.ok: " + mBack.ok);
			}

			@Override
			public void onHasAnyException(VolleyError e) {
				super.onHasAnyException(e);
				Trace.showShortToast(R.string.mNetError);
			}
		}.setClazz(BaseEntity.class);
		request.addPostParam("publish_uid", publish_uid);
		request.addPostParam("event_id", event_id);
		request.setWatch(new DialogWatch().setDialog(new MyDialog(this, true)));
		request.execute(this);
	}

	/**
	 * Only request code 1, from the gift sign-up screen, reloads page 1. Other codes, such as 100
	 * from the editor, reload nothing here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			sendRequest(0);
		}
	}

	/**
	 * Any non-null "refresh" extra reloads page 1. The keys are not read again from the new
	 * intent, so the same event is fetched.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getStringExtra("refresh") != null) {
			sendRequest(0);
		}

	}

	/**
	 * 生成活动分享信息
	 * @param type
	 */
	public void getShareInfo(final int type) {
		// Fetches share data and passes it with the chosen type to WxUtil. The ids are added only
		// once a reply has been rendered; before that the request goes out without them.
		BaseRequest<ShareInfoEntityBack> request = new GsonRequest<ShareInfoEntityBack>(
				"http://api.example/eat/share_eat") {

			@Override
			public void callback(ShareInfoEntityBack mBack) {

				if (mBack != null && mBack.share_info != null) {
					// The callback is installed before sharing starts.
					WXEntryActivity.mCallBack = jc;

					WeiXinEntity wxe = new WeiXinEntity();
					wxe.data = mBack.share_info;
					wxe.type = type;
					WxUtil.share2WeiXin(EatDetail.this, wxe);
				}
			}

			@Override
			public void onHasAnyException(VolleyError e) {
				Trace.i("BaseRequest", "e.getMessage(): " + e.getMessage());
				Trace.showShortToast(R.string.mNetError);
			}
		}.setClazz(ShareInfoEntityBack.class);
		if (mEntity != null && mEntity.event_info != null) {
			request.addPostParam("event_id", mEntity.event_info.event_id);
			request.addPostParam("publish_uid", mEntity.event_info.publish_uid);
		}

		request.setLogAble(true);
		request.execute(this);
	}

	/** 获取当前的地理位置 **/
	private String mProv;
	/**
	 * mProv and mCity are cached after the first lookup that finds a city, so later sign-ups skip
	 * the lookup.
	 */
	private String mCity;
	/**
	 * Written by the shop-city lookup in handleEatDetail and read by the edit paths.
	 */
	LBSLocation.CityInfo cityInfo;

	/**
	 * Only the sign-up label starts anything. With province and city cached it submits at once.
	 * Otherwise it asks for the location first and submits afterwards whatever the result.
	 */
	private void toSignUp(String text) {
		// 所有的判断之后再进行报名操作
		if (text.equals("参与报名")) {
			if (!TextUtils.isEmpty(mProv) && !TextUtils.isEmpty(mCity))
				handleRequest();
			else
			LbsManager.getInstance().getLocation(this, new LbsListener() {

				@Override
				public Activity getActivity4Dialog() {
					return EatDetail.this;
				}

				@Override
				public void onComplete(LBSLocation locationInfo, LbsResult result) {
					LBSLocation.CityInfo cityInfo = locationInfo.getCity();
					Trace.i(TAG, "cityInfo: " + cityInfo);
					// The cache is updated only when a city name came back. A failed lookup leaves
					// mProv and mCity as they were.
					if ((cityInfo != null) && (!TextUtils.isEmpty(cityInfo.city))) {
						mProv = cityInfo.prov;
						mCity = cityInfo.city;
					}
					Trace.i(TAG, "mProv: " + mProv);
					Trace.i(TAG, "mCity: " + mCity);
					
					// Reached on success and on failure alike. After a failure the request simply
					// lacks using_prov and using_city.
					handleRequest();
				}
			});
		}
	}

	/**
	 * Sends the sign-up step for the event behind a blocking dialog. It reads mEntity.event_info,
	 * so it depends on a rendered detail reply.
	 */
	public void handleRequest() {

		BaseRequest<BaseEntity> request = new GsonRequest<BaseEntity>(
				"http://api.example/eat/step_confirm") {
			@Override
			public void callback(BaseEntity mBack) {

			}

			@Override
			public void onHasAnyException(VolleyError e) {
				super.onHasAnyException(e);
				Trace.showShortToast(R.string.mNetError);
			}
		}.setClazz(BaseEntity.class);

		request.addPostParam("publish_uid", mEntity.event_info.publish_uid);
		request.addPostParam("event_id", mEntity.event_info.event_id);
		// Province and city are sent only when non-empty.
		if (!TextUtils.isEmpty(mProv))
			request.addPostParam("using_prov", mProv);
		if (!TextUtils.isEmpty(mCity))
			request.addPostParam("using_city", mCity);

		// The fixed step value selects the join action on the shared step endpoint.
		request.addPostParam("step", "join_want");
		if (ParamInit.mParamInfo != null)
			request.addPostParam("join_uid", ParamInit.mParamInfo.uid);

		request.setWatch(new DialogWatch().setDialog(new MyDialog(this, true)));
		request.setLogAble(true);
		request.execute(this);
	}

	/**
	 * ParamInit.isSelf on publish_uid picks the menu. The owner gets edit (0) and take offline
	 * (1); others get report (0).
	 */
	public void handleDetail() {
		// 首先判断这个事件是自己发起的 还是别人发起，是自己发起 编辑和下线两个事件，别人的，举报事件
		if (ParamInit.isSelf(this, publish_uid)) {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setSingleChoiceItems(
					getResources().getStringArray(R.array.mOwnDetailEditChoices),
					0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0: // 编辑
								// 过期的时候不能编辑
								if (isOverDue == 1) {
									// A break here only leaves the switch, so the dialog is still
									// dismissed below after the toast.
									Trace.showShortToast("活动已过期，不能被编辑。");
									break;
								}
								// 如果已经成约下线了
								if (isFinish == 1) {
									Trace.showShortToast("活动已达成，不能被编辑。");
									break;
								}

								// Editing uses the same server check as "追加诚意": result type 1
								// opens the editor with request code 100.
								EatFragment.checkIfCan(EatDetail.this, cityInfo, new RequestCallback() {
									
									@Override
									public void requestCompleted(int mType, BaseEntity mBack) {
										if(mType == 1){
											Intent it = new Intent(EatDetail.this, EatDetailEdit.class);
											it.putExtra("eventInfo", mEntity.event_info);
											it.putExtra("eventStatusBack", (EatStatusEntityBack)mBack);
											it.putExtra("index", getIntent().getIntExtra("index", 0));
											startActivityForResult(it, 100);
										}
									}
								}, false);

								break;
							case 1: // 下线
								// 调用接口 传递uid和event_id
								delOneEatDetail();
								break;
							}
							// Runs after every choice, including blocked edits.
							dialog.dismiss();
						}
					});
			build.show();
		} else {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setSingleChoiceItems(
					getResources().getStringArray(R.array.mTaDetailEditChoices),
					0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0: // 举报
								// The report page gets the host uid, the event id and event_type=1
								// as query parameters.
								String uid = publish_uid;
								String str = event_id;
								ScreenManager.showWeb(
										EatDetail.this,
										new StringBuilder()
												.append("http://api.example/other/report")
												.append("?to_uid=" + uid
														+ "&event_id=" + str
														+ "&event_type=1")
												.toString(), null);
								break;
							}
							dialog.dismiss();
						}
					});
			build.show();
		}
	}

	/**
	 * Hides the overlay for this visit and stores the flag so findView skips the guide next time.
	 */
	private void checkShowEatDetailGuide() {
		mEatDetailGuideLayout.setVisibility(View.GONE);

		SharedPreferences mPref = getSharedPreferences("mPermanent",
				Context.MODE_PRIVATE);
		if (mPref.getInt("isShowSincerityGuide", 0) == 0) {
			// commit writes synchronously and returns whether the write succeeded. That result is
			// not checked.
			mPref.edit().putInt("isShowSincerityGuide", 1).commit();
		}
	}
	
	/**
	 * The parameters shadow the fields of the same names, so the ids sent are the caller's. The
	 * request is logged and bound to a blocking dialog.
	 */
	private void checkCanComment(String publish_uid,String event_id,String join_uid){
		BaseRequest<BaseEntity> request = new GsonRequest<BaseEntity>(
				"http://api.example/eat/is_impression") {
			@Override
			public void callback(BaseEntity mBack) {
			}

			@Override
			public void onHasAnyException(VolleyError e) {
				super.onHasAnyException(e);
				Trace.showShortToast(R.string.mNetError);
			}
		}.setClazz(BaseEntity.class);
		request.addPostParam("publish_uid", publish_uid);
		request.addPostParam("event_id", event_id);
		request.addPostParam("join_uid", join_uid);
		request.setWatch(new DialogWatch().setDialog(new MyDialog(this, true)));
		request.setLogAble(true);
		request.execute(this);
	}
}
