package com.caltatec.login.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.caltatec.login.GuideFragment;

/**
 * The first-run guide's pages: GUIDE_PAGES GuideFragments, the last with the enter button.
 */
public class ImagePagerAdapter extends FragmentStatePagerAdapter {
	public static final int GUIDE_PAGES = 3;

	public ImagePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return GuideFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		return GUIDE_PAGES;
	}
}
