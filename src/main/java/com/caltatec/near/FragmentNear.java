/*
 * Shows a paged grid of users, three per row, in one of two modes: online users or nearby users.
 * `sendRequest` first resolves province and city through `LbsManager` if they are missing, then
 * `handleRequest` asks `NearNet` for a first page or the next page, passing the `mPostData` filter
 * string. `NearNet` reports back through `requestCompleted`, which passes results for the current
 * mode to `bornOnLineList` or `bornNearList`. Those update the VIP lock, header and filter texts,
 * then call `showUsers`, which appends to that mode's flat list, regroups it into rows and copies
 * the rows into the adapter list. The filter screen returns through `onActivityResult`, which
 * switches mode and restarts the refresh.
 */
package com.caltatec.near;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.conts.IntPools;
import com.db.XmlDB;
import com.entity.BaseEntity;
import com.entity.NearBack;
import com.entity.NearEntity;
import com.entity.NearUserListEntity;
import com.entity.ParamMenuItem;
import com.entity.UserType;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.BasicListFragment;
import com.caltatec.main.Home;
import com.caltatec.near.adapter.NearAdapter;
import com.caltatec.near.factory.NearNet;
import com.caltatec.visit.factory.TopUserHelper;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.dalvelix.RequestCallback;
import com.solnevel.framework.util.Trace;
import com.util.AreaJsonHelper;
import com.util.ClickHelper;
import com.util.PixelDpHelper;
import com.util.TimeHelper;
import com.util.UtilNear;
import com.obrora.list.PullToRefreshView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近的人fragment.
 */
public class FragmentNear extends BasicListFragment implements View.OnClickListener, RequestCallback {
	/**
	 * Tag used for every `Trace` log line in this class.
	 */
	public static final String TAG = "Near";
	/** 在线用户列表. */
	public static final int OnLineType = 0;
	/** 附近用户列表. */
	public static final int NearbyType = 1;

	/**
	 * Read from the "mPermanent" preferences in `findView`; 0 means the guide overlay has not been
	 * shown yet.
	 */
	private int				isShowGuide;
	private RelativeLayout 	mBackLayout;
	public Button 			mMenuLetBtn;
	public RelativeLayout 	mKissGuideLayout;
	
	private String 					mTitleStr;
	private NearAdapter 			mAdapter;
	private AsyncImageView 			mBanner;
	private LayoutInflater 			mInflater;
	private TextView 				mNextBtn;
	/** show left menu. */
	private Button 					mMenuBtn;
	/**
	 * `onResume` sets this to 1 on the first resume, so the automatic `startRefresh` runs once per
	 * instance.
	 */
	public int isNew = 0;
	/** scroll view. */
	private HorizontalScrollView 	mScrollMy;
	public LinearLayout 			mScrollLayout;
	/** head of list. */
	private View  					mTopScrollView;
	/** pin status show layout. */
	private View  					mTopPinView;
	private View  					mTopPinFloatView;
	/** 在线用户的性别、视频过滤，-1 表示全部. */
	public int onLineSex = -1;
	/**
	 * Set to -1 together with `onLineSex` when the header reset button clears the online filter.
	 */
	public int onLineVideo;
	/** 附近的人的性别、视频过滤. */
	public int nearSex;
	/**
	 * Nearby video filter, starting at -1; the header reset button leaves it unchanged.
	 */
	public int nearVideo = -1;
	/** 0:OnLine, 1:Nearby. */
	public int mShowType = 0;
	/** 筛选提交的参数. */
	public String mPostData, nearPart, onLinePart;
	/** 得到当前的城市信息. */
	public String mProv, mCity;
	/** 定位得到的经纬度. */
	public double lat, lng;
	/**
	 * Static, so the flag set by pressing the guide button is shared across all instances of this
	 * fragment.
	 */
	public static boolean mMenuLetBtnClicked = false;
	/** 过滤条件 */
	public static String mFilterStr, mFilterDefault;
	/**
	 * Public field with no reads or writes in this class.
	 */
	public String mNearPleasedPart;
	/** new filter.*/
	public TextView mFilterHeadTxt, mFilterHeadTxtBtn, mFilterPinTxt, mFilterPinTxtBtn;
	private TextView mVipCode;
	public Button mNewFilterBtn;
	private Button mIgnore, mUpVip, mWantShow;

