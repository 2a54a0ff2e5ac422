package com.obrora.list;

import android.content.Context;
import android.util.AttributeSet;

import com.caltatec.eat.FragmentEat;

/**
 * The eat tab's list: a PullToRefreshView that also tells its fragment when scrolling has come to
 * rest, so the fragment can animate the labels of the rows now in view (makeLabelAnim).
 */
public class PullToRefreshView_Eat extends PullToRefreshView {
	private FragmentEat	mFragment;

	public PullToRefreshView_Eat(Context context) {
		super(context);
	}

	public PullToRefreshView_Eat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshView_Eat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setContext(FragmentEat fragment) {
		this.mFragment = fragment;
	}

	@Override
	protected void onScrollStopped() {
		super.onScrollStopped();
		if (mFragment != null && mFragment.isAdded()) {
			mFragment.makeLabelAnim();
		}
	}
}
