/*
 * Shows one restaurant's details in a pull-to-refresh list whose header view carries all the shop
 * content, while the list body itself stays empty. onCreate reads the "shopId" and "_sid" extras.
 * sendRequest(0) posts shop_id to the shop endpoint, and the callback either closes the screen or
 * fills the header through handleShopDetail. Taps go through onClick to web pages, a map, a call
 * dialog, user lists, the eat-publish flow, or a follow request that reloads the details when it
 * succeeds. A one-time collect guide is shown to users whose sex is 2, and it is tracked with the
 * "isShowShopCollectGuide" int in the "mPermanent" preferences.
 */
package com.caltatec.eat.series;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.entity.BaseEntity;
import com.entity.ShopDetailEntity;
import com.entity.ShopDetailEntityBack;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.UserListActivity;
import com.caltatec.eat.EatFragment;
import com.caltatec.eat.adapter.ShopDetailAdapter;
import com.caltatec.location.AddrNaviMap;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.dalvelix.RequestCallback;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.network.watch.DialogWatch;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;
import com.util.Phone;
import com.util.PixelDpHelper;
import com.obrora.MyDialog;
import com.obrora.makeramen.RoundImageView;

import java.util.ArrayList;

/**
 * Acts as the click listener for every header row and title-bar button that findView wires with
 * setOnClickListener(this).
 */
public class ShopDetail extends UserListActivity implements View.OnClickListener {
	private RelativeLayout mShopDetailGuideLayout;
	private Button mShopDetailBtn;
	public Button mEatDetailSignUp;
	/**
	 * Holds the latest successful shop response and is replaced on every reload; it stays null
	 * until the first load fills it.
	 */
	public ShopDetailEntityBack mEntity;
	/**
	 * Filled asynchronously by the reverse-geocode callback, and only on Success; until then it is
	 * null when passed to EatFragment.checkIfCan.
	 */
	LBSLocation.CityInfo cityInfo;
	/**
	 * The value "eat_detail" hides the bottom eat bar, and any non-empty value is forwarded as a
	 * URL parameter of the shop request.
	 */
	private String sId;
	private View head_shop_detail;

	private AsyncImageView mShopDetailImg; // 餐厅大图
	private TextView mShopDetailNameTxt; // 店名
	private TextView mShopDetailDistanceTxt; // 距离
	private TextView mShopDetailAddrStr; // 地址
	private TextView mShopDetailPhoneTxt; // 电话
	private TextView mShopDetailEatBtn;
	private TextView mEatDNextBtn;
	private TextView mEatDTitle;
	private RelativeLayout mShopDetailFocusListLayout,mShopDatingListLayout; // 收藏餐厅用户
	/**
	 * Backs the adapter, but nothing in this class adds to it, so the visible content comes from
	 * the header and footer.
	 */
	ArrayList<String> mEatDetailDatas = new ArrayList<String>();
	ShopDetailAdapter mAdapter;
	private RelativeLayout mShopDetailImgLayout,
			mShopRecommendLayout,mShopAddrLayout,mShopCommentLayout;
	private RoundImageView mShopDetailDatingImg;
	private LinearLayout mShopDetailFocusUsersLayout;
	private LayoutInflater mInflater;
	private TextView mShopDetailFocusUserTitleTxt, mShopCommentStr,
			mShopRecommendTxt ,mShopDatingNewestIntro;
	private RatingBar mShopDetailRatingBar;
	private TextView mShopDetailAverPriceTxt;
	private Button mShopDetailBtn1;
	private View mShopDetailBottomView;
	private String shopId;
	private TextView mShopImgCountTt;  //图片
	private View flag_gap1, flag_gap2;
	/**
	 * Holds 0 while the collect guide has not yet been dismissed; checkCollectTipLogic sets the
	 * stored value to 1.
	 */
	private int isShowShopDetailGuide;
	/**
	 * Remembers the request index so the callback can pass it back to onRefreshComplete.
	 */
	private int mWhich;

	@Override
	public void onCreate(Bundle arg0) {
		// Both extras are read before delegating to super.onCreate, so any base-class setup that
		// runs there already sees them.
		shopId = getIntent().getStringExtra("shopId");
		sId = getIntent().getStringExtra("_sid");
		super.onCreate(arg0);
	}

	@Override
	protected int getLayout() {
		return R.layout.shop_detail;
	}

