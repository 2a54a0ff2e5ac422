package com.menu.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.menu.SlidingMenu;

/**
 * A FragmentActivity whose content view slides over a menu view (SlidingMenu).
 * <p>
 * In onCreate, call setContentView as usual and setBehindContentView for the menu. The content
 * goes into the window at once, so its views can be found straight away; the menu's views are
 * found through this activity's findViewById too (fragments can be put into them in onCreate).
 * In onPostCreate the SlidingMenu takes the content's place in the window, holding the content
 * and the menu; with setSlidingActionBarEnabled(true) it takes the whole window decor instead, so
 * the action bar slides with the content.
 */
public class SlidingFragmentActivity extends FragmentActivity implements SlidingActivityBase {
	private SlidingMenu	mSlidingMenu;
	private View		mViewAbove;
	private View		mViewBehind;
	private boolean		mSlidingActionBarEnabled;
	private boolean		mAttached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		attachSlidingMenu();
	}

	private void attachSlidingMenu() {
		if (mAttached) {
			return;
		}
		if (mViewBehind == null || mViewAbove == null) {
			throw new IllegalStateException("setBehindContentView and setContentView must both be called in onCreate");
		}
		mAttached = true;
		if (mSlidingActionBarEnabled) {
			ViewGroup decor = (ViewGroup) getWindow().getDecorView();
			View decorChild = decor.getChildAt(0);
			decor.removeView(decorChild);
			mSlidingMenu.setContent(decorChild);
			decor.addView(mSlidingMenu, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			ViewGroup parent = (ViewGroup) mViewAbove.getParent();
			int index = parent.indexOfChild(mViewAbove);
			parent.removeView(mViewAbove);
			mSlidingMenu.setContent(mViewAbove);
			parent.addView(mSlidingMenu, index, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Also finds the menu's views before the SlidingMenu is in the window.
	 */
	@Override
	public <T extends View> T findViewById(int id) {
		T v = super.findViewById(id);
		if (v == null && mSlidingMenu != null) {
			v = mSlidingMenu.findViewById(id);
		}
		return v;
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, LayoutParams params) {
		if (mAttached) {
			mViewAbove = view;
			if (mSlidingActionBarEnabled) {
				super.setContentView(view, params);
			} else {
				mSlidingMenu.setContent(view);
			}
			return;
		}
		mViewAbove = view;
		super.setContentView(view, params);
	}

	@Override
	public void setBehindContentView(int layoutResID) {
		setBehindContentView(LayoutInflater.from(this).inflate(layoutResID, null));
	}

	@Override
	public void setBehindContentView(View view) {
		setBehindContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setBehindContentView(View view, LayoutParams layoutParams) {
		mViewBehind = view;
		view.setLayoutParams(layoutParams);
		mSlidingMenu.setMenu(view);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showSecondaryMenu();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	/**
	 * Whether the action bar slides with the content (true) or stays put (false, the default).
	 * Takes effect only when called in onCreate.
	 */
	@Override
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
		if (mAttached) {
			throw new IllegalStateException("setSlidingActionBarEnabled must be called in onCreate");
		}
		mSlidingActionBarEnabled = slidingActionBarEnabled;
	}
}