	/**
	 * Paging cursor for the online list: cleared before a first-page request and replaced from
	 * each response's `last_id` in `showUsers`.
	 */
	public String mLastId = "";
	/**
	 * Paging cursors for the nearby list: cleared before a first-page request and set from
	 * `last_index` and `last_uid_str` in `showUsers`.
	 */
	public String mLastIndex, mLastUid;
	/**
	 * Rows handed to `NearAdapter`. `showUsers` refills this same object instead of replacing it,
	 * so `notifyDataSetChanged` on the adapter sees the new rows.
	 */
	private ArrayList<ArrayList<NearEntity>> mList = new ArrayList<ArrayList<NearEntity>>();
	/**
	 * Source for `loadFromLocal`, which dereferences it without a null check, so it must be set
	 * before that call.
	 */
	public NearUserListEntity mEntity;
	private NearNet mNearNet;
	public UserType mUserType;
	private RelativeLayout mVipLockLayout;
	
	/**
	 * All nearby users received so far, flat; `mNearbyShowList` holds the same users grouped into
	 * rows of three.
	 */
	private ArrayList<NearEntity> mNearbyUserList = new ArrayList<NearEntity>();
	private ArrayList<ArrayList<NearEntity>> mNearbyShowList = new ArrayList<ArrayList<NearEntity>>();
	
	/**
	 * Filled in `findView` from the province and city resource arrays.
	 */
	ArrayList<String> mProvList = new ArrayList<String>();
	ArrayList<ArrayList<String>> mCityList = new ArrayList<ArrayList<String>>();
	
	/**
	 * All online users received so far, flat; `mOnLineShowList` holds them grouped into rows of
	 * three.
	 */
	private ArrayList<NearEntity> mOnLineUserList = new ArrayList<NearEntity>();
	private ArrayList<ArrayList<NearEntity>> mOnLineShowList = new ArrayList<ArrayList<NearEntity>>();
	
	String html = "<h1>text3:</h1><font color='#00FF00'>the content is hehe</font><br><a href='http://www.google.com'>link to google~~~</a>";
	
	@Override
	protected RelativeLayout getLayout(LayoutInflater inflater) {
		return (RelativeLayout) inflater.inflate(R.layout.near, null);
	}

	@Override
	protected boolean isEmpty() {
		// Checks the flat list of the current mode; an unknown mode falls back to the online list.
		boolean empty = true;
		switch (mShowType) {
			case OnLineType:
				empty = mOnLineUserList.size() == 0;
			break;
			case NearbyType:
				empty = mNearbyUserList.size() == 0;
				break;
			default:
				empty = mOnLineUserList.size() == 0;
			break;
		}
		return empty;
	}
	
	@Override
	public void sendRequest(int which) {
		// `mWhich` (0 for first page, 1 for next page) is read later by `handleRequest`, the
		// `born*` methods and `onRefreshComplete`, so it must be stored before any request starts.
		mWhich = which;
		// Once both province and city are known, the location lookup is skipped for all later
		// requests.
		if (!TextUtils.isEmpty(mProv) && !TextUtils.isEmpty(mCity)) {
			handleRequest();
		} else {
			LbsManager.getInstance().getLocation(getActivity(), new LbsListener() {
				
				@Override
				public void onComplete(LBSLocation locationInfo, LbsListener.LbsResult result) {
					// `handleRequest` runs whatever the lookup returns. If no city comes back,
					// `mProv` and `mCity` keep their earlier values, which may still be empty.
					LBSLocation.CityInfo cityInfo = locationInfo.getCity();
					Trace.i(TAG, "cityInfo: " + cityInfo);
					LBSLocation.Location mLoc = locationInfo.getLocation();
					if (cityInfo != null && !TextUtils.isEmpty(cityInfo.city)) {
						mProv = cityInfo.prov;
						mCity = cityInfo.city;
					}
					// Coordinates are taken only when both are positive, so a zero from a failed
					// fix leaves the previous `lat` and `lng` in place.
					if (mLoc != null && mLoc.latitude > 0 && mLoc.longitude > 0) {
						lat = mLoc.latitude;
						lng = mLoc.longitude;
					}
					
					Trace.i(TAG, "mProv: " + mProv);
					Trace.i(TAG, "mCity: " + mCity);
					Trace.i(TAG, "lat: " + lat);
					Trace.i(TAG, "lng: " + lng);
					
					handleRequest();
				}
				
				@Override
				public Activity getActivity4Dialog() {
					return getActivity();
				}
			}); 
		}
	}
	
