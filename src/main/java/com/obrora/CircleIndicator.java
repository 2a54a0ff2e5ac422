package com.obrora;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.caltatec.R;

/**
 * Row of page dots for a ViewPager: one ci_drawable dot per page, ci_width x ci_height with
 * ci_margin on each side. The dot of the page on show is brought to its selected look with the
 * ci_animator animator (scaled up and opaque by default); the dot it leaves goes back with
 * ci_animator_reverse, or with ci_animator played backwards when none is given.
 */
public class CircleIndicator extends LinearLayout {

	private static final int DEFAULT_INDICATOR_WIDTH_DP = 5;

	private ViewPager mViewPager;

	private int mIndicatorMargin;
	private int mIndicatorWidth;
	private int mIndicatorHeight;

	private int mAnimatorResId = R.anim.scale_with_alpha;
	private int mAnimatorReverseResId = 0;
	private int mIndicatorBackgroundResId = R.drawable.white_radius;

	private Animator mAnimatorOut;
	private Animator mAnimatorIn;

	private int mLastPosition = -1;

	private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			selectIndicator(position, true);
		}
	};

	public CircleIndicator(Context context) {
		super(context);
		init(context, null);
	}

	public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		int defaultSize = dip2px(DEFAULT_INDICATOR_WIDTH_DP);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);
			mIndicatorWidth = a.getDimensionPixelSize(R.styleable.CircleIndicator_ci_width, -1);
			mIndicatorHeight = a.getDimensionPixelSize(R.styleable.CircleIndicator_ci_height, -1);
			mIndicatorMargin = a.getDimensionPixelSize(R.styleable.CircleIndicator_ci_margin, -1);
			mAnimatorResId = a.getResourceId(R.styleable.CircleIndicator_ci_animator, R.anim.scale_with_alpha);
			mAnimatorReverseResId = a.getResourceId(R.styleable.CircleIndicator_ci_animator_reverse, 0);
			mIndicatorBackgroundResId = a.getResourceId(R.styleable.CircleIndicator_ci_drawable, R.drawable.white_radius);
			a.recycle();
		}
		mIndicatorWidth = mIndicatorWidth < 0 ? defaultSize : mIndicatorWidth;
		mIndicatorHeight = mIndicatorHeight < 0 ? defaultSize : mIndicatorHeight;
		mIndicatorMargin = mIndicatorMargin < 0 ? defaultSize : mIndicatorMargin;

		mAnimatorOut = createAnimatorOut(context);
		mAnimatorIn = AnimatorInflater.loadAnimator(context, mAnimatorResId);
	}

	private Animator createAnimatorOut(Context context) {
		Animator animator;
		if (mAnimatorReverseResId == 0) {
			animator = AnimatorInflater.loadAnimator(context, mAnimatorResId);
			animator.setInterpolator(new ReverseInterpolator());
		} else {
			animator = AnimatorInflater.loadAnimator(context, mAnimatorReverseResId);
		}
		return animator;
	}

	/**
	 * Shows one dot per page of the pager's adapter and follows its page changes from now on. The
	 * pager's adapter must be set first; a pager used before is let go.
	 */
	public void setViewPager(ViewPager viewPager) {
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(mPageChangeListener);
		}
		mViewPager = viewPager;
		if (mViewPager != null) {
			mViewPager.addOnPageChangeListener(mPageChangeListener);
		}
		createIndicators();
	}

	private void createIndicators() {
		endAnimators();
		removeAllViews();
		mLastPosition = -1;
		if (mViewPager == null) {
			return;
		}
		PagerAdapter adapter = mViewPager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		if (count <= 0) {
			return;
		}
		for (int i = 0; i < count; i++) {
			View indicator = new View(getContext());
			indicator.setBackgroundResource(mIndicatorBackgroundResId);
			LayoutParams lp = new LayoutParams(mIndicatorWidth, mIndicatorHeight);
			lp.leftMargin = mIndicatorMargin;
			lp.rightMargin = mIndicatorMargin;
			addView(indicator, lp);
			// Every dot starts in the unselected look.
			runNow(createAnimatorOut(getContext()), indicator);
		}
		selectIndicator(mViewPager.getCurrentItem(), false);
	}

	private void selectIndicator(int position, boolean animate) {
		if (position == mLastPosition || position < 0 || position >= getChildCount()) {
			return;
		}
		endAnimators();
		View last = mLastPosition >= 0 ? getChildAt(mLastPosition) : null;
		View current = getChildAt(position);
		if (animate) {
			if (last != null) {
				mAnimatorOut.setTarget(last);
				mAnimatorOut.start();
			}
			mAnimatorIn.setTarget(current);
			mAnimatorIn.start();
		} else {
			if (last != null) {
				runNow(createAnimatorOut(getContext()), last);
			}
			runNow(AnimatorInflater.loadAnimator(getContext(), mAnimatorResId), current);
		}
		mLastPosition = position;
	}

	/** Puts target straight into the animator's end state. */
	private static void runNow(Animator animator, View target) {
		animator.setTarget(target);
		animator.setDuration(0);
		animator.start();
		animator.end();
	}

	private void endAnimators() {
		if (mAnimatorOut.isRunning()) {
			mAnimatorOut.end();
		}
		if (mAnimatorIn.isRunning()) {
			mAnimatorIn.end();
		}
	}

	private int dip2px(float dpValue) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/** Plays an animator backwards: the end state at the start and the start state at the end. */
	private static class ReverseInterpolator implements Interpolator {
		@Override
		public float getInterpolation(float value) {
			return Math.abs(1.0f - value);
		}
	}
}
