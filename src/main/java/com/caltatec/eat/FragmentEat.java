/*
 * Shows a list of eat entries with a banner carousel and a filter bar as list headers, plus a
 * floating pinned copy of that bar. onCreateView wires the views through findView and starts a
 * refresh; handleListData then takes each parsed EatListEntityBack, clears or appends the shared
 * mEatDatas and banner lists depending on mWhich, and rebuilds the carousel through initPagerView.
 * The carousel's MyPageAdapter copies banners into mBanner and pre-inflates one page per banner,
 * with a PointView marking the current page. Paging is driven by hasMore, saved from each response
 * and checked when the last list item becomes visible.
 */
package com.caltatec.eat;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.XmlDB;
import com.entity.EatListBannerEntity;
import com.entity.EatListEntity;
import com.entity.EatListEntityBack;
import com.google.gson.Gson;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.activities.BasicListFragment;
import com.caltatec.eat.adapter.EatAdapter;
import com.caltatec.eat.series.ShopDetail;
import com.caltatec.main.Home;
import com.util.PixelDpHelper;
import com.obrora.PointView;
import com.obrora.list.PullToRefreshView;
import com.obrora.list.PullToRefreshView_Eat;

import java.util.ArrayList;

/**
 * 吃的Fragment
 * @Title    FragmentEat.java
 */
public class FragmentEat extends BasicListFragment implements View.OnClickListener {
	public static final String TAG="FragmentEat";
	
	private Gson mGson = new Gson();
	private EatAdapter mAdapter;
	private LayoutInflater mInflater;
	
	/**
	 * 吃的头部轮播条布局
	 */
	private RelativeLayout mEatPageView;
	/**
	 * 轮播条子布局
	 */
	public RelativeLayout mPageLayout;
	/**
	 * Viewpager
	 */
	private ViewPager mEatPager;
	/**
	 * 吃的顶部轮播条页面滚动条
	 */
	public LinearLayout mEatPagePoints;
	/**
	 * Viewpager适配器
	 */
	private MyPageAdapter mEatPagerAdapter;
	/**
	 * 页面滚动图标View
	 */
	private PointView mPointView;
	
	private TextView tex_content;
	private TextView tex_content_small;
	
	/**
	 * 吃的页面头部过滤器布局View
	 */
	private View mTopPinView;
	/**
	 * 吃的页面悬浮顶部过滤器布局View
	 */
	private View mTopPinFloatView;
	/**
	 * 吃的头部过滤器需要标示的TextView
	 */
	public TextView mFilterHeadTxt,mFilterPinTxt;
	/**
	 * 吃的头部ViewPager和头部过滤器交界View
	 */
	private RelativeLayout mBgView;
	/**
	 * 吃的头部过滤器后面对应按钮
	 */
	public TextView mFilterHeadTxtBtn,mFilterPinTxtBtn;
	private RelativeLayout.LayoutParams param;
	/**
	 * 吃发布按钮箭头
	 */
	private ImageView mEatPubGoneArrow,mEatPubBtnBg;
	
	private ObjectAnimator eatPubAnima;
	private View footerView;
	private String lastId;
	/**
	 * Copied from has_more of the last accepted response; 1 lets the last-item listener load
	 * another page.
	 */
	private int hasMore;
	/**
	 * xmlDB
	 */
	private XmlDB xmlDB;
	
