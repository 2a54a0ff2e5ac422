package com.obrora.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.caltatec.R;
import com.obrora.wheel.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Vertical wheel picker. It shows VISIBLE_ITEMS rows of its WheelViewAdapter around the current
 * item, which sits in the middle under the wheel_val highlight. Rows are dragged or flung and
 * always come to rest on a whole row; a tap on another row scrolls to it.
 * <p>
 * Listeners: changing listeners hear every change of the current item, including those made by
 * setCurrentItem and those passed while scrolling; scrolling listeners hear when a drag, fling or
 * animated move starts and when the wheel has come to rest.
 */
public class WheelView extends View {

	/** Rows shown at once; the current item is the middle one. */
	private static final int VISIBLE_ITEMS = 5;

	/** Duration of the move that settles the wheel on a whole row, per row moved. */
	private static final int SCROLLING_DURATION = 400;

	/** Row height used when the adapter gives nothing to measure, in dp. */
	private static final int DEFAULT_ITEM_HEIGHT_DP = 40;

	/** Dark at the edges, clear towards the middle. */
	private static final int[] SHADOWS_COLORS = { 0xFF111111, 0x00AAAAAA, 0x00AAAAAA };

	private static final int ANIM_NONE = 0;
	private static final int ANIM_FLING = 1;
	private static final int ANIM_SETTLE = 2;

	private WheelViewAdapter viewAdapter;

	private int currentItem = 0;

	private boolean isCyclic = false;

	/** Cached height of one row; 0 means not measured yet. */
	private int itemHeight = 0;

	/**
	 * How far, in px, the rows are shifted down from the position where currentItem is exactly in
	 * the middle. doScroll keeps it within half a row, except for the stretch past the first or
	 * last row of a wheel that is not cyclic.
	 */
	private int scrollingOffset = 0;

	/** True from the start of a drag, fling or animated move until the wheel rests again. */
	private boolean isScrollingPerformed = false;

	private Drawable centerDrawable;
	private GradientDrawable topShadow;
	private GradientDrawable bottomShadow;

	/** Parent the adapter inflates rows against; it is never attached or drawn. */
	private final LinearLayout itemsParent;

	/** Row views kept between frames and given back to the adapter as convertView. */
	private final LinkedList<View> recycledItems = new LinkedList<View>();

	private final List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

