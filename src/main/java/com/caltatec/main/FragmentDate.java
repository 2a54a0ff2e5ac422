/*
 * Shows a paged list of Date entries loaded through HomeNet from a URL taken from a menu item.
 * Above the list sit a banner, a horizontal strip of top-user avatars and a three-tab filter bar
 * (left, middle, right). sendRequest with tag 0 starts a fresh load: it needs a province and city,
 * fetched through a location lookup when not yet known, and handleRequest then adds the location
 * parameters. Tag 1 asks for the next page. requestCompleted refills or appends mItems, sets the
 * publish button and header views, and copies the server's filter values back into the right tab's
 * Sign. Filter choices rebuild the shared mParams map in filterGo and restart the list, and result
 * handling relies on the header and tab views that findView creates.
 */
package com.caltatec.main;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.conts.IntPools;
import com.conts.StringPools;
import com.db.XmlDB;
import com.entity.BaseEntity;
import com.entity.Date;
import com.entity.DateBack;
import com.entity.DateTitle;
import com.entity.ParamMenuItem;
import com.entity.ParamSort;
import com.entity.Sign;
import com.google.gson.Gson;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.BasicListFragment;
import com.caltatec.main.adapter.DateAdapter;
import com.caltatec.main.factory.HomeNet;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.dalvelix.OnSelectListener;
import com.dalvelix.RequestCallback;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.util.AreaJsonHelper;
import com.util.ClickHelper;
import com.util.PixelDpHelper;
import com.obrora.filter.ExpandTabView;
import com.obrora.filter.ViewLeft;
import com.obrora.filter.ViewMiddle;
import com.obrora.filter.ViewRight;
import com.obrora.list.PullToRefreshView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDate extends BasicListFragment implements View.OnClickListener, RequestCallback {
	
	public static final String TAG = "FragmentDate";
	private HomeNet mHomeNet;
	/**
	 * -1 until the first onStart, which sets it to 0, so only the first start of this fragment
	 * triggers a load.
	 */
	private int isNew = -1;
	private DateAdapter mAdapter;
	/**
	 * Backing list shared with DateAdapter. A fresh load clears it and each page appends to it.
	 */
	private List<Date> mItems = new ArrayList<Date>();
	private AsyncImageView mBanner;
	private LinearLayout mTopBanner,mScrollLayout;
	private RelativeLayout mTopLayout, mHeadScrollLayout;
	private HorizontalScrollView mScrollView;
	public DateTitle mTitle;
	private Button mWantShow;
	public static final int DiaryList = 1;
	/**
	 * mWhich holds the tag of the request in flight (0 fresh, 1 next page), and requestCompleted
	 * reads it to choose between clearing and appending. mPage is the page last requested and is
	 * reset to 1 on every fresh load.
	 */
	private int mWhich, mPage;
	public ParamMenuItem mItem;
	
	public ExpandTabView mTabView;
	private ViewLeft mViewL;
	private ViewMiddle mViewM;
	private ViewRight mViewR;
	private ArrayList<View> viewArray = new ArrayList<View>();
	private ArrayList<String> textArray = new ArrayList<String>();
	
	public Button mNextBtn, mNextBtnTxt;
	/**
	 * URL-encoded copies of the filter values last put into mParams. mDiaryUrl is the list
	 * endpoint from the menu item and mTitleStr is the header title.
	 */
	private String mEncodeTitle, mEncodeOrder, 
				mEncodeProv, mEncodeCity = "", mDiaryUrl,mTitleStr;
	
	/**
	 * Last located coordinates. They are sent as "long_lat" in longitude-then-latitude order when
	 * the list is sorted by distance.
	 */
	public double lat, lng;
	public String mProv, mCity;
	/**
	 * Query parameters shared by every request. filterGo and initParam clear it, sendRequest sets
	 * page, handleRequest adds location keys and requestCompleted stores begin_id.
	 */
	public HashMap<String, Object> mParams = new HashMap<String, Object>();
	ArrayList<String> mProvList = new ArrayList<String>();
	ArrayList<ArrayList<String>> mCityList = new ArrayList<ArrayList<String>>();
	
	private TextView mTitleTxt;
	@Override
	public void onStart() {
		if (isNew == -1) {
			isNew = 0;
			startRefresh();
			refreshTips();
		}
		super.onStart();
	}

	@Override
	protected RelativeLayout getLayout(LayoutInflater inflater) {
		return (RelativeLayout) inflater.inflate(R.layout.date, null);
	}

	@Override
	public void sendRequest(int mTag){
		if(mTitleTxt!=null){
			mTitleTxt.setText(mTitleStr);
		}
		mHomeNet = new HomeNet(getActivity());
		mHomeNet.setCallBackListener(this);
		mWhich = mTag;
		switch (mTag) {
		// Fresh load. If province and city are already known the request goes out at once,
		// otherwise it waits for a location fix.
		case 0:
			mPage = 1;
			mParams.put("page", mPage);
			if(!TextUtils.isEmpty(mProv)&&!TextUtils.isEmpty(mCity)){
				handleRequest();
			}else{
				LbsManager.getInstance().getLocation(getActivity(), new LbsListener() {
					
					@Override
					public void onComplete(LBSLocation locationInfo, LbsResult result) {
						LBSLocation.CityInfo info = locationInfo.getCity();
						LBSLocation.Location mLoc = locationInfo.getLocation();
						if(info!=null&&!TextUtils.isEmpty(info.city)){
							mProv = info.prov;
							mCity = info.city;
							if(mLoc!=null){
								lat = mLoc.latitude;
								lng = mLoc.longitude;
							}
							handleRequest();
						}else{
							Trace.showShortToast("定位失败.");
							mListView.onRefreshComplete(mWhich);
							mHomeNet.getActs(mDiaryUrl, mParams);
						}
					}
				});
			}
			break;
		case 1:
			// The page number is incremented before the request and is stepped back if the
			// request fails. begin_id is only sent with page 1.
			mParams.put("page", ++mPage);
			if(mParams.containsKey("begin_id")){
				mParams.remove("begin_id");
			}
			mHomeNet.getActs(mDiaryUrl, mParams);
			break;
		}
	}
	
	/**
	 * Only when "order" equals "distance" does it add long_lat, for example lng 116.4 and lat 39.9
	 * give "116.4,39.9", and it drops begin_id so the distance order starts from the top. It then
	 * adds URL-encoded loc_prov and loc_city when known.
	 */
	public void handleRequest(){
		if(mParams!=null&&mParams.containsKey("order")&&TextUtils.equals(mParams.get("order").toString(), "distance")){
			mParams.put("long_lat", lng+","+lat);
			if(mParams.containsKey("begin_id")){
				mParams.remove("begin_id");
			}
		}
		try {
			if(!TextUtils.isEmpty(mProv)){
				mParams.put("loc_prov", URLEncoder.encode(mProv, "UTF-8"));
			}
			if(!TextUtils.isEmpty(mCity)){
				mParams.put("loc_city", URLEncoder.encode(mCity, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mHomeNet.getActs(mDiaryUrl, mParams);
	}

	@Override
	public void requestCompleted(int mType, BaseEntity mBack) {
		switch (mType) {
		case DiaryList:
			if (mBack != null && mBack.ok == 1) {
				DateBack b = (DateBack)mBack;
				// The publish button is shown for the two literal titles. Only the second stores
				// publish_url as the tag that onClick opens, and the two cases show or hide the
				// pop layout of tab 0. Any other title leaves the button as initParam left it,
				// hidden.
				if(!TextUtils.isEmpty(b.publish_title)&&TextUtils.equals(b.publish_title, "发布邀约")){
					mNextBtnTxt.setText(b.publish_title);
					mNextBtn.setVisibility(View.VISIBLE);
					if(mTabView!=null){
						mTabView.showPopLayout(0);
					}
				}else if(!TextUtils.isEmpty(b.publish_title)&&TextUtils.equals(b.publish_title, "发布征婚")){
					mNextBtnTxt.setText(b.publish_title);
					mNextBtn.setTag(b.publish_url);
					mNextBtn.setVisibility(View.VISIBLE);
					if(mTabView!=null){
						mTabView.hidePopLayout(0);
					}
				}
				if(!TextUtils.isEmpty(b.begin_id)){//保存begin_id，加载更多时会移除
					mParams.put("begin_id", b.begin_id);
				}
				// A fresh load clears the list and rebuilds the header views before appending. For
				// tag 1 the new page is added after the existing items.
				switch (mWhich) {
				case 0:
					mItems.clear();
					initTopList(b);
					break;
				}
				mItems.addAll(b.list);
				// The footer is removed and added back only when has_more is 1, so the load-more
				// footer always reflects the latest response.
				mListView.removeFooterView();
				if (b.has_more == 1) {
					mListView.addFooterView();
				}
				mAdapter.notifyDataSetChanged();
				if(mWhich == 0){
					// The scroll to the top is posted so it runs after the list has taken in the
					// new data.
					mListView.post(new Runnable() {
						public void run() {
							mListView.setSelection(0);
						}
					});
				}
				//筛选
				Sign l = mViewR.signR;
				Trace.i(TAG, "l :"+l);
				if(l!=null&&b!=null&&b.filter_arg!=null){
					Trace.i(TAG, "b.filter_arg: " + b.filter_arg);
					Trace.i(TAG, "b.filter_arg.prov : " + b.filter_arg.prov);
					Trace.i(TAG, "b.filter_arg.sex : " + b.filter_arg.sex);
					l.sex = b.filter_arg.sex;
					if(!TextUtils.isEmpty(b.filter_arg.prov)){
						l.prov = b.filter_arg.prov;
					}else{
						l.prov = "全部";
					}
				}
			} else if(mBack == null){
				if(mWhich == 1){
					mPage--;
				}
				mListView.showErrorDescription();
				Trace.showShortToast(R.string.mNetError);
			}
			mListView.onRefreshComplete(mWhich);
			// getActivity can be null once the fragment is detached, so the empty-state image is
			// updated only while attached.
			if(getActivity() != null){
				showNoneImage(isEmpty(), R.string.mDateEmpty, PixelDpHelper.dip2px(getActivity(), 65));
			}
			break;
		}
	}

	/**
	 * Hides the banner first, so a response without an ad image leaves it hidden. The link URL
	 * rides in the banner's tag for onClick. A non-empty no_jump_info is saved under "mToast" in
	 * the "mPermanent" preferences and in ParamInit.mToastInfo.
	 */
	public void initTopList(DateBack b){
		mTopBanner.setVisibility(View.GONE);
		mBanner.setVisibility(View.GONE);
		if(b!=null&&b.ad_banner!=null&&!TextUtils.isEmpty(b.ad_banner.img_url)){
			Trace.i(TAG, "b.ad_banner.img_url: "+b.ad_banner.img_url);
			mBanner.setUrl(b.ad_banner.img_url);
			mBanner.setTag(b.ad_banner.link_url);
			mTopBanner.setVisibility(View.VISIBLE);
			mBanner.setVisibility(View.VISIBLE);
		}
		mTitle = b.title_config;
		if(!TextUtils.isEmpty(mTitle.no_jump_info)&&getActivity()!=null){
			SharedPreferences mPref = getActivity().getSharedPreferences("mPermanent", getActivity().MODE_PRIVATE);
			mPref.edit().putString("mToast", mTitle.no_jump_info).commit();
			ParamInit.mToastInfo = mTitle.no_jump_info;
		}
		
		// Every avatar-strip view is hidden and shown again only for a non-empty top_user_list.
		// removeAllViews keeps avatars from an earlier load from piling up.
		mHeadScrollLayout.setVisibility(View.GONE);
		mScrollView.setVisibility(View.GONE);
		mWantShow.setVisibility(View.GONE);
		mScrollLayout.setVisibility(View.GONE);
		mTopLayout.setVisibility(View.GONE);
		if(b!=null&&b.top_user_list!=null&&b.top_user_list.size()>0){
			Trace.i(TAG, "b.top_user_list.size(): "+b.top_user_list.size());
			mScrollLayout.removeAllViews();
			mHeadScrollLayout.setVisibility(View.VISIBLE);
			mTopLayout.setVisibility(View.VISIBLE);
			mScrollLayout.setVisibility(View.VISIBLE);
			mScrollView.setVisibility(View.VISIBLE);
			mWantShow.setVisibility(View.VISIBLE);
			for (int j = 0; j < b.top_user_list.size(); j++) {
				RelativeLayout mHead = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.acts_head_item, null);
				AsyncImageView v = (AsyncImageView) mHead.findViewById(R.id.mTop);
				v.setUrl(b.top_user_list.get(j).face_url);
				v.setTag(b.top_user_list.get(j).uid);
				// Each avatar carries its uid in its tag and opens that user's home page.
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						v.startAnimation(IntPools.getAlphaAnim());
						ScreenManager.showWeb(getActivity(), "http://api.service.example/home/index?uid="+v.getTag().toString(), null);
					}
				});
				mScrollLayout.addView(mHead);
			}
		}
		// When top_user_url is empty the button keeps the tag from the previous load.
		if(!TextUtils.isEmpty(b.top_user_url)){
			mWantShow.setTag(b.top_user_url);
		}
	}
	
	/**
	 * Called with a new menu item. It hides the publish button until a response sets it and takes
	 * the item's URL and title. It resets the right tab's Sign (pop index 2, province and city 全部,
	 * sex -1, isVideo 0) and the left tab to the all-sort title, clearing mParams so no earlier
	 * filter reaches the new URL. A null item changes only the button.
	 */
	public void initParam(ParamMenuItem mItem) {
		if(mNextBtn!=null){
			mNextBtn.setVisibility(View.INVISIBLE);
		}
		if (mItem != null) {
			this.mItem = mItem;
			if (mItem.data != null && !TextUtils.isEmpty(mItem.data.url)) {
				mDiaryUrl = mItem.data.url;
			}
			if(mItem.data!=null){
				mTitleStr = mItem.data.title;
			}
			if(mViewR!=null&&mViewR.signR!=null){
				Trace.i(TAG, "Init View Right Value. ");
				mViewR.signR.mPopIndex = 2;
				mViewR.signR.mTitle = "筛选";
				mViewR.signR.prov = "全部";
				mViewR.signR.city = "全部";
				mViewR.signR.sex = -1;
				mViewR.signR.isVideo = 0;
				mViewR.buildValue();
				mViewR.resetViewStatus();
				mParams.clear();
				mTabView.setTitle(mViewR.signR, 2);
			}
			if(mViewL!=null&&mViewL.s!=null){
				mViewL.s.mPopIndex = 0;
				mViewL.s.mTitle = getResources().getString(R.string.mAllSort);
				mViewL.buildValue();
				mParams.clear();
				mViewL.resetViewStatus();
				mTabView.setTitle(mViewL.s, 0);
			}
		}
	}
	
	@Override
	public void findView() {
		// The banner header is added before the avatar header, so it sits above it. Item clicks
		// subtract getHeaderViewsCount to allow for both.
		mTitleTxt = (TextView) mRootView.findViewById(R.id.mTitle);
		mTitleTxt.setVisibility(View.VISIBLE);
		mTitleTxt.setText(mTitleStr);
		mHomeMsgNum = (TextView) mRootView.findViewById(R.id.mHomeMsgNum);
		
		//用来存放图片的LinearLayout
		mTopBanner =  (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.head_banner, null);
		mTopBanner.setVisibility(View.GONE);
		mBanner = (AsyncImageView) mTopBanner.findViewById(R.id.mBanner);
		mBanner.setOnClickListener(this);
		mBanner.setVisibility(View.GONE);
		mListView.addHeaderView(mTopBanner);
		
		mTopLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.head_scroll, null);
		mHeadScrollLayout = (RelativeLayout) mTopLayout.findViewById(R.id.mHeadScrollLayout);
		mHeadScrollLayout.setBackgroundResource(0);
		mHeadScrollLayout.setVisibility(View.GONE);
		
		mScrollLayout = (LinearLayout) mTopLayout.findViewById(R.id.mScrollLayout);
		mScrollLayout.setVisibility(View.GONE);
		
		mScrollView = (HorizontalScrollView) mTopLayout.findViewById(R.id.mScrollMy);
		mScrollView.setVisibility(View.GONE);
		
		mWantShow = (Button) mTopLayout.findViewById(R.id.mWantShow);
		mWantShow.setOnClickListener(this);
		mWantShow.setVisibility(View.GONE);
		
		mListView.addHeaderView(mTopLayout);
		//透明的选择器，去掉listView item的点击状态颜色
		mListView.setSelector(new ColorDrawable(0));

		Button mMenuBtn = (Button) mRootView.findViewById(R.id.mMenuBtn);
		mMenuBtn.setOnClickListener(this);
		mNextBtnTxt = (Button) mRootView.findViewById(R.id.mNextBtnTxt);
		mNextBtn = (Button) mRootView.findViewById(R.id.mNextBtn);
		mNextBtn.setOnClickListener(this);
		mNextBtn.setVisibility(View.INVISIBLE);
		
		mTabView = (ExpandTabView) mRootView.findViewById(R.id.tabView);
		mViewL = new ViewLeft(getActivity());
		mViewM = new ViewMiddle(getActivity());
		mViewR = new ViewRight(getActivity());
		
		// The order of viewArray fixes the tab positions 0, 1 and 2 that getPositon returns and
		// that index mTabView.mToggleBtn.
		viewArray.add(mViewL);
		viewArray.add(mViewM);
		viewArray.add(mViewR);
		
		drawTab();
		
		initListener();
		
		initTopTabViews();
	}
	
	public void drawTab(){
		
		mViewL.buildValue();
		mViewM.buildValue();
		mViewR.buildValue();
		
		// Titles are appended in the same left, middle, right order as viewArray, so index i in
		// both lists names the same tab.
		textArray.add(mViewL.getTitle());
		textArray.add(mViewM.getTitle());
		textArray.add(mViewR.getTitle());
		
		mTabView.setValue(textArray, viewArray);
	}
	
	private void initListener(){
		mViewL.setOnSelectListener(new OnSelectListener() {
			
			@Override
			public void getValue(Sign s) {
				onRefresh(mViewL, s);
			}
		});
		mViewM.setOnSelectListener(new OnSelectListener() {
			
			@Override
			public void getValue(Sign showText) {
				onRefresh(mViewM, showText);
			}
		});
		mViewR.setOnSelectListener(new OnSelectListener() {
			
			@Override
			public void getValue(Sign s) {
				onRefresh(mViewR, s);
			}
		});
	}
	
	/**
	 * Closes the open popup, finds the tab index and stores the chosen Sign as the tag of that
	 * toggle button, where filterGo reads it. A view not in viewArray gives -1 and nothing
	 * happens.
	 */
	private void onRefresh(View view, Sign s) {
		mTabView.onPressBack();
		int position = getPositon(view);
		switch (position) {
		case 0:
			mTabView.mToggleBtn.get(0).setTag(s);
			mTabView.setTitle(s, position);
			filterGo();
			break;
		case 1:
			mTabView.mToggleBtn.get(1).setTag(s);
			mTabView.setTitle(s, position);
			filterGo();
			break;
		case 2:
			mTabView.mToggleBtn.get(2).setTag(s);
			mTabView.setTitle(s, position);
			filterGo();
			break;
		}
	}
	/**
	 * Rebuilds mParams from the three tab tags alone. title is skipped when it is 全部分类 and order
	 * is skipped when it is add_time. sex is sent only for 0, 1 or 2, so -1 leaves it out, and
	 * prov and city are skipped when 全部. For example, sex -1 with both places set to 全部 leaves at
	 * most title, order, videoauth and type. The list then starts a refresh with tag 0.
	 */
	public void filterGo(){
		mParams.clear();
		Sign l = (Sign) mTabView.mToggleBtn.get(0).getTag();
		if(l!=null&&!TextUtils.isEmpty(l.mTitle)&&!TextUtils.equals("全部分类", l.mTitle)){
			try {
				mEncodeTitle = URLEncoder.encode(l.mTitle, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Trace.i(TAG, "l.mTitle : "+l.mTitle);
			mParams.put("title", mEncodeTitle);
		}
		Sign o = (Sign) mTabView.mToggleBtn.get(1).getTag();
		if(o!=null&&!TextUtils.isEmpty(o.order)&&!TextUtils.equals("add_time", o.order)){
			Trace.i(TAG, "o.order : "+o.order);
			try {
				mEncodeOrder = URLEncoder.encode(o.order, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mParams.put("order", mEncodeOrder);
		}
		Sign s = (Sign) mTabView.mToggleBtn.get(2).getTag();
		if (s != null) {
			if (s.sex == 1 || s.sex == 2||s.sex == 0) {
				Trace.i(TAG, "s.sex : "+s.sex);
				mParams.put("sex", s.sex);
			}
			if (s.isVideo == 1) {
				Trace.i(TAG, "s.isVideo : "+s.isVideo);
				mParams.put("videoauth", s.isVideo);
			}
			if (s.type == 1 || s.type == 2) {
				mParams.put("type", s.type);
			}
			try {
				if(!TextUtils.isEmpty(s.prov)&&!TextUtils.equals("全部", s.prov)){
					Trace.i(TAG, "s.prov : "+s.prov);
					mEncodeProv = URLEncoder.encode(s.prov, "utf-8");
					mParams.put("prov", mEncodeProv);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				if(!TextUtils.isEmpty(s.city)&&!TextUtils.equals("全部", s.city)){
					Trace.i(TAG, "s.city : "+s.city);
					mEncodeCity = URLEncoder.encode(s.city, "utf-8");
					mParams.put("city", mEncodeCity);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		mListView.initRefresh(0);
	}
	
	/**
	 * Matches by identity, not equals, against the three tab views.
	 */
	private int getPositon(View tView) {
		for (int i = 0; i < viewArray.size(); i++) {
			if (viewArray.get(i) == tView) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public void onClick(View v) {
		v.startAnimation(IntPools.getAlphaAnim());
		if(!ClickHelper.isFastDoubleClick()){
			switch (v.getId()) {
			case R.id.mMenuBtn:
				if(!mTabView.onPressBack()){
					((Home)getActivity()).slidingMenu.showMenu();
				}
				break;
			case R.id.mNextBtn:
				Trace.i(TAG, "mDiaryUrl: " + mDiaryUrl);
				if(TextUtils.equals("发布征婚", mNextBtnTxt.getText().toString())){
					ScreenManager.showWeb(getActivity(), mNextBtn.getTag().toString(), null,false);
				}else{
					if(!TextUtils.isEmpty(mDiaryUrl)){
						// Takes everything after the last "type=" as an integer, for example a URL
						// ending in "type=3" gives 3.
						int mType = Integer.valueOf(mDiaryUrl.substring(mDiaryUrl.lastIndexOf("type=") + 5));
						ScreenManager.showWeb(getActivity(), "http://api.service.example/event/show_publish_type?type=" + mType, null,false);
					}
				}
				break;
			case R.id.mWantShow:
				if(v.getTag()!=null){
					ScreenManager.showWeb(getActivity(), v.getTag().toString(), null,false);
				}
				break;
			case R.id.mBanner:
				if(v.getTag()!=null){
					ScreenManager.showWeb(getActivity(), v.getTag().toString(), null,false);
				}
				break;
			}
		}
	}
	
	/**
	 * In the background, reads the three Signs as JSON strings stored under ViewLeft, ViewMiddle
	 * and ViewRight. Back on the UI thread it rebuilds the tab titles and hands them to the tab
	 * view.
	 */
	class SignInit extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... params) {
			mViewL.s = new Gson().fromJson(XmlDB.getInstance(getActivity()).getKeyStringValue("ViewLeft", ""), Sign.class);
			mViewM.s = new Gson().fromJson(XmlDB.getInstance(getActivity()).getKeyStringValue("ViewMiddle", ""), Sign.class);
			mViewR.signR = new Gson().fromJson(XmlDB.getInstance(getActivity()).getKeyStringValue("ViewRight", ""), Sign.class);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mViewL.buildValue();
			mViewM.buildValue();
			mViewR.buildValue();
			textArray.add(mViewL.getTitle());
			textArray.add(mViewM.getTitle());
			textArray.add(mViewR.getTitle());
			mTabView.setValue(textArray, viewArray);
		}
	}
	
	/**
	 * Loads the ParamSort list off the UI thread and keeps the title passed as params[0] for
	 * addSign.
	 */
	class Filter extends AsyncTask<String, Void, ArrayList<ParamSort>>{
		String title;
		@Override
		protected ArrayList<ParamSort> doInBackground(String... params) {
			title = params[0];
			return ParamInit.getFilter(getActivity());
		}

		@Override
		protected void onPostExecute(ArrayList<ParamSort> result) {
			addSign(title, result);
		}
	}
	
	/**
	 * Looks for the entry whose desc equals mTitle: among child_lib entries when present,
	 * otherwise the parent itself. A match at parent 2, child 1 gives mParentIndex 2 and
	 * mChildIndex 1, and it is set on tab 0 and saved as JSON under ViewLeft. Each match
	 * overwrites the last, so the final one wins.
	 */
	public void addSign(String mTitle, ArrayList<ParamSort> mSort){
		for (int i = 0; i < mSort.size(); i++) {
			if(mSort.get(i).child_lib!=null){
				for (int j = 0; j < mSort.get(i).child_lib.size(); j++) {
					if(TextUtils.equals(mSort.get(i).child_lib.get(j).desc, mTitle)){
						Sign s = new Sign();
						s.mParentIndex = i;
						s.mChildIndex = j;
						s.mTitle = mTitle;
						s.mPopIndex = 0;
						mTabView.mToggleBtn.get(0).setTag(s);
						mTabView.setTitle(s, 0);
						XmlDB.getInstance(getActivity()).saveKey("ViewLeft", new Gson().toJson(s));
					}
				}
				
			}else{
				if(TextUtils.equals(mSort.get(i).desc, mTitle)){
					Sign s = new Sign();
					s.mParentIndex = i;
					s.mChildIndex = 0;
					s.mTitle = mTitle;
					s.mPopIndex = 0;
					mTabView.mToggleBtn.get(0).setTag(s);
					mTabView.setTitle(s, 0);
					XmlDB.getInstance(getActivity()).saveKey("ViewLeft", new Gson().toJson(s));
				}
			}
		}
	}
	
	@Override
	public void setContentAdapter() {
		mProvList = AreaJsonHelper.initProvs(getActivity().getResources().getStringArray(R.array.province));
		mCityList = AreaJsonHelper.initCities(getActivity().getResources().getStringArray(R.array.city));
		mAdapter = new DateAdapter((Home)getActivity(), mItems);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int mPos, long arg3) {
				int mCount = mListView.getHeaderViewsCount();
				if(!ClickHelper.isFastDoubleClick()){
					// Click positions include headers, so the header count is subtracted. With
					// only the two headers from findView, position 2 maps to item 0, and positions
					// outside the item range are ignored.
					if(mPos - mCount < mItems.size() && (mPos - mCount >= 0)){
						Date mAct = mItems.get(mPos - mCount);
						try {
							JSONObject mJson = new JSONObject();
							mJson.put("publish_uid", mAct.publish_uid);
							mJson.put("event_id", mAct.event_id);
							// publish_uid and event_id are passed as JSON to StringPools.reviseUrl
							// to build the detail page URL.
							ScreenManager.showWeb(getActivity(), StringPools.reviseUrl("http://api.service.example/event/detail", mJson), null, false);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		mListView.setOnLastItemVisibleListener(new PullToRefreshView.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Clears any earlier error text before asking the list for the next page.
				mListView.clearErrorDescription();
				mListView.getLastPageData();
			}
		});
	}
	
	@Override
	protected boolean isEmpty() {
		return mItems.size() == 0;
	}
	
	public void initTopTabViews(){
	}
}
