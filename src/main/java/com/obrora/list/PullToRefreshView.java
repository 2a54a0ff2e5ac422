package com.obrora.list;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltatec.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ListView with pull-down refresh, a "load more" footer and an optional pinned header.
 * <p>
 * The refresh header (layout list_header) is the list's first header view, so it takes position
 * 0: positions of the caller's own headers and rows start at 1. Pulling the list down past the
 * header's height and releasing starts a refresh: OnRefreshListener.onRefresh(HEADER). The
 * caller ends it with onRefreshComplete(HEADER).
 * <p>
 * The loading footer (layout list_footer) is put in with addFooterView() while more pages exist
 * and taken out with removeFooterView(); mTempFootView is that footer while it is in the list,
 * else null. getLastPageData() asks for the next page through onRefresh(FOOTER), which the caller
 * ends with onRefreshComplete(FOOTER). OnLastItemVisibleListener hears when the last row comes
 * into view.
 * <p>
 * showErrorDescription() shows a failed load in the footer (a tap retries) or, without a footer,
 * in the header, until clearErrorDescription() or the next refresh.
 * <p>
 * setPinnedHeaderView(View) gives a view drawn over the top of the list while the adapter, a
 * PinnedHeaderAdapter, says so for the first visible position (positions count the caller's
 * headers from 0).
 */
public class PullToRefreshView extends ListView implements AbsListView.OnScrollListener {
	/** The "which" of a refresh started at the header. */
	public static final int				HEADER				= 0;
	/** The "which" of a next-page load started at the footer. */
	public static final int				FOOTER				= 1;

	private static final int			DONE				= 0;
	private static final int			PULL_TO_REFRESH		= 1;
	private static final int			RELEASE_TO_REFRESH	= 2;
	private static final int			REFRESHING			= 3;
	/** Finger travel per pixel of header pulled out. */
	private static final float			RATIO				= 2f;

	private View						mHeaderView;
	private ImageView					mArrowView;
	private ProgressBar					mHeadProgress;
	private TextView					mStatusTxt;
	private TextView					mUpdateTimeTxt;
	private int							mHeaderHeight;
	private int							mState				= DONE;
	private boolean						mRefreshAble		= true;
	private boolean						mRecording;
	private int							mStartY;
	private String						mPullTxt;
	private boolean						mShowUpdateTime		= true;
	private String						mLastUpdate;
	private RotateAnimation				mFlipAnim;
	private RotateAnimation				mReverseFlipAnim;
	private SimpleDateFormat			mTimeFormat			= new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

	/** The loading footer while it is in the list, else null. */
	public View							mTempFootView;
	private View						mFootView;
	private ProgressBar					mFootProgress;
	private TextView					mFootTxt;
	private boolean						mFootLoading;
	private boolean						mHasError;

	private OnRefreshListener			mOnRefreshListener;
	private OnLastItemVisibleListener	mOnLastItemVisibleListener;
	private OnScrollListener			mOnScrollListener;
	private boolean						mLastItemVisible;
	/** Item count when the last-item listener was last told, so it is told once per content. */
	private int							mLastToldCount		= -1;

	private View						mPinnedView;
	private boolean						mPinnedVisible;
	private int							mPinnedWidth;
	private int							mPinnedHeight;
	private int							mPinnedTop;
	private View						mPinnedTarget;
	private float						mPinnedDownX, mPinnedDownY;
	private View.OnTouchListener		mInterceptListener;
	private boolean						mTouchFlag;
	private int							mTouchSlop;

	public PullToRefreshView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = inflater.inflate(R.layout.list_header, this, false);
		mArrowView = (ImageView) mHeaderView.findViewById(R.id.mListHeadArrow);
		mHeadProgress = (ProgressBar) mHeaderView.findViewById(R.id.mListHeadLoading);
		mStatusTxt = (TextView) mHeaderView.findViewById(R.id.mListStatus);
		mUpdateTimeTxt = (TextView) mHeaderView.findViewById(R.id.mListUpdateTime);
		mPullTxt = context.getString(R.string.mPullToRefreshStr);
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		setHeaderPadding(-mHeaderHeight);
		addHeaderView(mHeaderView, null, false);