	@Override
	public void findView() {
		mShopDetailBottomView = findViewById(R.id.mShopDetailBottomView);
		mShopDetailEatBtn = (TextView) findViewById(R.id.mShopDetailEatBtn);
		mShopDetailEatBtn.setOnClickListener(this);
		mEatDNextBtn = (TextView) findViewById(R.id.mEatDNextBtn);
		mEatDNextBtn.setOnClickListener(this);
		mEatDTitle = (TextView) findViewById(R.id.mEatDTitle);
		mEatDTitle.setVisibility(View.VISIBLE);
		mEatDTitle.setText(R.string.mEatShopTitleStr);
		findViewById(R.id.mEatDBackBtn).setOnClickListener(this);

		mInflater = LayoutInflater.from(this);
		// The header is inflated without a parent and later attached as a list header in
		// setContentAdapter, so findView must run first or addHeaderView would receive null.
		head_shop_detail = mInflater.inflate(R.layout.shop_detail_header, null);
		
		mShopImgCountTt = (TextView) head_shop_detail
				.findViewById(R.id.mShopImgCountTt);
		mShopCommentStr = (TextView) head_shop_detail
				.findViewById(R.id.mShopCommentStr);
		mShopRecommendTxt = (TextView) head_shop_detail
				.findViewById(R.id.mShopRecommendTxt);
		flag_gap1 = head_shop_detail.findViewById(R.id.flag_gap1);

		flag_gap2 = head_shop_detail.findViewById(R.id.flag_gap2);
		mShopAddrLayout = (RelativeLayout) head_shop_detail
				.findViewById(R.id.mShopAddrLayout);
		mShopAddrLayout.setOnClickListener(this);
		
		mShopCommentLayout = (RelativeLayout) head_shop_detail
				.findViewById(R.id.mShopCommentLayout);
		mShopCommentLayout.setOnClickListener(this);

		mShopRecommendLayout = (RelativeLayout) head_shop_detail
				.findViewById(R.id.mShopRecommendLayout);
		mShopRecommendLayout.setOnClickListener(this);

		mShopDatingListLayout = (RelativeLayout) head_shop_detail
				.findViewById(R.id.mShopDatingListLayout);
		mShopDatingListLayout.setOnClickListener(this);

		mShopDetailFocusListLayout = (RelativeLayout) head_shop_detail
				.findViewById(R.id.mShopDetailFocusListLayout);
		mShopDetailFocusListLayout.setOnClickListener(this);
		mShopDetailFocusUserTitleTxt = (TextView) head_shop_detail
				.findViewById(R.id.mShopDetailFocusUserTitleTxt);
		
		// Only sex 1 and sex 2 change these two labels; any other value, or missing param info,
		// keeps the layout's default texts.
		if (ParamInit.mParamInfo != null)
			switch (ParamInit.mParamInfo.sex) {
			case 1:  //男
				mShopDetailFocusUserTitleTxt.setText("收藏此餐厅的女生");
				mShopDetailEatBtn.setText("就吃这家");
				break;
			case 2: //女
				mShopDetailFocusUserTitleTxt.setText("收藏此餐厅的人");
				mShopDetailEatBtn.setText("我想吃这家");
				break;
			default:
				break;
			}
		mShopDetailDatingImg = (RoundImageView) head_shop_detail
				.findViewById(R.id.mShopDetailDatingImg);
		mShopDatingNewestIntro = (TextView) head_shop_detail
				.findViewById(R.id.mShopDatingNewestIntro);

		mShopDetailFocusUsersLayout = (LinearLayout) head_shop_detail
				.findViewById(R.id.mShopDetailFocusUsersLayout);
		// 餐厅img
		mShopDetailImgLayout = (RelativeLayout) head_shop_detail
				.findViewById(R.id.mShopDetailImgLayout);
		mShopDetailImgLayout.setOnClickListener(this);
		mShopDetailImg = (AsyncImageView) head_shop_detail
				.findViewById(R.id.mShopDetailImg);
		// 餐厅名
		mShopDetailNameTxt = (TextView) head_shop_detail
				.findViewById(R.id.mShopDetailNameTxt);
		mShopDetailAverPriceTxt = (TextView) head_shop_detail
				.findViewById(R.id.mShopDetailAverPriceTxt);
		mShopDetailDistanceTxt = (TextView) head_shop_detail
				.findViewById(R.id.mShopDetailDistanceTxt);
		mShopDetailRatingBar = (RatingBar) head_shop_detail
				.findViewById(R.id.mShopDetailRatingBar);
		// 餐厅详细地址
		mShopDetailAddrStr = (TextView) head_shop_detail
				.findViewById(R.id.mShopDetailAddrStr);
		// 餐厅电话
		mShopDetailPhoneTxt = (TextView) head_shop_detail
				.findViewById(R.id.mShopDetailPhoneTxt);
		RelativeLayout mShopDetailPhoneLayout = (RelativeLayout) head_shop_detail
				.findViewById(R.id.mShopDetailPhoneLayout);
		// At this point the text is whatever the layout supplies; handleShopDetail sets visibility
		// again from the telephone it receives.
		if (TextUtils.isEmpty(mShopDetailPhoneTxt.getText().toString())) {
			mShopDetailPhoneLayout.setVisibility(View.GONE);
		} else {
			mShopDetailPhoneLayout.setVisibility(View.VISIBLE);
		}
		mShopDetailPhoneLayout.setOnClickListener(this);

		// The bar is hidden only for the exact value "eat_detail"; a null or any other value keeps
		// it visible.
		if (!TextUtils.isEmpty(sId) && sId.equals("eat_detail")) {
			// 隐藏底部“我要吃这家”按钮
			mShopDetailBottomView.setVisibility(View.GONE);
		} else {
			mShopDetailBottomView.setVisibility(View.VISIBLE);
		}

		// 餐厅详情中收藏引导
		SharedPreferences mPref = getSharedPreferences("mPermanent",
				MODE_PRIVATE);
		isShowShopDetailGuide = mPref.getInt("isShowShopCollectGuide", 0);
		// The guide is shown only for sex 2 with the flag still 0; otherwise
		// mShopDetailGuideLayout stays null, which is why the follow callback null-checks it.
		if (ParamInit.mParamInfo != null && ParamInit.mParamInfo.sex == 2) {
			if (isShowShopDetailGuide == 0) {
				mShopDetailGuideLayout = (RelativeLayout) findViewById(R.id.mShopDetailGuideLayout);
				mShopDetailGuideLayout.setVisibility(View.VISIBLE);
				mShopDetailGuideLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Tapping anywhere on the overlay dismisses it and records that it has
						// been seen.
						checkCollectTipLogic();
					}

				});
				mShopDetailBtn1 = (Button) findViewById(R.id.mShopDetailBtn1);
				mShopDetailBtn = (Button) findViewById(R.id.mShopDetailBtn);
				mShopDetailBtn.setOnClickListener(this);
			}
		}
	}

	@Override
	public void headRefresh() {
	}

	@Override
	public void setContentAdapter() {
			mAdapter = new ShopDetailAdapter(this, mEatDetailDatas);
			// The header is added before setAdapter, because older ListView versions reject
			// headers added after an adapter has been set.
			mListView.addHeaderView(head_shop_detail);
			mListView.setAdapter(mAdapter);
			View v = LayoutInflater.from(ShopDetail.this).inflate(
					R.layout.eat_list_bottom_blank, null);
			View vv = v.findViewById(R.id.mShopDetailFootView);
			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) vv.getLayoutParams();
			// Gives the footer a fixed height of 80 dp converted to pixels for this screen,
			// leaving blank space at the end of the list.
			l.height = PixelDpHelper.dip2px(this, 80.0F);
			vv.setLayoutParams(l);
			mListView.addFooterView(v);
			// A transparent selector, so tapped rows show no highlight.
			mListView.setSelector(new ColorDrawable(0));
	}

	@Override
	protected boolean isEmpty() {
		return false;
	}

	@Override
	protected void sendRequest(int which) {
		mWhich = which;
		// Only index 0 starts a request; any other index does nothing and never completes a
		// refresh.
		switch (which) {
		case 0:
			getShopDetail();
			break;
		}
	}

	private void getShopDetail() {
		getIntent().getIntExtra("is_add_visit", 0);
		// The extras are re-read on every load, so a reload triggered after a follow toggle uses
		// the same shop.
		shopId = getIntent().getStringExtra("shopId");
		sId = getIntent().getStringExtra("_sid");
		BaseRequest<ShopDetailEntityBack> request = new GsonRequest<ShopDetailEntityBack>(
				"http://api.example/eat/shop") {

			@Override
			public void callback(ShopDetailEntityBack mEntity) {
				Trace.i("BaseRequest", "mEntity: " + mEntity);
				// An ok value of 0 closes the screen; a null entity or a missing shop_info changes
				// nothing except ending the refresh.
				if (mEntity != null && mEntity.ok == 0) {
					ShopDetail.this.finish();
				} else if (mEntity != null && mEntity.shop_info != null) {
					handleShopDetail(mEntity);
				}
				mListView.onRefreshComplete(mWhich);
			}

			@Override
			public void onHasAnyException(VolleyError e) {
				super.onHasAnyException(e);
				Trace.i("BaseRequest", "e.getMessage(): " + e.getMessage());
				Trace.showShortToast(R.string.mNetError);
			}
		}.setClazz(ShopDetailEntityBack.class);
		// shop_id is always sent as a POST parameter, while _sid goes into the URL only when it is
		// non-empty.
		request.addPostParam("shop_id", shopId);
		if (!TextUtils.isEmpty(sId))
			request.addUrlParam("_sid", sId);

		request.setLogAble(true);
		request.setWatch(new DialogWatch<ShopDetailEntityBack>()
				.setDialog(new MyDialog(this, true)));
		request.execute(this);
	}

	private void handleShopDetail(ShopDetailEntityBack mback) {
		mEntity = mback;
		if (mEntity != null && mEntity.shop_info != null) {
			Trace.i("AbstractActivity", "mEntity.shop_info.address: "
					+ mEntity.shop_info.address);
			// Reverse-geocodes the shop's coordinates to a city; the latitude and longitude
			// strings must parse as doubles, or Double.valueOf throws NumberFormatException.
			LbsManager.getInstance().getAddrMode(this,
					Double.valueOf(mEntity.shop_info.latitude),
					Double.valueOf(mEntity.shop_info.longitude),
					new LbsListener() {
						@Override
						public void onComplete(LBSLocation locationInfo,
								LbsListener.LbsResult status) {
							if (status == LbsListener.LbsResult.Success) {
								cityInfo = LBSLocation.changeCity(locationInfo
										.getCity());
							}
						}

						@Override
						public LBSLocation getLocation() {
							return LBSLocation.getNewInstance();
						}
					}, LbsManager.LbsType.CITY);
			mShopDetailImg.setUrl(mEntity.shop_info.photo_url);
			mShopDetailNameTxt.setText(mEntity.shop_info.shop_name);
			mShopDetailAddrStr.setText(mEntity.shop_info.address);
			mShopDetailPhoneTxt.setText(mEntity.shop_info.telephone);
			mShopDetailPhoneTxt.setText(mEntity.shop_info.telephone);
			// Shows the phone row only when a telephone number arrived, correcting the layout-time
			// decision made in findView.
			head_shop_detail.findViewById(R.id.mShopDetailPhoneLayout).setVisibility(
					TextUtils.isEmpty(mEntity.shop_info.telephone) ? View.GONE : View.VISIBLE);

			// Each has_* or is_show_* flag hides its row when it is 0 and shows it for any other
			// value.
			if (mEntity.has_review_list_url == 0) {
				mShopCommentLayout.setVisibility(View.GONE);
			} else {
				mShopCommentLayout.setVisibility(View.VISIBLE);
				mShopCommentStr.setText("网友点评("
						+ mEntity.shop_info.review_count + ")");
			}

			if (mEntity.has_photo_url == 0) {
				mShopRecommendLayout.setVisibility(View.GONE);
			} else {
				mShopRecommendLayout.setVisibility(View.VISIBLE);
				mShopRecommendTxt.setText("推荐菜");
			}
			// isShown also requires every ancestor to be visible, so the divider appears only when
			// both rows show; for example, comments visible with recommend gone leaves gap1
			// hidden.
			if (mShopCommentLayout.isShown() && mShopRecommendLayout.isShown()) {
				flag_gap1.setVisibility(View.VISIBLE);
			} else {
				flag_gap1.setVisibility(View.GONE);
			}

			if (mEntity.is_show_dating == 0) {
				mShopDatingListLayout.setVisibility(View.GONE);
			} else {
				mShopDatingListLayout.setVisibility(View.VISIBLE);
			}
			if (mEntity.is_show_fans == 0) {
				mShopDetailFocusListLayout.setVisibility(View.GONE);
			} else {
				mShopDetailFocusListLayout.setVisibility(View.VISIBLE);
			}
			if (mShopDatingListLayout.isShown()
					&& mShopDetailFocusListLayout.isShown()) {
				flag_gap2.setVisibility(View.VISIBLE);
			} else {
				flag_gap2.setVisibility(View.GONE);
			}

			// Any is_follow other than 1 shows the "like" text with the outlined star.
			if (mEntity.shop_info.is_follow == 1) {
				mEatDNextBtn.setText(R.string.mShopDetailCancelLikeStr);
				mEatDNextBtn.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.collect_star01_2x, 0, 0, 0);
			} else {
				mEatDNextBtn.setText(R.string.mShopDetailLikeStr);
				mEatDNextBtn.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.collect_star02_2x, 0, 0, 0);
			}

			// avg_rating is a string; empty shows as zero, other text must be numeric.
			mShopDetailRatingBar.setRating(TextUtils.isEmpty(mEntity.shop_info.avg_rating) ? 0f : Float
					.valueOf(mEntity.shop_info.avg_rating));
			// avg_price must be an integer string; empty or "0" makes the view INVISIBLE, so it
			// keeps its space, while "58" shows "58" plus the per-person suffix.
			if (!TextUtils.isEmpty(mEntity.shop_info.avg_price)
					&& Integer.valueOf(mEntity.shop_info.avg_price) != 0) {
				mShopDetailAverPriceTxt.setVisibility(View.VISIBLE);
				mShopDetailAverPriceTxt.setText(mEntity.shop_info.avg_price
						+ getString(R.string.person_avg));
			} else {
				mShopDetailAverPriceTxt.setVisibility(View.INVISIBLE);
			}
			// 餐厅距离
			mShopDetailDistanceTxt.setText(mEntity.shop_info.distance);
			// 计算经度纬度之间的距离
			String disStr = LbsManager.getPointDistance(
					Double.valueOf(mEntity.shop_info.latitude),
					Double.valueOf(mEntity.shop_info.longitude));
			// Both an empty result and the "未知" marker hide the distance text instead of showing
			// it.
			if (TextUtils.isEmpty(disStr)) {
				mShopDetailDistanceTxt.setVisibility(View.GONE);
			} else if (TextUtils.equals(disStr, "未知")) { // 计算不出距离时隐藏
				mShopDetailDistanceTxt.setVisibility(View.GONE);
			} else {
				mShopDetailDistanceTxt.setVisibility(View.VISIBLE);
				mShopDetailDistanceTxt.setText(disStr);
			}

			// The %d format requires photo_count to be an integer type; it shows the number of
			// photos on the image overlay.
			mShopImgCountTt.setText(String.format("%d", mEntity.shop_info.photo_count));
			if (mEntity.shop_fans != null && mEntity.shop_fans.size() > 0) {
				// Clearing the row first stops a reload after a follow toggle from duplicating
				// avatars; an empty or null fan list skips this and leaves any earlier avatars in
				// place.
				mShopDetailFocusUsersLayout.removeAllViews();
				for (int j = 0; j < mEntity.shop_fans.size(); j++) {
					View view = LayoutInflater.from(this).inflate(
							R.layout.shop_detail_user_head_view, null);
					AsyncImageView imageView = (AsyncImageView) view
							.findViewById(R.id.small_face);
					imageView.setUrl(mEntity.shop_fans.get(j).face_url);
					mShopDetailFocusUsersLayout.addView(view);
				}
			}

			// Without shop_dating, the intro and the image keep their previous contents.
			if (mEntity.shop_dating != null) {
				mShopDatingNewestIntro.setText(mEntity.shop_dating.intro);
				mShopDetailDatingImg.setUrl(mEntity.shop_dating.face_url);
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mShopDetailEatBtn: // 我要吃这家
			// The permission check receives cityInfo, which may still be null if geocoding has not
			// finished. Only status 1 opens EatPubStep1, passing the returned entity and the shop
			// info bundled under "s".
			EatFragment.checkIfCan(ShopDetail.this, cityInfo,
					new RequestCallback() {

						@Override
						public void requestCompleted(int mStatusType,
								BaseEntity mBack) {
							if (mStatusType == 1) {
								Intent eat1 = new Intent();
								eat1.setClass(ShopDetail.this, EatPubStep1.class);
								eat1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								eat1.putExtra("EatStatusEntityBack", mBack);
								Bundle b = new Bundle();
								b.putSerializable("shop", ShopDetail.this.mEntity.shop_info);
								eat1.putExtra("s", b);
								startActivity(eat1);
							}
						}
					}, true);

			break;
		// The big image and the recommended-dishes row both open the same shop-photo web page.
		case R.id.mShopDetailImgLayout: // 大图 或者 推荐菜
		case R.id.mShopRecommendLayout:
			ScreenManager.showWeb(ShopDetail.this,
					"http://api.example/eat/shop_photo?shop_id=" + shopId, null);
			break;
		case R.id.mShopAddrLayout: // 地址
			// Taps arriving before the first successful load are ignored, because there is no shop
			// to navigate to yet.
			if (mEntity == null || mEntity.shop_info == null)
				break;
			ShopDetailEntity sde = mEntity.shop_info;
			Intent i1 = new Intent();
			i1.setClass(this, AddrNaviMap.class);
			i1.putExtra("mName", sde.shop_name);
			// The coordinates are joined in longitude,latitude order, for example "116.40,39.90".
			i1.putExtra("mLngLat", sde.longitude + "," + sde.latitude);
			startActivity(i1);
			break;
		case R.id.mShopDetailPhoneLayout: // 电话
			// Dials whatever number the phone text view currently shows.
			Phone.showCallDialog(mShopDetailPhoneTxt.getText().toString(),
					ShopDetail.this);
			break;
		case R.id.mShopCommentLayout: // 网友点评
			ScreenManager.showWeb(ShopDetail.this,
					"http://api.example/eat/shop_review?shop_id=" + shopId,
					null);
			break;
		case R.id.mShopDatingListLayout:
			Intent iii = new Intent();
			iii.setClass(this, ShopDatingList.class);
			iii.putExtra("shopId", shopId);
			startActivity(iii);
			break;
		case R.id.mShopDetailFocusListLayout: // 收藏餐厅的用户
			Intent i = new Intent();
			i.setClass(this, ShopFocusUserList.class);
			i.putExtra("shopId", shopId);
			startActivity(i);
			break;
		// Dismisses the guide and shows the "cancel like" state right away; the reload after a
		// successful follow then resets the button from is_follow.
		case R.id.mShopDetailBtn: // 引导页--收藏餐厅
			checkCollectTipLogic();
			mEatDNextBtn.setText(R.string.mShopDetailCancelLikeStr);
			mEatDNextBtn.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.collect_star01_2x, 0, 0, 0);
			handleShopAltitude();
			break;
		case R.id.mEatDBackBtn:
			finish();
			break;
		case R.id.mEatDNextBtn: // 收藏按钮
			handleShopAltitude();
			break;

		}
	}

	/**
	 * 收藏或取消对该餐厅的关注
	 */
	private void handleShopAltitude() {
		// The request carries only shop_id, so this code does not choose between following and
		// unfollowing; after ok 1 it hides any visible guide and reloads the details, which
		// refreshes the button.
		BaseRequest<BaseEntity> request = new GsonRequest<BaseEntity>(
				"http://api.example/eat/follow_shop") {
			@Override
			public void callback(BaseEntity json) {
				// Any ok value other than 1, or a null response, leaves the screen unchanged.
				if (json != null && json.ok == 1) {
					if (mShopDetailGuideLayout != null
							&& mShopDetailGuideLayout.isShown()) {
						mShopDetailGuideLayout.setVisibility(View.GONE);
					}
					getShopDetail();
				}
			}
		}.setClazz(BaseEntity.class);
		request.setWatch(new DialogWatch<BaseEntity>()
				.setDialog(new MyDialog(this, true)));
		request.addPostParam("shop_id", shopId);
		request.setWatch(new DialogWatch<BaseEntity>()
				.setDialog(mProDialog));
		request.execute(this);
	}

	/**
	 * This must only be called after findView has found the guide layout, because
	 * mShopDetailGuideLayout is dereferenced without a check.
	 */
	public void checkCollectTipLogic() {
		mShopDetailGuideLayout.setVisibility(View.GONE);
		SharedPreferences mPref = getSharedPreferences("mPermanent",
				MODE_PRIVATE);
		// The flag is written only on its first change, and commit stores it synchronously, so the
		// guide stays hidden on later visits.
		if (mPref.getInt("isShowShopCollectGuide", 0) == 0) {
			mPref.edit().putInt("isShowShopCollectGuide", 1).commit();
		}
	}
}