	@Override
	protected RelativeLayout getLayout(LayoutInflater inflater) {
		return (RelativeLayout) inflater.inflate(R.layout.eat, null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// findView reads mRootView and mListView, which this class never assigns, so the
		// superclass call has to run first.
		super.onCreateView(inflater, container, savedInstanceState);
		xmlDB = XmlDB.getInstance(getActivity());
		findView();
		startRefresh();
		// The handler runs once the main queue goes idle, after the first layout, and returning
		// false unregisters it, so the scale animation plays once per onCreateView.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
            	Animation scaleAnima = AnimationUtils.loadAnimation(getActivity(),
        				R.anim.pub_eat_scale);
        		mEatPubBtnBg.startAnimation(scaleAnima);
                return false;
            }
        });
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshTips();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mMenuBtn:
			// Guards against a detached fragment or a Home activity whose sliding menu is not yet
			// set.
			if(getActivity() != null && ((Home) getActivity()).slidingMenu != null ) {
				((Home) getActivity()).slidingMenu.showMenu();
			} 
			break;
		default:
			break;
		}
	}
	
	/**
	 * 初始化控件
	 */
	@Override
	public void findView() {
		mListView.setBackgroundColor(getResources().getColor(R.color.gray_dc));
		
		mBgView = (RelativeLayout) mRootView.findViewById(R.id.mBgView);
		mInflater = LayoutInflater.from(getActivity());
		// Inflated without a parent because it is only attached later, as a list header in
		// setContentAdapter.
		mEatPageView = (RelativeLayout) mInflater.inflate(R.layout.eat_banner, null);
		
		mPageLayout = (RelativeLayout) mEatPageView.findViewById(R.id.mPageLayout);
		mEatPager = (ViewPager) mEatPageView.findViewById(R.id.mEatPager);
		mEatPagePoints = (LinearLayout) mEatPageView.findViewById(R.id.mEatPagePoints);
		
		mTopPinView = (RelativeLayout) mInflater.inflate(R.layout.eat_head_item, null);
		mFilterHeadTxt = (TextView) mTopPinView.findViewById(R.id.mFilterHeadEatTxt);
		mFilterHeadTxtBtn = (TextView) mTopPinView.findViewById(R.id.mFilterHeadTxtBtn);
		// The filter button only sets mWhich to 0, so the next handled response is treated as a
		// refresh and clears the lists.
		mFilterHeadTxtBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendRequest(0);
			}
		});
		
		// Inflated against mListView with attachToRoot false so it gets the list's layout params
		// without being added; it becomes the pinned header.
		mTopPinFloatView = (RelativeLayout) mInflater.inflate(R.layout.eat_head_item1, mListView, false);
		mFilterPinTxt = (TextView) mTopPinFloatView.findViewById(R.id.mFilterPinTxt);
		mFilterPinTxtBtn = (TextView) mTopPinFloatView.findViewById(R.id.mFilterPinTxtBtn);
		
		mEatPubGoneArrow = (ImageView) mRootView.findViewById(R.id.mEatPubGoneArrow);
		mEatPubBtnBg = (ImageView) mRootView.findViewById(R.id.mEatPubBtnBg);
		//Add the last space
		footerView = LayoutInflater.from(getActivity()).inflate(R.layout.eat_list_bottom_blank, null);
		
		// Keeps the dots in step with swipes; mPointView stays null until the first MyPageAdapter
		// is built, hence the check.
		mEatPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int mPos) {
                if (mPointView != null) {
                    mPointView.setPos(mPos);
                    mPointView.invalidate();
                }
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
       });
	}
	@Override
	public void setContentAdapter() {
		mAdapter = new EatAdapter(getActivity(), mEatDatas);
		// Header order puts the filter bar above the banner carousel.
		mListView.addHeaderView(mTopPinView);
		mListView.addHeaderView(mEatPageView);
		mListView.setAdapter(mAdapter);
		mListView.setPinnedHeaderView(mTopPinFloatView);
		// A transparent selector drops the tap highlight on rows.
		mListView.setSelector(new ColorDrawable(0));
		mListView.setOnLastItemVisibleListener(new PullToRefreshView.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Loads the next page only while the last response reported more data, clearing
				// any earlier error text first.
				if(hasMore == 1) {
					mListView.clearErrorDescription();
					mListView.getLastPageData();
				}
			}
		});
		((PullToRefreshView_Eat)mListView).setContext(this);
	}
	
	@Override
	public void sendRequest(int which) {
		// Records the request kind; 0 makes handleListData clear both lists before appending, any
		// other value appends.
		this.mWhich = which;
	}
	@Override
	protected boolean isEmpty() {
		return false;
	}
	
	
	public void hideViews() {
		mEatPageView.setVisibility(View.GONE);
		mEatPager.setVisibility(View.GONE);
		mEatPagePoints.setVisibility(View.GONE);
		mPageLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the whole banner first so it stays gone when there are none; with banners a fresh
	 * adapter is built and the pager fixed at 200dp. Either way the publish arrow shows only when
	 * the eat list is empty, with the small hint text when banners exist and the larger one
	 * otherwise.
	 */
	private void initPagerView() {
		hideViews();
		if(eatListBannerEntities != null && eatListBannerEntities.size() > 0) {
			mEatPagerAdapter = new MyPageAdapter(eatListBannerEntities,mEatPagePoints);
			param = (android.widget.RelativeLayout.LayoutParams) mEatPager.getLayoutParams();
			param.height = PixelDpHelper.dip2px(getActivity(), 200.0f);
			mEatPager.setLayoutParams(param);
			mPageLayout.setVisibility(View.VISIBLE);
			mEatPageView.setVisibility(View.VISIBLE);
			mEatPager.setVisibility(View.VISIBLE);
			mEatPagePoints.setVisibility(View.VISIBLE);
			mEatPager.setAdapter(mEatPagerAdapter);
			if(mEatDatas != null && mEatDatas.size() != 0) {
				mEatPubGoneArrow.setVisibility(View.GONE);
			} else {
				mBgView.setBackgroundColor(getResources().getColor(R.color.eatListBg));
				tex_content_small.setVisibility(View.VISIBLE);
				mEatPubGoneArrow.setVisibility(View.VISIBLE);
				mBgView.setBackgroundColor(getResources().getColor(android.R.color.white));
			}
		} else {
			if(mEatDatas != null && mEatDatas.size() != 0) {
				mEatPubGoneArrow.setVisibility(View.GONE);
			} else {
				mBgView.setBackgroundColor(getResources().getColor(R.color.eatListBg));
				tex_content.setVisibility(View.VISIBLE);
				mEatPubGoneArrow.setVisibility(View.VISIBLE);
				mBgView.setBackgroundColor(getResources().getColor(android.R.color.white));
			}
		}
	}
	
	class MyPageAdapter extends PagerAdapter {
		
		private ArrayList<View> mViews = new ArrayList<View>();
		
		/**
		 * Refills the outer mBanner in place, so it always mirrors the latest banner list; for 3
		 * banners it inflates 3 page views and a PointView for 3 positions, replacing any old
		 * dots.
		 */
		public MyPageAdapter(ArrayList<EatListBannerEntity> banner_list,LinearLayout mPagePoints) {
			mBanner.clear();
			mBanner.addAll(banner_list);
			mViews.clear();
			for (int i = 0; i < mBanner.size(); i++) {
				mViews.add(mInflater.inflate(R.layout.eat_fragment1, null, false));
			}
			mPointView = new PointView(getActivity(), 0, mBanner.size());
			mPagePoints.removeAllViews();
			mPagePoints.addView(mPointView);
		}
		@Override
		public int getCount() {
			return mBanner == null ? 0 : mBanner.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity comparison is enough.
			return view == object;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the pre-inflated view; it stays in mViews and is re-added by the next
			// instantiateItem for that position.
			container.removeView(mViews.get(position));
		}
		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			View view = mViews.get(position);
			AsyncImageView mEatView1 = (AsyncImageView) view.findViewById(R.id.mEatView1);
			// Image and click target are rebound every time the page is instantiated, using the
			// banner at the same index.
			mEatView1.setUrl(mBanner.get(position).img_path);
			mEatView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				Intent eatShop = new Intent();
				eatShop.setClass(getActivity(), ShopDetail.class);
				// Opens the banner's shop, tagged with the source "recommend".
				eatShop.putExtra("shopId", mBanner.get(position).shop_id);
				eatShop.putExtra("_sid", "recommend");
				getActivity().startActivity(eatShop);
				}
				
			});
			container.addView(view);
			return mViews.get(position);
		}
	}

	protected void handleListData(EatListEntityBack mJson) {
		if (mJson != null) {
			if (mJson.ok == 1) {
				switch (mWhich) {
				case 0:
					mEatDatas.clear();
					eatListBannerEntities.clear();
					break;
				default:
					break;
				}
				// The footer is removed first so it is re-added only when the response says more
				// pages exist.
				mListView.removeFooterView();
				if(mJson.has_more == 1) {
					mListView.addFooterView();
				}
				// mEatDatas is the same list EatAdapter holds, so the notify call shows the
				// appended rows; a refresh with 10 items leaves 10, a following page of 10 gives
				// 20.
				mEatDatas.addAll(mJson.list);
				mAdapter.notifyDataSetChanged();
				if(mJson.banner_list != null) {
					eatListBannerEntities.addAll(mJson.banner_list);
				}
				initPagerView();
				// Paging state is saved only after the views are updated, and only for responses
				// with ok == 1.
				lastId = mJson.last_id;
				hasMore = mJson.has_more;
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void executeAima(View view) {
		
		
		// Alpha goes 1 to 0.5 to 1 while both scales go 1 to 1.3 to 1; with repeat count 2 the
		// 2000ms cycle runs three times, about 6 seconds. ObjectAnimator needs API 11, hence the
		// target annotation.
		PropertyValuesHolder  pvhX = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.5f,1.0f);		
		PropertyValuesHolder  pvhY = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.3f, 1.0f);
		PropertyValuesHolder  pvhZ = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.3f, 1.0f);
		eatPubAnima = ObjectAnimator.ofPropertyValuesHolder(view, pvhX,pvhY, pvhZ);
		
		eatPubAnima.setRepeatCount(2);
		eatPubAnima.setDuration(2000);
		eatPubAnima.start();
	}
	
	
	/**
	 * Cleared and appended in place rather than replaced, so the adapter keeps seeing the same
	 * list.
	 */
	private ArrayList<EatListEntity> mEatDatas = new ArrayList<EatListEntity>();
	private ArrayList<EatListBannerEntity> eatListBannerEntities = new ArrayList<EatListBannerEntity>();
	/**
	 * Overwritten by each MyPageAdapter constructor and read by its pages for image paths and shop
	 * ids.
	 */
	public ArrayList<EatListBannerEntity> mBanner = new ArrayList<EatListBannerEntity>();
	
	public void makeLabelAnim() {
		if(mAdapter != null) {
		}
	}

}
