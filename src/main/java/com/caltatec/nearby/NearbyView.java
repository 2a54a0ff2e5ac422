/*
 * Extends ListView with a pull-to-refresh header row and a click-to-load footer row. mRefreshState
 * moves from TAP_TO_REFRESH to PULL_TO_REFRESH to RELEASE_TO_REFRESH while the user touch-scrolls
 * (onScroll). Lifting the finger in the release state (onTouchEvent) sets REFRESHING and calls the
 * OnRefreshListener with HEADER; clicking the footer does the same with FOOTER. While REFRESHING,
 * pulls and clicks are ignored until the caller calls onRefreshComplete, which resets the header
 * or footer. The header is hidden by selecting row 1. The list installs itself as its own scroll
 * listener and forwards scroll events to any listener set through setOnScrollListener.
 */
package com.caltatec.nearby;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltatec.Common;
import com.caltatec.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NearbyView extends ListView implements AbsListView.OnScrollListener {

	private LinearLayout mNearbyHeadLinLayout;
	private RelativeLayout mNearbyFootView;
	private ImageView mNearbyArrowImgView;// 刷新图标指向
	private ProgressBar mNearbyRefreshProBar;// 刷新图标ProgressBar
	private ProgressBar mNearbyMoreProBar;//列表底部 的刷新图标
	private TextView mNearbyRefreshTxt, mNearbyUpdateTimeTxt,mNearbyMoreTxt;

	/**
	 * Set when a fling reaches the top, so later fling scroll events keep snapping back to row 1;
	 * cleared by any touch event or by the scroll going idle.
	 */
	private boolean mBounceHack;
	/**
	 * Restored by resetHeaderPadding after a pull has stretched the header.
	 */
	private int mRefreshOriginalTopPadding;// LinearLayout的初始的topPadding值
	private LayoutInflater mInflater;

	private int mCurrentScrollState; // 当前滚动状态

	private OnRefreshListener mOnRefreshListener;

	private OnClickRefreshListener mNearbyClickListener;

	private OnScrollListener mOnScrollListener;

	private RotateAnimation mFlipAnimation; // 动画：向上变向下
	private RotateAnimation mReverseFlipAnimation; // 动画：向下变向上

	/**
	 * Passed to OnRefreshListener.onRefresh to say which end asked for data.
	 */
	public static final int HEADER = 0, FOOTER = 1;
	/**
	 * Header states fill mRefreshState; FOOTER_TO_REFRESH and FOOTER_TO_RELEASE are kept in
	 * mFooterRefreshState.
	 */
	private static final int TAP_TO_REFRESH = 1, PULL_TO_REFRESH = 2, RELEASE_TO_REFRESH = 3, REFRESHING = 4,
			FOOTER_TO_REFRESH = 5, FOOTER_TO_RELEASE = 6;
	/**
	 * Shared by header and footer, so REFRESHING set from either end blocks both header pulls and
	 * clicks.
	 */
	public int mRefreshState;
	private int mFooterRefreshState;

	/**
	 * Measured once in init and used as the base for every pull threshold.
	 */
	private int mNearbyRefreshLinLayouHeight;// 下拉刷新头部LinearLayout高度

	/**
	 * Recorded on ACTION_DOWN; applyHeaderPadding measures drag distance from it.
	 */
	private int mLastMotionY; // 手势在y轴上的坐标

	private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");

	/**
	 * Shown in the loading text; set at construction and renewed only after a successful header
	 * refresh.
	 */
	private String mUpdateDate = sdf.format(new Date());

	/**
	 * Number of data rows (total minus header and footer), recorded when the last row comes into
	 * view during a touch scroll.
	 */
	private int data_size;

	public NearbyView(Context context) {
		super(context);
		init(context);
	}

	public NearbyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NearbyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Both arrow animations last 250 ms and keep their end rotation, so the arrow stays flipped.
	 * Header and footer share one click listener that tells them apart by view id. The header is
	 * measured before layout because its real height is not yet known.
	 */
	private void init(Context mContext) {

		mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);

		mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		// 初始化Header LinearLayout
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mNearbyHeadLinLayout = (LinearLayout) mInflater.inflate(R.layout.nearby_lv_header, null);

		mNearbyRefreshTxt = (TextView) mNearbyHeadLinLayout.findViewById(R.id.mNearbyRefreshTxt);// TextView:“下拉刷新”文本
		mNearbyArrowImgView = (ImageView) mNearbyHeadLinLayout.findViewById(R.id.mNearbyArrowImgView);// ImageView：下拉刷新图标
		mNearbyArrowImgView.setMinimumHeight(50);//ImageView的最小高度
		mNearbyRefreshProBar = (ProgressBar) mNearbyHeadLinLayout.findViewById(R.id.mNearbyRefreshProBar);

		mNearbyUpdateTimeTxt = (TextView) mNearbyHeadLinLayout.findViewById(R.id.mNearbyUpdateTimeTxt);// 时间的TextView

		mNearbyClickListener = new OnClickRefreshListener();
		mNearbyHeadLinLayout.setOnClickListener(mNearbyClickListener);

		addHeaderView(mNearbyHeadLinLayout);// ListView加入Header

		// 初始化Footer View
		mNearbyFootView = (RelativeLayout) mInflater.inflate(R.layout.nearby_lv_bottom, null);
		mNearbyMoreProBar = (ProgressBar) mNearbyFootView.findViewById(R.id.mNearbyMoreProBar);
		mNearbyMoreProBar.setVisibility(View.GONE);
		mNearbyMoreTxt = (TextView) mNearbyFootView.findViewById(R.id.mNearbyMoreTxt);
		mNearbyFootView.setOnClickListener(mNearbyClickListener);
		addFooterView(mNearbyFootView);// ListView加入footer

		// Read before any pull changes it, so resetHeaderPadding can restore it.
		mRefreshOriginalTopPadding = mNearbyHeadLinLayout.getPaddingTop();

		mRefreshState = TAP_TO_REFRESH;// 设置刷新状态：轻敲或点击刷新

		// measure出LinearLayout的Width和Height
		measureView(mNearbyHeadLinLayout);
		mNearbyRefreshLinLayouHeight = mNearbyHeadLinLayout.getMeasuredHeight();

		Common.logD("NearBy", "mNearbyHeadLinLayout height is --->" + mNearbyRefreshLinLayouHeight);

		// Calls super because this class's own setOnScrollListener only stores the outside
		// listener for forwarding.
		super.setOnScrollListener(this);

	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);

		// Row 0 is the header, so selecting row 1 starts with the header scrolled out of view.
		setSelection(1);
	}

	/**
	 * 为列表注册滚动监听器。
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		// The list itself stays the real scroll listener; this listener is only called from
		// onScroll and onScrollStateChanged.
		mOnScrollListener = l;
	}

	/**
	 * 用于在下拉刷新时提供回调。
	 * 
	 * @param onRefreshListener
	 * 
	 */
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * 设置最后更新时间的显示，为null时隐藏。
	 * 
	 * @param lastUpdated
	 *            时间格式化字符串，用于显示最后更新日期。
	 */
	public void setLastUpdated(CharSequence lastUpdated) {
		if (lastUpdated != null) {
			mNearbyUpdateTimeTxt.setVisibility(View.VISIBLE);
			mNearbyUpdateTimeTxt.setText(lastUpdated);
		} else {
			mNearbyUpdateTimeTxt.setVisibility(View.GONE);
		}
	}

	/**
	 * 当触摸ListView的时候，不断地计算list在Y轴上的位置
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		final int y = (int) event.getY();

		// Any touch stops the fling snapping that onScroll performs.
		mBounceHack = false;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:// 手指开始触摸屏幕
				mLastMotionY = y;
				break;
			case MotionEvent.ACTION_UP:// 手指离开屏幕
	
				// Turns the scrollbar back on after applyHeaderPadding may have hidden it during a
				// pull.
				if (!isVerticalScrollBarEnabled()) {
					setVerticalScrollBarEnabled(true);
				}
	
				if ((getFirstVisiblePosition() == 0) && (mRefreshState != REFRESHING)) {// 列表在顶部，恢复HEADER初始状态
	
					// The refresh fires only in RELEASE_TO_REFRESH and with the header fully
					// shown, either bottom past its height or top at or below the list top;
					// otherwise the header is reset and hidden.
					if (((mNearbyHeadLinLayout.getBottom() > mNearbyRefreshLinLayouHeight) || (mNearbyHeadLinLayout.getTop() >= 0))
							&& (mRefreshState == RELEASE_TO_REFRESH)) {
						mRefreshState = REFRESHING;
						prepareForRefresh();
						onRefresh(HEADER);
					} else {
						if (mRefreshState != REFRESHING) {
							resetHeader();
							setSelection(1);
						}
					}
				} else if (getLastVisiblePosition() >= data_size) {//列表在底部
					if (mFooterRefreshState == FOOTER_TO_REFRESH) {
						
					}
				}
	
				break;
			case MotionEvent.ACTION_MOVE:
				applyHeaderPadding(event);
				break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 当手指触摸到屏幕坐标后，RefreshView的vertical paddding随之变
	 * 
	 * @param ev
	 */
	private void applyHeaderPadding(MotionEvent ev) {
		// Works only in RELEASE_TO_REFRESH and reads only the event's history samples, so the last
		// sample sets the padding. Top padding is (y - downY - headerHeight) / 1.7; a 220 px drag
		// with a 50 px header gives 100. A drag shorter than the header gives negative padding.
		final int hPSize = ev.getHistorySize();// 历史数据大小

		for (int i = 0; i < hPSize; i++) {
			if (mRefreshState == RELEASE_TO_REFRESH) {
				if (isVerticalFadingEdgeEnabled()) {
					setVerticalScrollBarEnabled(false);
				}

				final int historicalY = (int) ev.getHistoricalY(i);
				int top = (int) ((historicalY - mLastMotionY - mNearbyRefreshLinLayouHeight) / 1.7);
				mNearbyHeadLinLayout.setPadding(mNearbyHeadLinLayout.getPaddingLeft(), top,
						mNearbyHeadLinLayout.getPaddingRight(), mNearbyHeadLinLayout.getPaddingBottom());
			}
		}
	}

	private void resetHeaderPadding() {
		mNearbyHeadLinLayout.setPadding(mNearbyHeadLinLayout.getPaddingLeft(), mRefreshOriginalTopPadding,
				mNearbyHeadLinLayout.getPaddingRight(), mNearbyHeadLinLayout.getPaddingBottom());
	}

	/**
	 * Does nothing when already TAP_TO_REFRESH, so repeated calls during scrolling do not keep
	 * jumping to row 1; from REFRESHING this is how a header refresh finishes.
	 */
	private void resetHeader() {
		if (mRefreshState != TAP_TO_REFRESH) {
			mRefreshState = TAP_TO_REFRESH;
			resetHeaderPadding();

			mNearbyRefreshTxt.setText(R.string.mNearbyRefresh);

			mNearbyArrowImgView.setImageResource(R.drawable.nearby_lv_arrow);
			mNearbyArrowImgView.clearAnimation();
			mNearbyArrowImgView.setVisibility(View.GONE);//默认图标是隐藏的，只有在下拉或上拉时，才显示

			mNearbyRefreshProBar.setVisibility(View.GONE);//设置ProgressBar为不可见

			setSelection(1);//设置为第一行数据
		}
	}

	/**
	 * 测量出HeaderView的size
	 * 
	 * @param child
	 */
	@SuppressWarnings("deprecation")
	private void measureView(View child) {
		// The width spec is built from the layout width against a zero parent size. A positive
		// layout height is measured exactly; otherwise the header is measured unconstrained,
		// giving its natural height.
		ViewGroup.LayoutParams p = child.getLayoutParams();

		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;

		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}

		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		Common.logD("NearBy", "onScroll() method called!");
		Common.logD("NearBy", "First Visible Item value is --->" + firstVisibleItem);
		Common.logD("NearBy", "mRefreshState value is --->" + mRefreshState);

		if (mRefreshState == REFRESHING) {
			Common.logD("NearBy", "ListView is REFRESHING");
		} else if (mRefreshState == PULL_TO_REFRESH) {
			Common.logD("NearBy", "ListView is PULL_TO_REFRESH");
		} else if (mRefreshState == RELEASE_TO_REFRESH) {
			Common.logD("NearBy", "ListView is RELEASE_TO_REFRESH");
		}

		// Pull states change only while the user drags and no refresh is running; flings are
		// handled in the branches further down.
		if ((mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL) && (mRefreshState != REFRESHING)) {

			if (firstVisibleItem == 0) {//第一行数据可见时，firstVisibleItem值则为0
				mNearbyArrowImgView.setVisibility(View.VISIBLE);

				Common.logD("NearBy", "The header listView bottom value is --->" + mNearbyHeadLinLayout.getBottom());

				// The threshold is header height plus 20: a 60 px header with its bottom at 85
				// enters release, at 70 it stays in pull, and at exactly 80 neither branch changes
				// anything.
				if (((mNearbyHeadLinLayout.getBottom() > mNearbyRefreshLinLayouHeight + 20) || mNearbyHeadLinLayout
						.getTop() >= 0)
						&& (mRefreshState != RELEASE_TO_REFRESH)) {
					// 完全显示松开刷新
					mNearbyRefreshTxt.setText(R.string.mNeabyReleaseToRefresh);
					mNearbyArrowImgView.clearAnimation();
					mNearbyArrowImgView.startAnimation(mFlipAnimation);
					mRefreshState = RELEASE_TO_REFRESH;
				} else if ((mNearbyHeadLinLayout.getBottom() < mNearbyRefreshLinLayouHeight + 20)
						&& (mRefreshState != PULL_TO_REFRESH)) {
					// 下拉刷新
					mNearbyRefreshTxt.setText(R.string.mNearbyPullRefresh);

					/**
					 * 如果是第一次弹出 或这是弹回了顶部，不需要使用逆向动画，直接resetHeader 即可.
					 */
					if (mRefreshState != TAP_TO_REFRESH) {
						mNearbyArrowImgView.clearAnimation();
						mNearbyArrowImgView.startAnimation(mReverseFlipAnimation);
					}

					mRefreshState = PULL_TO_REFRESH;
				}
			} else if (firstVisibleItem+visibleItemCount==totalItemCount&&mRefreshState!=REFRESHING) {
				data_size = totalItemCount - 2;
				mFooterRefreshState = FOOTER_TO_REFRESH;
			} else {
				// Scrolled away from the top, so any partly pulled header is cancelled.
				mNearbyArrowImgView.setVisibility(View.GONE);
				resetHeader();
			}
		} else if ((mCurrentScrollState == SCROLL_STATE_FLING) && (firstVisibleItem == 0)
				&& (mRefreshState != REFRESHING)) {
			// A fling that reaches the header snaps back to row 1 instead of showing it.
			setSelection(1);//设置为第一行数据
			mBounceHack = true;
		} else if (mBounceHack && mCurrentScrollState == SCROLL_STATE_FLING) {
			setSelection(1);//设置为第一行数据
		}

		// Forwarded after the list's own handling, so the outside listener sees the updated
		// states.
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Common.logD("NearBy", "onScrollStateChanged() method called!");
		// onScroll reads this to tell dragging from flinging.
		mCurrentScrollState = scrollState;

		if (mCurrentScrollState == SCROLL_STATE_IDLE) {
			mBounceHack = false;
		}

		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * Restores padding, swaps the arrow for the spinner, shows the loading text with the last
	 * update time, and blocks further pulls and clicks. Callers are the release gesture, header
	 * clicks and refreshHeader.
	 */
	public void prepareForRefresh() {
		// 准备下拉刷新
		resetHeaderPadding();

		mNearbyArrowImgView.setVisibility(View.GONE);
		mNearbyArrowImgView.setImageDrawable(null);
		mNearbyRefreshProBar.setVisibility(View.VISIBLE);

		mNearbyRefreshTxt.setText(R.string.mNearbyLoading);

		mNearbyRefreshTxt.append("\n更新于:" + mUpdateDate);

		mRefreshState = REFRESHING;
	}
	
	/**
	 * Sets the shared REFRESHING state, so header pulls and clicks also stop until
	 * onRefreshComplete.
	 */
	public void prepareForFooterRefresh() {
		// 底部加载更多
		mNearbyMoreProBar.setVisibility(View.VISIBLE);
		mNearbyMoreTxt.setText("更多...");
		mRefreshState = REFRESHING;
	}

	/**
	 * Without a listener nothing loads and the state stays REFRESHING until onRefreshComplete is
	 * called.
	 */
	public void onRefresh(int location) {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(location);
		}
	}

	/**
	 * Whatever the two flags, this sets the time text and then always completes as a successful
	 * header refresh.
	 */
	public void onRefreshComplete(CharSequence lastUpdated, boolean onTop, boolean isDataLoaded) {

		// 设置刷新的时间
		setLastUpdated(lastUpdated);
		onRefreshComplete(true, true);
	}

	/**
	 * 重置刷新状态
	 * 
	 * @param onTop
	 *            该位置是否在顶部
	 * @param isDataLoaded
	 *            数据是否加载成功？
	 */
	public void onRefreshComplete(boolean onTop, boolean isDataLoaded) {

		// On failure the matching end is reset and the update time is left unchanged.
		if (!isDataLoaded) {
			if (onTop) {// 头部还原
				resetHeader();
			} else {
				resetFooter();
			}
		} else {
			if (!onTop) {// 底部
				resetFooter();
				// Redraws rows, since a successful footer load changes the data below.
				invalidateViews();
			} else {// 头部
				// 更新刷新的时间日期
				mUpdateDate = sdf.format(new Date());

				resetHeader();

				// onTop and isDataLoaded are already true here; only a header still on screen gets
				// a redraw and is hidden again.
				if ((onTop) && (isDataLoaded) && (mNearbyHeadLinLayout.getBottom() > 0)) {
					invalidateViews();
					setSelection(1);
				}
			}
		}

	}

	private void resetFooter() {
		Common.logD("NearBy", "resetFooter() method called!");
		// Footer completion also resets the shared state, which unblocks header pulls.
		mRefreshState = TAP_TO_REFRESH;
		mFooterRefreshState = FOOTER_TO_RELEASE;
		mNearbyMoreProBar.setVisibility(View.GONE);
		mNearbyMoreTxt.setText(R.string.mNearbyFooterMore);
	}

	public interface OnRefreshListener {
		/**
		 * location is HEADER or FOOTER.
		 */
		public void onRefresh(int location);
	}

	private class OnClickRefreshListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// 刷新中不响应点击
			if (mRefreshState != REFRESHING) {
				// The clicked view's id must be nearby_header or nearby_footer; any other id is
				// ignored.
				switch (v.getId()) {
				case R.id.nearby_header:
					prepareForRefresh();
					onRefresh(HEADER);
					break;
				case R.id.nearby_footer:
					prepareForFooterRefresh();
					onRefresh(FOOTER);
					break;
				}
			}
		}
	}

	/**
	 * Starts a refresh from code: shows the loading header and scrolls to row 0. It does not call
	 * onRefresh, so the caller loads data itself and must finish with onRefreshComplete.
	 */
	public void refreshHeader() {
		prepareForRefresh();
		setSelection(0);
		
	}

}
