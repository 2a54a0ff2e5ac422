package com.obrora.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltatec.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Pull-down refresh around one scrolling view (the "refreshable view", made by the subclass): a
 * header (layout list_header) sits above it, hidden until the user pulls down while the view is
 * scrolled to its top. Releasing after pulling out the whole header calls
 * OnRefreshListener.onRefresh(); the caller ends the refresh with onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	private static final int	DONE				= 0;
	private static final int	PULL_TO_REFRESH		= 1;
	private static final int	RELEASE_TO_REFRESH	= 2;
	private static final int	REFRESHING			= 3;
	/** Finger travel per pixel of header pulled out. */
	private static final float	RATIO				= 2f;

	protected T					mRefreshableView;
	private View				mHeaderView;
	private ImageView			mArrowView;
	private ProgressBar			mHeadProgress;
	private TextView			mStatusTxt;
	private TextView			mUpdateTimeTxt;
	private int					mHeaderHeight;
	private int					mState				= DONE;
	private boolean				mDownRefresh		= true;
	private boolean				mIsBeingDragged;
	private float				mInitialX, mInitialY;
	private int					mTouchSlop;
	private String				mLastUpdate;
	private RotateAnimation		mFlipAnim, mReverseFlipAnim;
	private SimpleDateFormat	mTimeFormat			= new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
	private OnRefreshListener	mOnRefreshListener;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mHeaderView = LayoutInflater.from(context).inflate(R.layout.list_header, this, false);
		mArrowView = (ImageView) mHeaderView.findViewById(R.id.mListHeadArrow);
		mHeadProgress = (ProgressBar) mHeaderView.findViewById(R.id.mListHeadLoading);
		mStatusTxt = (TextView) mHeaderView.findViewById(R.id.mListStatus);
		mUpdateTimeTxt = (TextView) mHeaderView.findViewById(R.id.mListUpdateTime);
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		setHeaderPadding(-mHeaderHeight);
		addView(mHeaderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		mFlipAnim = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnim.setInterpolator(new LinearInterpolator());
		mFlipAnim.setDuration(250);
		mFlipAnim.setFillAfter(true);
		mReverseFlipAnim = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnim.setInterpolator(new LinearInterpolator());
		mReverseFlipAnim.setDuration(250);
		mReverseFlipAnim.setFillAfter(true);
		showHeaderState();
	}

	/**
	 * Makes the view that scrolls under the header.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * Whether the refreshable view is scrolled to its top, so a downward drag pulls the header.
	 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		mOnRefreshListener = l;
	}

	/**
	 * Whether pulling down starts a refresh (default true).
	 */
	public void setDownRefresh(boolean canDown) {
		mDownRefresh = canDown;
		if (!canDown && mState != REFRESHING) {
			mIsBeingDragged = false;
			reset();
		}
	}

	public boolean isRefreshing() {
		return mState == REFRESHING;
	}

	/**
	 * Ends a refresh: the header closes and records the time.
	 */
	public void onRefreshComplete() {
		if (mState == REFRESHING) {
			mLastUpdate = mTimeFormat.format(new Date());
		}
		reset();
	}

	private void reset() {
		mState = DONE;
		mArrowView.clearAnimation();
		setHeaderPadding(-mHeaderHeight);
		showHeaderState();
	}

	private void setHeaderPadding(int top) {
		mHeaderView.setPadding(mHeaderView.getPaddingLeft(), top, mHeaderView.getPaddingRight(),
				mHeaderView.getPaddingBottom());
	}

	private void showHeaderState() {
		switch (mState) {
			case REFRESHING:
				mArrowView.clearAnimation();
				mArrowView.setVisibility(View.GONE);
				mHeadProgress.setVisibility(View.VISIBLE);
				mStatusTxt.setText(R.string.mListRefreshing);
				break;
			case RELEASE_TO_REFRESH:
				mArrowView.setVisibility(View.VISIBLE);
				mHeadProgress.setVisibility(View.GONE);
				mStatusTxt.setText(R.string.mReleaseToRefresh);
				break;
			default:
				mArrowView.setVisibility(View.VISIBLE);
				mHeadProgress.setVisibility(View.GONE);
				mStatusTxt.setText(R.string.mPullToRefreshStr);
				break;
		}
		if (mLastUpdate != null) {
			mUpdateTimeTxt.setVisibility(View.VISIBLE);
			mUpdateTimeTxt.setText(getContext().getString(R.string.cube_ptr_last_update) + mLastUpdate);
		} else {
			mUpdateTimeTxt.setVisibility(View.GONE);
		}
	}

	private void setPullState(int state) {
		if (state == mState) {
			return;
		}
		int old = mState;
		mState = state;
		if (state == RELEASE_TO_REFRESH) {
			mArrowView.clearAnimation();
			mArrowView.startAnimation(mFlipAnim);
		} else if (state == PULL_TO_REFRESH && old == RELEASE_TO_REFRESH) {
			mArrowView.clearAnimation();
			mArrowView.startAnimation(mReverseFlipAnim);
		}
		showHeaderState();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mDownRefresh || mState == REFRESHING) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mInitialX = ev.getX();
				mInitialY = ev.getY();
				mIsBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged && isReadyForPull()) {
					float dy = ev.getY() - mInitialY;
					float dx = ev.getX() - mInitialX;
					if (dy > mTouchSlop && dy > Math.abs(dx)) {
						mIsBeingDragged = true;
						mInitialY = ev.getY();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDownRefresh || mState == REFRESHING) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Only reached when no child took the touch.
				mInitialX = ev.getX();
				mInitialY = ev.getY();
				return isReadyForPull();
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged) {
					if (!isReadyForPull() || ev.getY() - mInitialY <= mTouchSlop) {
						return true;
					}
					mIsBeingDragged = true;
					mInitialY = ev.getY();
				}
				int pulled = (int) ((ev.getY() - mInitialY) / RATIO);
				if (pulled < 0) {
					pulled = 0;
				}
				setHeaderPadding(pulled - mHeaderHeight);
				setPullState(pulled == 0 ? DONE : pulled >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!mIsBeingDragged) {
					return false;
				}
				mIsBeingDragged = false;
				if (mState == RELEASE_TO_REFRESH) {
					mState = REFRESHING;
					setHeaderPadding(0);
					showHeaderState();
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh();
					}
				} else {
					reset();
				}
				return true;
			default:
				return false;
		}
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}
}
