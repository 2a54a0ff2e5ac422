/*
 * Builds the recommendation screen. It inflates the recommend_sub layout and shows its menu button
 * and title. It then gives the layout's ad container and list to an ExchangeViewManager, which is
 * backed by a new ExchangeDataService. onCreateView has to assign mRootView before it calls
 * findView, because every lookup goes through that root. A tap on the menu button plays a fade
 * animation and opens the sliding menu of the hosting Home activity.
 */
package com.caltatec.recommend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.conts.IntPools;
import com.caltatec.R;
import com.caltatec.activities.BasicFragment;
import com.caltatec.main.Home;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.XpListenersCenter;
import com.umeng.newxp.view.ExchangeViewManager;

public class FragmentRecommend extends BasicFragment implements View.OnClickListener {

	/**
	 * The field is static and findView replaces it on every call, so it always holds the service
	 * made for the most recently built view.
	 */
	public static ExchangeDataService	exchangeDataService;

	public RelativeLayout				mRootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = getLayout(inflater);
		findView();
		return mRootView;
	}

	protected RelativeLayout getLayout(LayoutInflater inflater) {
		// The layout is inflated with no parent, and the cast needs the layout's root to be a
		// RelativeLayout.
		return (RelativeLayout) inflater.inflate(R.layout.recommend_sub, null);
	}

	public void findView() {
		Button mMenuBtn = (Button) mRootView.findViewById(R.id.mMenuBtn);
		mMenuBtn.setVisibility(View.VISIBLE);
		mMenuBtn.setOnClickListener(this);
		TextView mTitle = (TextView) mRootView.findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.mRecommendTitle);
		// 找到需要展示积分墙广告的layout
		ViewGroup fatherLayout = (ViewGroup) mRootView.findViewById(R.id.ad);
		// 找到需要展示积分墙列表的ListView
		ListView listView = (ListView) mRootView.findViewById(R.id.list);
		exchangeDataService = new ExchangeDataService();
		ExchangeViewManager exchangeViewManager = new ExchangeViewManager(getActivity(), exchangeDataService);
		XpListenersCenter.AdapterListener adListener = new XpListenersCenter.AdapterListener() {

			@Override
			public void onFitType(View itemview, XpListenersCenter.FitType fitType) {
				switch (fitType) {
				default:
					break;
				}
			}
		};
		// The manager fills the ad container and the list from the data service, and it reports
		// each item's fit type to adListener.
		exchangeViewManager.addView(fatherLayout, listView, adListener);

	}

	@Override
	public void onClick(View v) {
		// The fade animation starts on whichever view was clicked, before the switch on its id.
		v.startAnimation(IntPools.getAlphaAnim());
		switch (v.getId()) {
		case R.id.mMenuBtn:
			// The cast assumes the host activity is Home, and it would throw if another activity
			// held this fragment. The null checks skip the call while the fragment is detached or
			// the menu is not built yet.
			if (getActivity() != null && ((Home) getActivity()).slidingMenu != null) {
				((Home) getActivity()).slidingMenu.showMenu();
			}
			break;
		}
	}

}