		mFootView = inflater.inflate(R.layout.list_footer, this, false);
		mFootProgress = (ProgressBar) mFootView.findViewById(R.id.mListFootLoading);
		mFootTxt = (TextView) mFootView.findViewById(R.id.mListFootLoadingTxt);
		mFootView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearErrorDescription();
				getLastPageData();
			}
		});

		mFlipAnim = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnim.setInterpolator(new LinearInterpolator());
		mFlipAnim.setDuration(250);
		mFlipAnim.setFillAfter(true);
		mReverseFlipAnim = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnim.setInterpolator(new LinearInterpolator());
		mReverseFlipAnim.setDuration(250);
		mReverseFlipAnim.setFillAfter(true);

		showHeaderState();
		showFooterState();
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		mOnRefreshListener = l;
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener l) {
		mOnLastItemVisibleListener = l;
	}

	/**
	 * This list listens to its own scrolling; an outside listener is told after it.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	/**
	 * Whether pulling the list down starts a refresh (default true). Refreshes started in code
	 * are not affected.
	 */
	public void setRefreshAble(boolean refreshAble) {
		mRefreshAble = refreshAble;
	}

	/**
	 * Sets the header's "pull down" text and whether the header shows the time of the last
	 * refresh.
	 */
	public void setPullTxt(String txt, boolean showUpdateTime) {
		mPullTxt = txt;
		mShowUpdateTime = showUpdateTime;
		showHeaderState();
	}

	/**
	 * Starts a load in code. HEADER shows the refreshing header and asks for the first page;
	 * FOOTER asks for the next page like getLastPageData(), even while no footer is shown.
	 */
	public void initRefresh(int which) {
		clearErrorDescription();
		if (which == FOOTER) {
			mFootLoading = true;
			showFooterState();
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh(FOOTER);
			}
			return;
		}
		mRecording = false;
		mState = REFRESHING;
		setHeaderPadding(mRefreshAble ? 0 : -mHeaderHeight);
		showHeaderState();
		if (mRefreshAble) {
			setSelection(0);
		}
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(HEADER);
		}
	}

	/**
	 * Ends the load started for which: HEADER closes the refreshing header, FOOTER lets the
	 * footer ask for a page again.
	 */
	public void onRefreshComplete(int which) {
		if (which == FOOTER) {
			mFootLoading = false;
			showFooterState();
			return;
		}
		if (mState == REFRESHING) {
			mLastUpdate = mTimeFormat.format(new Date());
		}
		mState = DONE;
		mArrowView.clearAnimation();
		resetHeader();
	}

	/**
	 * Asks the listener for the next page, if the loading footer is in the list and no load is
	 * running.
	 */
	public void getLastPageData() {
		if (mTempFootView == null || mFootLoading || mState == REFRESHING) {
			return;
		}
		mFootLoading = true;
		showFooterState();
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(FOOTER);
		}
	}

	/**
	 * Puts the loading footer at the end of the list (once).
	 */
	public void addFooterView() {
		if (mTempFootView == null) {
			addFooterView(mFootView, null, false);
			mTempFootView = mFootView;
		}
		mFootLoading = false;
		showFooterState();
		moveErrorDescription();
	}

	/**
	 * Takes the loading footer out of the list.
	 */
	public void removeFooterView() {
		if (mTempFootView != null) {
			removeFooterView(mFootView);
			mTempFootView = null;
		}
		mFootLoading = false;
		moveErrorDescription();
	}

	/**
	 * Shows that the last load failed: in the footer if it is in the list, else in the header.
	 */
	public void showErrorDescription() {
		mHasError = true;
		mFootLoading = false;
		showFooterState();
		moveErrorDescription();
	}

	public void clearErrorDescription() {
		if (!mHasError) {
			return;
		}
		mHasError = false;
		showFooterState();
		moveErrorDescription();
	}

	public void setPinnedHeaderView(View view) {
		mPinnedView = view;
		if (view != null) {
			if (view.getLayoutParams() == null) {
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			setFadingEdgeLength(0);
		}
		mPinnedVisible = false;
		requestLayout();
	}

	public boolean isPinnedHeaderViewVisible() {
		return mPinnedVisible;
	}

	/**
	 * A listener that sees every touch first. While it returns true, or while it has set the
	 * touch flag (setTouchFlag), the list ignores the touch.
	 */
	public void setOnInterceptTouchEvent(View.OnTouchListener l) {
		mInterceptListener = l;
	}

	public void setTouchFlag(boolean flag) {
		mTouchFlag = flag;
	}

	// ---------------------------------------------------------------- header and footer display

	private void setHeaderPadding(int top) {
		mHeaderView.setPadding(mHeaderView.getPaddingLeft(), top, mHeaderView.getPaddingRight(),
				mHeaderView.getPaddingBottom());
	}

	/**
	 * The error text shows in the footer when there is one, else in the header; a header the user
	 * is pulling or that is refreshing is left alone.
	 */
	private void moveErrorDescription() {
		if (mState == DONE) {
			resetHeader();
		}
	}

	/**
	 * Puts a header that is not refreshing back: hidden, or open on the error text when a load
	 * failed and no footer can show it.
	 */
	private void resetHeader() {
		if (mState == REFRESHING) {
			return;
		}
		mState = DONE;
		if (mHasError && mTempFootView == null) {
			setHeaderPadding(0);
		} else {
			setHeaderPadding(-mHeaderHeight);
		}
		showHeaderState();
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
				mHeadProgress.setVisibility(View.GONE);
				if (mHasError && mTempFootView == null && mState == DONE) {
					mArrowView.clearAnimation();
					mArrowView.setVisibility(View.GONE);
					mStatusTxt.setText(R.string.net_error_empty);
				} else {
					mArrowView.setVisibility(View.VISIBLE);
					mStatusTxt.setText(mPullTxt);
				}
				break;
		}
		if (mShowUpdateTime && mLastUpdate != null) {
			mUpdateTimeTxt.setVisibility(View.VISIBLE);
			mUpdateTimeTxt.setText(getContext().getString(R.string.cube_ptr_last_update) + mLastUpdate);
		} else {
			mUpdateTimeTxt.setVisibility(View.GONE);
		}
	}

	private void showFooterState() {
		if (mHasError) {
			mFootProgress.setVisibility(View.GONE);
			mFootTxt.setText(R.string.net_error_empty);
		} else if (mFootLoading) {
			mFootProgress.setVisibility(View.VISIBLE);
			mFootTxt.setText(R.string.mLoadingStr);
		} else {
			mFootProgress.setVisibility(View.GONE);
			mFootTxt.setText(R.string.refresh_footer_label);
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
		} else if (state == DONE) {
			mArrowView.clearAnimation();
		}
		showHeaderState();
	}

	// ---------------------------------------------------------------- pulling

	private boolean isAtTop() {
		if (getFirstVisiblePosition() != 0) {
			return false;
		}
		return getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshAble && handlePull(ev)) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Follows a pull at the top of the list. Returns true while the pull owns the touch.
	 */
	private boolean handlePull(MotionEvent ev) {
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mRecording = isAtTop();
				mStartY = y;
				return false;
			case MotionEvent.ACTION_MOVE:
				if (mState == REFRESHING) {
					return false;
				}
				if (!mRecording) {
					if (!isAtTop()) {
						return false;
					}
					mRecording = true;
					mStartY = y;
				}
				int pulled = (int) ((y - mStartY) / RATIO);
				if (mState == DONE) {
					if (pulled <= 0) {
						return false;
					}
					// The list stops following the finger: its press and scroll are cancelled.
					cancelListTouch(ev);
					clearErrorDescription();
					setPullState(PULL_TO_REFRESH);
				}
				if (pulled <= 0) {
					setHeaderPadding(-mHeaderHeight);
					setPullState(DONE);
					mStartY = y;
					return true;
				}
				setHeaderPadding(pulled - mHeaderHeight);
				setPullState(pulled >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				setSelection(0);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mRecording = false;
				if (mState == RELEASE_TO_REFRESH) {
					initRefresh(HEADER);
					return true;
				}
				if (mState == PULL_TO_REFRESH) {
					mState = DONE;
					mArrowView.clearAnimation();
					resetHeader();
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	private void cancelListTouch(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	// ---------------------------------------------------------------- scrolling

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		boolean lastVisible = totalItemCount > 0 && visibleItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount;
		// Told when the last row comes into view, and again when rows were added while it stayed
		// in view (a short list); never for a list of headers and footers only.
		if (lastVisible && (!mLastItemVisible || totalItemCount != mLastToldCount)
				&& mOnLastItemVisibleListener != null
				&& totalItemCount > getHeaderViewsCount() + getFooterViewsCount()) {
			mLastToldCount = totalItemCount;
			// Told outside the layout pass that reported the scroll.
			post(new Runnable() {
				@Override
				public void run() {
					if (mOnLastItemVisibleListener != null) {
						mOnLastItemVisibleListener.onLastItemVisible();
					}
				}
			});
		}
		mLastItemVisible = lastVisible;
		configurePinnedHeader(firstVisibleItem);
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			onScrollStopped();
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * Called when the list comes to rest after a scroll.
	 */
	protected void onScrollStopped() {
		if (mLastItemVisible && mTempFootView != null && !mFootLoading && !mHasError
				&& mOnLastItemVisibleListener != null) {
			// A list resting on its last row asks again once the running load has ended.
			mOnLastItemVisibleListener.onLastItemVisible();
		}
	}

	// ---------------------------------------------------------------- pinned header

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mPinnedView != null) {
			measureChild(mPinnedView, widthMeasureSpec, heightMeasureSpec);
			mPinnedWidth = mPinnedView.getMeasuredWidth();
			mPinnedHeight = mPinnedView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mPinnedView != null) {
			mPinnedView.layout(0, 0, mPinnedWidth, mPinnedHeight);
			configurePinnedHeader(getFirstVisiblePosition());
		}
	}

	/**
	 * Asks the adapter how the pinned header stands for the first visible position: 0 hidden,
	 * 1 pushed up by the first row's bottom, 2 shown at the top.
	 */
	private void configurePinnedHeader(int firstVisible) {
		if (mPinnedView == null) {
			return;
		}
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (!(adapter instanceof PinnedHeaderAdapter)) {
			mPinnedVisible = false;
			return;
		}
		// Position 0 is the refresh header; the adapter counts from the caller's first header.
		int state = firstVisible < 1 ? PinnedHeaderAdapter.PINNED_HEADER_GONE
				: ((PinnedHeaderAdapter) adapter).getPinnedHeaderState(firstVisible - 1);
		boolean wasVisible = mPinnedVisible;
		int oldTop = mPinnedTop;
		switch (state) {
			case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
				View first = getChildAt(0);
				int bottom = first == null ? mPinnedHeight : first.getBottom();
				mPinnedTop = bottom < mPinnedHeight ? bottom - mPinnedHeight : 0;
				mPinnedVisible = true;
				break;
			case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
				mPinnedTop = 0;
				mPinnedVisible = true;
				break;
			default:
				mPinnedVisible = false;
				break;
		}
		if (mPinnedVisible && mPinnedView.getTop() != mPinnedTop) {
			mPinnedView.layout(0, mPinnedTop, mPinnedWidth, mPinnedTop + mPinnedHeight);
		}
		if (wasVisible != mPinnedVisible || oldTop != mPinnedTop) {
			invalidate();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mPinnedVisible && mPinnedView != null) {
			int save = canvas.save();
			canvas.translate(mPinnedView.getLeft(), mPinnedView.getTop());
			canvas.clipRect(0, 0, mPinnedWidth, mPinnedHeight);
			mPinnedView.draw(canvas);
			canvas.restoreToCount(save);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mInterceptListener != null) {
			boolean consumed = mInterceptListener.onTouch(this, ev);
			if (consumed || mTouchFlag) {
				return true;
			}
		}
		if (handlePinnedTouch(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The pinned header is drawn, not laid out as a child, so taps on its clickable views are
	 * delivered here: a tap (no drag) on one performs its click.
	 */
	private boolean handlePinnedTouch(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mPinnedTarget = null;
				if (mPinnedVisible && mPinnedView != null && ev.getY() >= mPinnedView.getTop()
						&& ev.getY() < mPinnedView.getBottom()) {
					mPinnedTarget = findClickable(mPinnedView, ev.getX() - mPinnedView.getLeft(),
							ev.getY() - mPinnedView.getTop());
					mPinnedDownX = ev.getX();
					mPinnedDownY = ev.getY();
				}
				return mPinnedTarget != null;
			case MotionEvent.ACTION_MOVE:
				if (mPinnedTarget != null && (Math.abs(ev.getX() - mPinnedDownX) > mTouchSlop
						|| Math.abs(ev.getY() - mPinnedDownY) > mTouchSlop)) {
					mPinnedTarget = null;
				}
				return mPinnedTarget != null;
			case MotionEvent.ACTION_UP:
				if (mPinnedTarget != null) {
					View target = mPinnedTarget;
					mPinnedTarget = null;
					target.performClick();
					return true;
				}
				return false;
			case MotionEvent.ACTION_CANCEL:
				boolean had = mPinnedTarget != null;
				mPinnedTarget = null;
				return had;
			default:
				return mPinnedTarget != null;
		}
	}

	/**
	 * The deepest visible clickable view under (x, y), in view's coordinates.
	 */
	private View findClickable(View view, float x, float y) {
		if (view.getVisibility() != View.VISIBLE || x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) {
			return null;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				View hit = findClickable(child, x - child.getLeft(), y - child.getTop());
				if (hit != null) {
					return hit;
				}
			}
		}
		return view.isClickable() && view.isEnabled() ? view : null;
	}

	// ---------------------------------------------------------------- listener types

	public interface OnRefreshListener {
		/**
		 * @param which
		 *            HEADER for a refresh of the first page, FOOTER for the next page
		 */
		public void onRefresh(int which);
	}

	public interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}

	/**
	 * Adapter of a list with a pinned header view.
	 */
	public interface PinnedHeaderAdapter {
		int	PINNED_HEADER_GONE		= 0;
		int	PINNED_HEADER_PUSHED_UP	= 1;
		int	PINNED_HEADER_VISIBLE	= 2;

		/**
		 * How the pinned header stands while position is the first visible one (the caller's
		 * first header is position 0): PINNED_HEADER_GONE, PINNED_HEADER_PUSHED_UP or
		 * PINNED_HEADER_VISIBLE.
		 */
		int getPinnedHeaderState(int position);
	}
}