	private final Scroller scroller;
	private int animMode = ANIM_NONE;
	private int lastScrollerY;

	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private float downY;
	private float lastTouchY;
	private float touchRemainder;
	private boolean isDragging;
	/** True when a touch stopped a running animation, so lifting the finger must settle the wheel. */
	private boolean interruptedAnimation;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onAdapterDataChanged();
		}

		@Override
		public void onInvalidated() {
			onAdapterDataChanged();
		}
	};

	private final Runnable animationStep = new Runnable() {
		@Override
		public void run() {
			stepAnimation();
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		itemsParent = new LinearLayout(context);
		itemsParent.setOrientation(LinearLayout.VERTICAL);
		scroller = new Scroller(context, new DecelerateInterpolator());
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		if (getBackground() == null) {
			setBackgroundResource(R.drawable.wheel_bg);
		}
	}

	/*======================== adapter and state ========================*/

	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		// Rows of another adapter may use another layout, so old views are not reused.
		recycledItems.clear();
		itemHeight = 0;
		requestLayout();
		invalidate();
	}

	private void onAdapterDataChanged() {
		recycledItems.clear();
		int count = getItemsCount();
		if (count > 0 && currentItem >= count) {
			scrollingOffset = 0;
			int old = currentItem;
			currentItem = count - 1;
			notifyChangingListeners(old, currentItem);
		}
		itemHeight = 0;
		requestLayout();
		invalidate();
	}

	/** Cyclic wheels wrap from the last row to the first; others stop at both ends. */
	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves straight to row index and tells the changing listeners when it differs from the
	 * current one. A cyclic wheel wraps any index into range; other wheels ignore an index outside
	 * the rows, as well as any call while the adapter is missing or empty.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (isCyclic) {
				index = wrap(index, count);
			} else {
				return;
			}
		}
		if (index != currentItem) {
			scrollingOffset = 0;
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		animMode = ANIM_NONE;
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private static int wrap(int index, int count) {
		int r = index % count;
		return r < 0 ? r + count : r;
	}

	/*======================== measuring ========================*/

	private int getItemHeight() {
		if (itemHeight > 0) {
			return itemHeight;
		}
		if (getItemsCount() > 0) {
			View view = viewAdapter.getItem(0, recycledItems.poll(), itemsParent);
			if (view != null) {
				int width = getWidth() - getPaddingLeft() - getPaddingRight();
				measureItem(view, width > 0
						? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				recycledItems.add(view);
				if (view.getMeasuredHeight() > 0) {
					itemHeight = view.getMeasuredHeight();
					return itemHeight;
				}
			}
		}
		int inner = getHeight() - getPaddingTop() - getPaddingBottom();
		if (inner > 0) {
			return inner / VISIBLE_ITEMS;
		}
		return (int) (DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Measures a row with the given width spec and its own height (or its content's). */
	private void measureItem(View view, int widthSpec) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		int heightSpec;
		if (lp != null && lp.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		view.measure(widthSpec, heightSpec);
	}

	/** Widest of the first rows, which is enough for rows that share one format. */
	private int getMaxItemWidth() {
		int count = Math.min(getItemsCount(), 20);
		int max = 0;
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < count; i++) {
			View view = viewAdapter.getItem(i, recycledItems.poll(), itemsParent);
			if (view == null) {
				continue;
			}
			measureItem(view, unspecified);
			max = Math.max(max, view.getMeasuredWidth());
			recycledItems.add(view);
		}
		return max;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			width = Math.max(getMaxItemWidth() + getPaddingLeft() + getPaddingRight(),
					getSuggestedMinimumWidth());
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}

		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = Math.max(getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
					getSuggestedMinimumHeight());
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Row height can depend on the width (wrapped text), so it is measured again.
		itemHeight = 0;
	}

	/*======================== drawing ========================*/

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = getItemHeight();
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		int top = getPaddingTop();
		int bottom = getHeight() - getPaddingBottom();
		int centerY = top + (bottom - top) / 2;

		int count = getItemsCount();
		if (count > 0 && h > 0 && right > left) {
			int widthSpec = MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
			int range = (bottom - top) / (2 * h) + 2;
			List<View> used = new ArrayList<View>();

			canvas.save();
			canvas.clipRect(left, top, right, bottom);
			for (int i = -range; i <= range; i++) {
				int index = currentItem + i;
				if (isCyclic) {
					index = wrap(index, count);
				} else if (index < 0 || index >= count) {
					continue;
				}
				int itemTop = centerY - h / 2 + i * h + scrollingOffset;
				if (itemTop >= bottom || itemTop + h <= top) {
					continue;
				}
				View view = viewAdapter.getItem(index, recycledItems.poll(), itemsParent);
				if (view == null) {
					continue;
				}
				view.measure(widthSpec, heightSpec);
				view.layout(0, 0, right - left, h);
				canvas.save();
				canvas.translate(left, itemTop);
				view.draw(canvas);
				canvas.restore();
				used.add(view);
			}
			canvas.restore();
			recycledItems.addAll(used);
		}

		drawCenterRect(canvas, centerY, h);
		drawShadows(canvas, h);
	}

	private void drawCenterRect(Canvas canvas, int centerY, int h) {
		if (centerDrawable == null) {
			centerDrawable = getResources().getDrawable(R.drawable.wheel_val);
		}
		centerDrawable.setBounds(0, centerY - h / 2, getWidth(), centerY + h / 2);
		centerDrawable.draw(canvas);
	}

	private void drawShadows(Canvas canvas, int h) {
		if (topShadow == null) {
			topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, SHADOWS_COLORS);
			bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, SHADOWS_COLORS);
		}
		int height = (int) (1.5 * h);
		topShadow.setBounds(0, 0, getWidth(), height);
		topShadow.draw(canvas);
		bottomShadow.setBounds(0, getHeight() - height, getWidth(), getHeight());
		bottomShadow.draw(canvas);
	}

	/*======================== scrolling ========================*/

	/**
	 * Shifts the rows by delta px (positive moves them down, towards earlier rows). Each whole row
	 * that passes the middle changes the current item and tells the changing listeners. Returns
	 * true when a wheel that is not cyclic was held at its first or last row.
	 */
	private boolean doScroll(int delta) {
		int count = getItemsCount();
		int h = getItemHeight();
		if (count == 0 || h <= 0) {
			return true;
		}
		scrollingOffset += delta;
		int steps = Math.round((float) scrollingOffset / h);
		int pos = currentItem - steps;
		if (isCyclic) {
			pos = wrap(pos, count);
		} else if (pos < 0) {
			steps = currentItem;
			pos = 0;
		} else if (pos > count - 1) {
			steps = currentItem - (count - 1);
			pos = count - 1;
		}
		scrollingOffset -= steps * h;

		boolean held = false;
		if (!isCyclic) {
			// At most one row of stretch past the ends; the settle move brings it back.
			if (pos == 0 && scrollingOffset > h) {
				scrollingOffset = h;
				held = true;
			} else if (pos == count - 1 && scrollingOffset < -h) {
				scrollingOffset = -h;
				held = true;
			}
		}

		if (pos != currentItem) {
			int old = currentItem;
			currentItem = pos;
			notifyChangingListeners(old, currentItem);
		}
		invalidate();
		return held;
	}

	private void stopAnimation() {
		removeCallbacks(animationStep);
		scroller.forceFinished(true);
		animMode = ANIM_NONE;
	}

	private void fling(int velocityY) {
		stopAnimation();
		startScrolling();
		animMode = ANIM_FLING;
		lastScrollerY = 0;
		scroller.fling(0, 0, 0, velocityY, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
		ViewCompat.postOnAnimation(this, animationStep);
	}

	/** Animated move of the rows by distance px. */
	private void animateScrollBy(int distance, int duration) {
		stopAnimation();
		startScrolling();
		animMode = ANIM_SETTLE;
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, distance, duration);
		ViewCompat.postOnAnimation(this, animationStep);
	}

	/** Brings the rows to rest on the nearest whole row, then reports the end of scrolling. */
	private void settle() {
		if (scrollingOffset == 0 || getItemsCount() == 0) {
			finishScrolling();
		} else {
			animateScrollBy(-scrollingOffset, SCROLLING_DURATION / 2);
		}
	}

	/** Animated move to row index, the short way round on a cyclic wheel. */
	private void scrollToItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int rows = index - currentItem;
		if (isCyclic) {
			index = wrap(index, count);
			rows = index - currentItem;
			int other = rows > 0 ? rows - count : rows + count;
			if (Math.abs(other) < Math.abs(rows)) {
				rows = other;
			}
		}
		if (rows == 0 && scrollingOffset == 0) {
			return;
		}
		int duration = SCROLLING_DURATION * Math.max(1, Math.min(Math.abs(rows), 3)) / 2;
		animateScrollBy(-rows * getItemHeight() - scrollingOffset, duration);
	}

	private void stepAnimation() {
		boolean more = scroller.computeScrollOffset();
		int y = scroller.getCurrY();
		int delta = y - lastScrollerY;
		lastScrollerY = y;
		boolean held = false;
		if (delta != 0) {
			held = doScroll(delta);
		}
		if (animMode == ANIM_FLING && (held || y == scroller.getFinalY())) {
			scroller.forceFinished(true);
			more = false;
		}
		if (more) {
			ViewCompat.postOnAnimation(this, animationStep);
		} else if (animMode == ANIM_FLING) {
			settle();
		} else {
			finishScrolling();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(animationStep);
		scroller.forceFinished(true);
		if (animMode != ANIM_NONE || isScrollingPerformed) {
			scrollingOffset = 0;
			finishScrolling();
		}
	}

	/*======================== touch ========================*/

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			interruptedAnimation = animMode != ANIM_NONE;
			stopAnimation();
			downY = lastTouchY = event.getY();
			touchRemainder = 0;
			isDragging = false;
			break;

		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			if (!isDragging && Math.abs(y - downY) > touchSlop) {
				// The whole move from the touch-down point counts, so the rows stay under the
				// finger.
				isDragging = true;
				startScrolling();
			}
			if (isDragging) {
				touchRemainder += y - lastTouchY;
				lastTouchY = y;
				int d = (int) touchRemainder;
				touchRemainder -= d;
				if (d != 0) {
					doScroll(d);
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (isDragging) {
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				int velocity = (int) velocityTracker.getYVelocity();
				if (Math.abs(velocity) > minFlingVelocity) {
					fling(velocity);
				} else {
					settle();
				}
			} else if (interruptedAnimation || scrollingOffset != 0) {
				settle();
			} else {
				onTap(event.getY());
			}
			recycleVelocityTracker();
			break;

		case MotionEvent.ACTION_CANCEL:
			if (isDragging || interruptedAnimation || scrollingOffset != 0) {
				settle();
			}
			recycleVelocityTracker();
			break;
		}
		return true;
	}

	/** A tap on a row other than the middle one selects it with an animated move. */
	private void onTap(float y) {
		int h = getItemHeight();
		int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
		int distance = (int) y - centerY;
		int rows = (distance > 0 ? distance + h / 2 : distance - h / 2) / h;
		int index = currentItem + rows;
		int count = getItemsCount();
		if (isCyclic) {
			index = wrap(index, count);
		} else if (index < 0 || index >= count) {
			return;
		}
		if (rows != 0) {
			scrollToItem(currentItem + rows);
		}
	}

	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
