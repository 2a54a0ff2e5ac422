/*
 * Holds a two-page ViewPager: page 0 is the published list and page 1 the joined list. Tab taps
 * and swipes both end in setCurPage, which swaps the tab backgrounds and, on the first visit to
 * page 1, starts that page's refresh. The pager adapter keeps the live page instances in
 * mEventMyFragment and mEventTAFragment, which Event's refresh receiver reads. On resume, the
 * published-events badge is shown or hidden from MyApp.publish_new.
 */
package com.caltatec.event;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.conts.IntPools;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.BasicFragment;

/**
 * 活动页，分为我发起的和我参加的两页
 */
public class FragmentEvent extends BasicFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Built in onCreateView before findView runs, since findView looks up every child through it.
	 */
	RelativeLayout mRootView;
	private ViewPager mPager;
	private FragmentAdapter mPageAdapter;
	private Button mBackBtn, mEditBtn;
	public EventMyFragment mEventMyFragment;
	public EventTAFragment mEventTAFragment;
	public TextView mEventMy, mEventTa;
	public int mPageIndex = 0;
	/**
	 * -1 until page 1 has been loaded once; guards the lazy first load.
	 */
	public int isNew = -1;
	private View mNewMyEvent, mNewTaEvent;
	
	@Override
	public void refreshTips() {
		super.refreshTips();

		// 我发起的活动
		mNewMyEvent.setVisibility(View.GONE);
		if(MyApp.publish_new != 0) {
			mNewMyEvent.setVisibility(View.VISIBLE);
		}
	}
	
	protected RelativeLayout getLayout(LayoutInflater inflater) {
		return (RelativeLayout) inflater.inflate(R.layout.fragment_event, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each new instance opens on the published page.
		mPageIndex = 0;
	}

	public void findView(){
		
		mBackBtn = (Button) mRootView.findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
		mEditBtn = (Button) mRootView.findViewById(R.id.mEditBtn);
		mEditBtn.setOnClickListener(this);
		mEventMy = (Button) mRootView.findViewById(R.id.mEventMy);
		mEventMy.setOnClickListener(this);
		mEventTa = (TextView) mRootView.findViewById(R.id.mEventTa);
		mEventTa.setOnClickListener(this);
		
		mNewMyEvent = mRootView.findViewById(R.id.mNewMyEvent);
		mNewTaEvent = mRootView.findViewById(R.id.mNewTaEvent);
		
		mPager = (ViewPager) mRootView.findViewById(R.id.mVisitorViewPager);

		mPageAdapter = new FragmentAdapter(getActivity().getSupportFragmentManager());
		mPager.setAdapter(mPageAdapter);
		// With only two pages, this limit keeps both pages alive while swiping.
		mPager.setOffscreenPageLimit(2);//横向滑动view的个数
		mPager.setSaveEnabled(true);

		mPager.setOnPageChangeListener(this);
		// Stops the parent from taking touch events so horizontal swipes reach the pager.
		mPager.getParent().requestDisallowInterceptTouchEvent(true);
		setCurpage(mPageIndex);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = getLayout(LayoutInflater.from(getActivity()));
		findView();

		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshTips();
	}

	/**
	 * ViewPager fires onPageSelected only when the item changes, so setCurPage is called directly
	 * to style the tabs even when the page is already current.
	 */
	public void setCurpage(int page) {
		mPageIndex = page;
		mPager.setCurrentItem(mPageIndex);
		setCurPage(mPageIndex);
	}
	
	public void setCurPage(int curPage) {
		switch (curPage) {
		case 0:
			mEventMy.setBackgroundResource(R.drawable.activity_29_v1_2x);
			mEventTa.setBackgroundResource(R.drawable.activity_30_v1_2x);
			break;
		case 1:
			mEventMy.setBackgroundResource(R.drawable.activity_27_v1_2x);
			mEventTa.setBackgroundResource(R.drawable.activity_28_v1_2x);

			// 第一次切到参加的活动页时才加载数据
			if (isNew == -1 && mEventTAFragment != null) {
				isNew = 0;
				mEventTAFragment.startRefresh();
			}
			break;
		}
	}

	class FragmentAdapter extends FragmentPagerAdapter {

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super may return a fragment the fragment manager restored rather than one from
			// getItem, so the fields are updated from whatever it returns.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (position == 0) {
				mEventMyFragment = (EventMyFragment) fragment;
			} else {
				mEventTAFragment = (EventTAFragment) fragment;
			}
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			
			// Reuses the cached instance, so getItem never builds a second fragment for a page.
			if(position == 0) {
				if (mEventMyFragment == null) {
					mEventMyFragment = new EventMyFragment();
				}
				fragment = mEventMyFragment;
			}else {
				if (mEventTAFragment == null) {
					mEventTAFragment = new EventTAFragment();
				}
				fragment = mEventTAFragment;
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int arg0) {
		// Keeps mPageIndex in step with swipes as well as taps.
		mPageIndex = arg0;
		setCurPage(arg0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mEventMy:
			setCurpage(0);
			break;
		case R.id.mEventTa:
			((Event)getActivity()).mFragmentEvent.setCurpage(1);
			break;
		case R.id.mBackBtn:
			v.startAnimation(IntPools.getAlphaAnim());
			getActivity().finish();
			break;
		case R.id.mEditBtn:
			ScreenManager.showWeb(getActivity(), "http://mapi.example/event/show_publish_type",null , false);
			break;
		}
	}

}