	public void handleRequest() {
		// Case 0 records the refresh time under "UserRefresh" and clears the current mode's
		// cursors before the request. Case 1 keeps the cursors so the next page follows on from
		// the last one.
		switch (mWhich) {
			// 首次刷新
			case 0:
				XmlDB.getInstance(getActivity()).saveKey("UserRefresh", String.valueOf(TimeHelper.getCurrentTime()));
				switch (mShowType) {
					case OnLineType:
						mLastId = "";
						mNearNet.getOnLineList(mPostData);
						break;
					case NearbyType:
						mLastUid = "";
						mLastIndex = "";
						mNearNet.getNearList(mPostData);
						break;
					default:
						break;
				}
			break;
			// 加载下一页
			case 1:
				switch (mShowType) {
					case OnLineType:
						mNearNet.getOnLineList(mPostData);
						break;
					case NearbyType:
						mNearNet.getNearList(mPostData);
						break;
					default:
						break;
				}
			break;
			default:
				break;
		}
	}
	
	@Override
	public void findView() {
		mMenuLetBtn = (Button)mRootView.findViewById(R.id.mMenuLetBtn);
		mMenuLetBtn.setOnClickListener(this);
		
		mKissGuideLayout = (RelativeLayout)mRootView.findViewById(R.id.mKissGuideLayout);
		// Returning true consumes every touch, so views under the guide overlay cannot be reached
		// while it is shown.
		mKissGuideLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		Activity mAct = getActivity();
		if (mAct != null) {
			isShowGuide = mAct.getSharedPreferences("mPermanent", Activity.MODE_PRIVATE).getInt("isShowGuide", 0);
		}
		
		mBackLayout = (RelativeLayout)mRootView.findViewById(R.id.mBackLayout);
		// On first display the flag is stored as 1 right away, so the guide appears only once even
		// if the user leaves without dismissing it.
		if (isShowGuide == 0) {
			Activity act = getActivity();
			if (act != null) {
				SharedPreferences pref = act.getSharedPreferences("mPermanent", Activity.MODE_PRIVATE);
				pref.edit().putInt("isShowGuide", 1).commit();
			}
			
			// 引导显示期间禁止滑出菜单
			if (getActivity() != null)
				((Home)getActivity()).slidingMenu.setTouchModeAbove(2);
			
			// The back layout stays hidden until the guide button restores it in `onClick`.
			mKissGuideLayout.setVisibility(View.VISIBLE);
			mBackLayout.setVisibility(View.INVISIBLE);
		}
		
		mProvList = AreaJsonHelper.initProvs(getActivity().getResources().getStringArray(R.array.province));
		mCityList = AreaJsonHelper.initCities(getActivity().getResources().getStringArray(R.array.city));
		
		mBanner = (AsyncImageView)mRootView.findViewById(R.id.mBanner);
		mBanner.setOnClickListener(this);
		// 显示消息总数
		mHomeMsgNum = (TextView) mRootView.findViewById(R.id.mHomeMsgNum);
		
		TextView mTitle = (TextView)mRootView.findViewById(R.id.mTitle);
		// `mTitleStr` comes from `initParam`, so that has to be called before `findView` for the
		// title to show.
		mTitle.setText(mTitleStr);
		mTitle.setVisibility(View.VISIBLE);
		
		mNextBtn = (TextView)mRootView.findViewById(R.id.mNextBtn);
		mNextBtn.setText(R.string.mFilterStr);
		mNextBtn.setOnClickListener(this);
		
		mMenuBtn = (Button)mRootView.findViewById(R.id.mMenuBtn);
		mMenuBtn.setOnClickListener(this);
		
		mInflater = LayoutInflater.from(getActivity());
		// The top-user strip and the filter bar are inflated without a parent because
		// `setContentAdapter` adds them to the list as headers.
		mTopScrollView = mInflater.inflate(R.layout.head_scroll, null);
		mScrollLayout = (LinearLayout)mTopScrollView.findViewById(R.id.mScrollLayout);
		
		mTopPinView = (RelativeLayout)mInflater.inflate(R.layout.near_head_item, null);
		mFilterHeadTxt = (TextView)mTopPinView.findViewById(R.id.mFilterHeadTxt);
		mFilterHeadTxtBtn = (TextView)mTopPinView.findViewById(R.id.mFilterHeadTxtBtn);
		// Clears only the online filters and the post data, then forces online mode with a
		// first-page request, whichever mode was active.
		mFilterHeadTxtBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 清除过滤条件，重新加载在线列表
				onLineSex = -1;
				onLineVideo = -1;
				mPostData = "";
				mShowType = OnLineType;
				sendRequest(0);
			}
		});
		
		// The list is passed only for layout parameters (attach is false); the view becomes the
		// pinned copy of the filter bar.
		mTopPinFloatView = (RelativeLayout)mInflater.inflate(R.layout.near_head_item1, mListView, false);
		mFilterPinTxt = (TextView)mTopPinFloatView.findViewById(R.id.mFilterPinTxt);
		mFilterPinTxtBtn = (TextView)mTopPinFloatView.findViewById(R.id.mFilterPinTxtBtn);

		mIgnore = (Button)mRootView.findViewById(R.id.mIgnore);
		mIgnore.setOnClickListener(this);
		
		mUpVip = (Button)mRootView.findViewById(R.id.mUpVip);
		mUpVip.setOnClickListener(this);
		
		mScrollMy = (HorizontalScrollView)mTopScrollView.findViewById(R.id.mScrollMy);
		mWantShow = (Button)mTopScrollView.findViewById(R.id.mWantShow);
		mWantShow.setOnClickListener(this);
		// VIP信息
		mVipCode = (TextView)mRootView.findViewById(R.id.mVipCode);
		mVipLockLayout = (RelativeLayout) mRootView.findViewById(R.id.mVipLockLayout);
		// ARGB colour with alpha 0x7F, giving a half-transparent black layer over the locked
		// content.
		mVipLockLayout.setBackgroundColor(Color.parseColor("#7F000000"));
		
		// 设置Vip锁区域触摸事件失效
		mVipLockLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// `NearNet` gets this fragment as its callback, so every response arrives in
		// `requestCompleted`.
		mNearNet = new NearNet(this);
		mNearNet.setCallBackListener(this);
	}

	@Override
	public void setContentAdapter() {

		// `setContentAdapter` uses the header views built in `findView`, so `findView` must
		// already have run.
		mAdapter = new NearAdapter(getActivity(), mList);
		// The header order is the top-user strip first, then the filter bar.
		mListView.addHeaderView(mTopScrollView);
		mListView.addHeaderView(mTopPinView);
		mListView.setAdapter(mAdapter);
		mListView.setPinnedHeaderView(mTopPinFloatView);
		// A zero colour drawable is fully transparent, so tapped rows show no highlight.
		mListView.setSelector(new ColorDrawable(0));
		mListView.setOnLastItemVisibleListener(new PullToRefreshView.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Any error text from a failed load is cleared before asking the list for the next
				// page.
				mListView.clearErrorDescription();
				mListView.getLastPageData();
			}
		});
	}
	
	public void initParam(ParamMenuItem mItem) {
		if (mItem != null && mItem.data != null) {
			mTitleStr = mItem.data.title;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Later resumes only update the tips and do not refetch the list.
		if (isNew == 0) {
			isNew = 1;
			startRefresh();
		}
		refreshTips();
	}
	/**
	 * 没有本地数据或要求走网络时，刷新用户列表.
	 *
	 * @param mType
	 * @param showNet
	 */
	public void getUsers(int mType, boolean showNet) {
		switch (mType) {
			case OnLineType:
				// The refresh animation starts at the top when the caller forces the network or no
				// cached file exists for this mode; otherwise nothing happens.
				if (showNet || !UtilNear.isExisted(UtilNear.mOnLineName)) {
					// 显示动画
					mListView.setSelection(0);
					mListView.initRefresh(0);
				}
			break;
			case NearbyType:
				if (showNet || !UtilNear.isExisted(UtilNear.mNearbyName)) {
					// 显示动画
					mListView.setSelection(0);
					mListView.initRefresh(0);
				}
				break;
		}
	}
	
	public void loadFromLocal(int mType) {
		// Only the flat list is cleared; `initAdapterData` inside `showUsers` clears and rebuilds
		// the rows anyway.
		mListView.removeFooterView();
		switch (mType) {
			case OnLineType:
				mOnLineUserList.clear();
				mUserType = new UserType();
				mUserType.isVideo = mEntity.getIsVideo();
				mUserType.mSex = mEntity.getmSex();
				mUserType.mPage = mEntity.getmPage();
				mUserType.mProv = mEntity.getmProv();
				mUserType.has_more = mEntity.getHas_more();
				showUsers(mType, mUserType, mEntity.getmUserList());
			break;
			case NearbyType:
				mNearbyUserList.clear();
				mUserType = new UserType();
				mUserType.isVideo = mEntity.getIsVideo();
				mUserType.mSex = mEntity.getmSex();
				mUserType.mPage = mEntity.getmPage();
				mUserType.mProv = mEntity.getmProv();
				mUserType.has_more = mEntity.getHas_more();
				showUsers(mType, mUserType, mEntity.getmUserList());
				break;
		}
		mListView.setSelection(0);
	}
	
	@Override
	public void onClick(View v) {
		// The animation plays on every click, including fast repeats that the next check then
		// ignores.
		v.startAnimation(IntPools.getAlphaAnim());
		if (!ClickHelper.isFastDoubleClick()) {
			switch (v.getId()) {
				case R.id.mNextBtn:
					/** 筛选过滤数据 */
					if (TextUtils.isEmpty(mPostData)) {
						mPostData = "";
					}
					// Example: empty `mPostData`, online mode, province P and city C gives
					// "&type=online&loc_prov=P&loc_city=C", which is stored back and sent to the
					// filter page with request code 10.
					StringBuilder b = new StringBuilder(mPostData);
					b.append("&type=");
					switch (mShowType) {
						case OnLineType:
							b.append("online");
							break;
						case NearbyType:
							b.append("nearby");
							break;
					}
					
					if (!TextUtils.isEmpty(mProv)) {
						b.append("&loc_prov=");
						b.append(mProv);
					}
					if (!TextUtils.isEmpty(mCity)) {
						b.append("&loc_city=");
						b.append(mCity);
					}
					mPostData = b.toString();
					ScreenManager.showFeedbackWeb(getActivity(), "http://mapi.app.example/search/filter_user",
							mPostData, 10);
				break;
				case R.id.mBanner:
					// The banner's tag is the ad link set in `initTopUserList`; without an ad, the
					// click does nothing.
					if (v.getTag() != null) {
						ScreenManager.showWeb(getActivity(), v.getTag().toString(), null);
					}
					break;
				case R.id.mWantShow:
					if (v.getTag() != null) {
						ScreenManager.showWeb(getActivity(), v.getTag().toString(), null, false);
					}
					break;
				case R.id.mMenuLetBtn:
					// Opens the menu, restores the sliding touch mode that the guide blocked, and
					// swaps the guide overlay back to the normal layout.
					mMenuLetBtnClicked = true;
					v.startAnimation(IntPools.getAlphaAnim());
					if (getActivity() != null && ((Home)getActivity()).slidingMenu != null) {
						((Home)getActivity()).slidingMenu.showMenu();
						((Home)getActivity()).slidingMenu.setTouchModeAbove(0);
					}
					mKissGuideLayout.setVisibility(View.GONE);
					mBackLayout.setVisibility(View.VISIBLE);
				break;
				case R.id.mUpVip:
					// The tag is the `vip_url` stored when a response reports `need_vip`.
					if (v.getTag() != null) {
						ScreenManager.showFeedbackWeb(getActivity(), v.getTag().toString(), "", 10);
					}
					break;
				case R.id.mIgnore:
					// 去掉 part 相关的过滤条件后重新加载
					if (TextUtils.isEmpty(mPostData)) 
						return;
						
					// Drops every "&"-separated piece whose key or value contains "part". Trace
					// for "sex=1&nearpart=2&x=3": "sex=1&" is kept, "nearpart=2" is skipped, and
					// "x=3" is appended without a separator, giving "sex=1&x=3".
					String[] ms = mPostData.split("&");
					
					b = new StringBuilder();
					
					for (int i = 0; i < ms.length; i++) {
						if (!ms[i].contains("part")) {
							b.append(ms[i]);
							if (i != ms.length - 1) {
								b.append("&");
							}
						}
					}
					mPostData = b.toString();
					mListView.setSelection(0);
					mListView.initRefresh(0);
					break;
				case R.id.mMenuBtn:
					Trace.i(TAG, "mMenuBtn clicked.");
					if (getActivity() != null && ((Home)getActivity()).slidingMenu != null) {
						((Home)getActivity()).slidingMenu.showMenu();
					}
				break;
			}
		}
	}

	public void initAdapterData(ArrayList<ArrayList<NearEntity>> mShowList, ArrayList<NearEntity> list) {
		// Row count is the size divided by 3, rounded up. Example: 7 users gives 2 + 1 = 3 rows
		// holding 3, 3 and 1; an empty list gives no rows.
		int row = list.size() / 3 + (list.size() % 3 != 0 ? 1 : 0);
		mShowList.clear();
		for (int i = 0; i < row; i++) {
			ArrayList<NearEntity> l = new ArrayList<NearEntity>();
			mShowList.add(l);
		}
		
		int i = 0;
		for (int j = 0; j < list.size(); j++) {
			mShowList.get(i).add(list.get(j));
			// After the third user of a row (index 2, 5, 8 and so on) filling moves to the next
			// row.
			if (j % 3 == 2)
				i++;
		}
	}
	/**
	 * OnLine list data.
	 *
	 * @param mBack
	 */
	public void bornOnLineList(NearBack mBack) {
		// Responses that are null or have `ok` other than 1 skip all updates, but the refresh
		// still ends below.
		if (mBack != null && mBack.ok == 1) {
			// 隐藏vip锁
			mVipLockLayout.setVisibility(View.GONE);
			// 如果vip没有开通
			if (mBack.need_vip == 1) {
				// 显示vip锁
				mVipLockLayout.setVisibility(View.VISIBLE);
				Trace.i(TAG, "mBack.vip_code: " + mBack.vip_code);
				if (!TextUtils.isEmpty(mBack.vip_code)) {
					mVipCode.setText(Html.fromHtml(mBack.vip_code));
				}
				
				mUpVip.setTag(mBack.vip_url);
			}
			
			// On a first page the header is rebuilt and both lists are emptied before appending,
			// so the page replaces old data; a next page is appended.
			switch (mWhich) {
				case 0:
					// head init
					initTopUserList(mBack);
					mOnLineUserList.clear();
					mOnLineShowList.clear();
					break;
			}
			Trace.i(TAG, "mBack.list.size(): " + mBack.list.size());
			// Carries `has_more` and the new `last_id` cursor into `showUsers`.
			mUserType = new UserType();
			mUserType.mSex = onLineSex;
			mUserType.has_more = mBack.has_more;
			mUserType.mLastId = mBack.last_id;
			
			showUsers(OnLineType, mUserType, mBack.list);
			
			// Stored in static fields and shown in both the inline and the pinned filter bar so
			// they always match.
			mFilterStr = mBack.filter_str;
			mFilterDefault = mBack.filter_button;
			
			mFilterHeadTxt.setText(mFilterStr);
			mFilterHeadTxtBtn.setText(mFilterDefault);
			mFilterPinTxt.setText(mFilterStr);
			mFilterPinTxtBtn.setText(mFilterDefault);
		}

		// Runs for any response, so the refresh indicator stops and the empty image reflects the
		// current mode.
		mListView.onRefreshComplete(mWhich);
		showNoneImage(isEmpty(), R.string.mNearUserEmpty, PixelDpHelper.dip2px(getActivity(), 50.0F));
	}
	/**
	 * Nearby list data.
	 *
	 * @param mBack
	 */
	public void bornNearList(NearBack mBack) {
		// Same flow as `bornOnLineList`, but it carries the nearby cursors `last_index` and
		// `last_uid_str` instead of `last_id`.
		if (mBack != null && mBack.ok == 1) {
			// 隐藏vip锁
			mVipLockLayout.setVisibility(View.GONE);
			// 如果vip没有开通
			if (mBack.need_vip == 1) {
				// 显示vip锁
				mVipLockLayout.setVisibility(View.VISIBLE);
				Trace.i(TAG, "mBack.vip_code: " + mBack.vip_code);
				if (!TextUtils.isEmpty(mBack.vip_code)) {
					mVipCode.setText(Html.fromHtml(mBack.vip_code));
				}
				
				mUpVip.setTag(mBack.vip_url);
			}
			
			switch (mWhich) {
				case 0:
					// head init
					initTopUserList(mBack);
					mNearbyUserList.clear();
					mNearbyShowList.clear();
					break;
			}
			mUserType = new UserType();
			// These cursors become `mLastIndex` and `mLastUid` in `showUsers`, for use by the
			// next-page request.
			mUserType.last_index = mBack.last_index;
			mUserType.last_uid_str = mBack.last_uid_str;
			mUserType.has_more = mBack.has_more;
			showUsers(NearbyType, mUserType, mBack.list);
			
			mFilterStr = mBack.filter_str;
			mFilterDefault = mBack.filter_button;
			
			mFilterHeadTxt.setText(mFilterStr);
			mFilterHeadTxtBtn.setText(mFilterDefault);
			mFilterPinTxt.setText(mFilterStr);
			mFilterPinTxtBtn.setText(mFilterDefault);

		}

		mListView.onRefreshComplete(mWhich);
		showNoneImage(isEmpty(), R.string.mNearUserEmpty, PixelDpHelper.dip2px(getActivity(), 50.0F));
	}

	/**
	 * 把用户加到顶部头像列表的最前面，已有的同一用户先移除.
	 */
	public void refreshTopUsers(String mUser) {
		try {
			// The JSON must contain "uid" and "face_url". A `JSONException` ends the method after
			// any removal already done, without adding the new avatar.
			JSONObject j = new JSONObject(mUser);
			
			for (int i = 0; i < mScrollLayout.getChildCount(); i++) {
				AsyncImageView v = (AsyncImageView)((RelativeLayout)mScrollLayout.getChildAt(i)).findViewById(R.id.mTop);
				// The uid is compared with each avatar's tag, which holds the uid of that avatar.
				if (v != null
						&& TextUtils.equals(v.getTag().toString(), j.getString("uid"))) {
					mScrollLayout.removeViewAt(i);
				}
			}
			
			RelativeLayout mHead = (RelativeLayout)LayoutInflater.from(getActivity()).
					inflate(R.layout.acts_head_item, null);
			AsyncImageView v = (AsyncImageView)mHead.findViewById(R.id.mTop);
			v.setUrl(j.getString("face_url"));
			v.setTag(j.getString("uid"));
			
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					v.startAnimation(IntPools.getAlphaAnim());
					ScreenManager.showWeb(getActivity(), "http://mapi.app.example/home/index?uid=" + v.getTag().toString(), null);
				}
			});
			
			// Index 0 puts the avatar first in the strip.
			mScrollLayout.addView(mHead, 0);

			// Posted so the scroll runs after the new child has been laid out, bringing the first
			// avatar into view.
			mScrollMy.post(new Runnable() {
				
				@Override
				public void run() {
					mScrollMy.scrollTo(0, 0);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 初始化顶部用户列表和底部广告.
	 */
	public void initTopUserList(NearBack mBack) {
		// The helper needs the activity, so nothing is built once the fragment is detached.
		if (mBack == null || getActivity() == null) {
			return;
		}
		TopUserHelper.initTopUserList(getActivity(), mScrollLayout, mBack.top_user_list);
		// An empty URL keeps the previous tag on the "want show" button.
		if (!TextUtils.isEmpty(mBack.top_user_url)) {
			mWantShow.setTag(mBack.top_user_url);
		}
		// 显示广告
		if (mBack.bottom_ad != null && !TextUtils.isEmpty(mBack.bottom_ad.img_url)) {
			mBanner.setUrl(mBack.bottom_ad.img_url);
			mBanner.setTag(mBack.bottom_ad.link_url);
			mBanner.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 有更多数据，还没有更多的数据了.
	 *
	 * 0:没有更多的数据，需要隐藏底部的布局；<br/>
	 * 1:有更多的数据，需要显示底部的布局；<br/>
	 *
	 */
	public void showUsers(int mType, UserType mUserType, ArrayList<NearEntity> mUsers) {
		switch (mType) {
			case OnLineType:
				mLastId = mUserType.mLastId;
				// The footer is removed first, so at most one exists, and it is added back only
				// when `has_more` is 1.
				mListView.removeFooterView();
				if (mUserType.has_more == 1) {
					mListView.addFooterView();
				}
				/** 每三个用户组成一行 */
				if (mUsers != null) {
					mOnLineUserList.addAll(mUsers);
					initAdapterData(mOnLineShowList, mOnLineUserList);
				}
				mList.clear();
				mList.addAll(mOnLineShowList);
				mAdapter.notifyDataSetChanged();
			break;
			case NearbyType:
				/** 初始化需要显示的数据. */
				mLastIndex = mUserType.last_index;
				mLastUid = mUserType.last_uid_str;

				mListView.removeFooterView();
				if (mUserType.has_more == 1) {
					mListView.addFooterView();
				}
				
				/** 每三个用户组成一行 */
				if (mUsers != null) {
					mNearbyUserList.addAll(mUsers);
				}
				initAdapterData(mNearbyShowList, mNearbyUserList);
				
				mList.clear();
				mList.addAll(mNearbyShowList);
				mAdapter.notifyDataSetChanged();
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, final int resultCode, Intent data) {
		// Neither the request code nor the result code is checked; any result carrying "json" is
		// parsed.
		if (data == null || data.getStringExtra("json") == null) return;
		try {
			JSONObject j = new JSONObject(data.getStringExtra("json"));
			// Only the types "online" and "nearby" are handled; each replaces `mPostData`,
			// switches mode and restarts the list from the top, and other types are ignored.
			if (TextUtils.equals("online", j.getString("type"))) {
				mPostData = j.getString("postData");
				Trace.i(TAG, "mPostData in online: " + mPostData);
				mShowType = OnLineType;
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mListView.setSelection(0);
						mListView.initRefresh(0);
					}
				});
			} else if (TextUtils.equals("nearby", j.getString("type"))) {
				mPostData = j.getString("postData");
				mShowType = NearbyType;
				Trace.i(TAG, "mPostData in nearby: " + mPostData);
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mListView.setSelection(0);
						mListView.initRefresh(0);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
   }

	@Override
	public void requestCompleted(int mType, BaseEntity mBack) {
		// Codes 1 and 3 carry online and nearby data; codes 2 and 4 stop the refresh and show a
		// network error toast, and code 2 also puts the error text on the list.
		switch (mType) {
		// 1: 在线列表返回，3: 附近列表返回；与当前显示类型不符时只结束刷新
			case 1:
				// A response for the mode that is not showing, for example after the user switched
				// modes mid-request, is dropped, and only the refresh is ended.
				if (mShowType != OnLineType) {
					mListView.onRefreshComplete(mWhich);
					return;
				}
				if (mBack != null) {
					bornOnLineList((NearBack)mBack);
				}
			break;
			case 2:
				mListView.onRefreshComplete(mWhich);
				mListView.showErrorDescription();
				Trace.showShortToast(R.string.mNetError);
			break;
			case 3:
				if (mShowType != NearbyType) {
					mListView.onRefreshComplete(mWhich);
					return;
				}
				if (mBack != null) {
					bornNearList((NearBack)mBack);
				}
			break;
			case 4:
				// 请求失败
				Trace.showShortToast(R.string.mNetError);
				mListView.onRefreshComplete(mWhich);
			break;
			default:
				break;
		}
	}
}
