package com.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.caltatec.R;

/**
 * A menu view lying behind the content view ("above"); opening the menu slides the content
 * sideways until only behindOffset pixels of it stay on screen. In mode LEFT the menu is at the
 * left edge and the content slides right; in mode RIGHT the other way round.
 * <p>
 * The content follows horizontal drags as allowed by the touch modes: touchModeAbove decides
 * where a drag on the closed content may start (MARGIN: a strip at the menu's edge, FULLSCREEN:
 * anywhere, NONE: nowhere); while the menu is open, the visible part of the content always takes
 * taps (which close the menu) and drags, and touchModeBehind FULLSCREEN also lets drags on the
 * menu close it. showMenu, showContent and toggle slide in code.
 * <p>
 * OnOpenListener hears when the menu starts to open; OnClosedListener when an open menu has
 * finished closing.
 */
public class SlidingMenu extends ViewGroup {
	public static final int		LEFT					= 0;
	public static final int		RIGHT					= 1;

	public static final int		TOUCHMODE_MARGIN		= 0;
	public static final int		TOUCHMODE_FULLSCREEN	= 1;
	public static final int		TOUCHMODE_NONE			= 2;

	/** Width of the strip where a TOUCHMODE_MARGIN drag may start, in dp. */
	private static final int	MARGIN_DP				= 48;
	private static final int	MAX_DURATION			= 350;
	private static final int	MIN_FLING_DP			= 400;

	private final FrameLayout	mBehind;
	private final FrameLayout	mAbove;
	private int					mMode					= LEFT;
	/** Content left on screen while the menu is open; ignored when mBehindWidth is set. */
	private int					mBehindOffset;
	private int					mBehindWidth			= -1;
	private float				mScrollScale			= 0.33f;
	private int					mTouchModeAbove			= TOUCHMODE_MARGIN;
	private int					mTouchModeBehind		= TOUCHMODE_MARGIN;
	private Drawable			mShadow;
	private int					mShadowWidth;
	private boolean				mFadeEnabled			= true;
	private float				mFadeDegree				= 0.33f;
	private final Paint			mFadePaint				= new Paint();

	/** How far the content is slid: 0 closed, up to the menu's width (negative in mode RIGHT). */
	private int					mOffset;
	private boolean				mMenuShowing;
	/** Set when an open menu starts closing; OnClosedListener is told once it has closed. */
	private boolean				mNotifyClosed;
	private ValueAnimator		mAnimator;
	private OnOpenListener		mOpenListener;
	private OnClosedListener	mClosedListener;

	private final int			mTouchSlop;
	private final int			mMarginWidth;
	private final int			mMinFlingVelocity;
	private float				mDownX, mDownY, mLastX;
	private boolean				mDragging;
	private boolean				mUnableToDrag;
	private boolean				mTapOnContent;
	private VelocityTracker		mVelocityTracker;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginWidth = (int) (MARGIN_DP * density + 0.5f);
		mMinFlingVelocity = (int) (MIN_FLING_DP * density);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBehind.setVisibility(View.INVISIBLE);
		setWillNotDraw(false);

		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);
			mMode = ta.getInt(R.styleable.SlidingMenu_mode, LEFT);
			int above = ta.getResourceId(R.styleable.SlidingMenu_viewAbove, -1);
			if (above != -1) {
				setContent(LayoutInflater.from(context).inflate(above, mAbove, false));
			}
			int behind = ta.getResourceId(R.styleable.SlidingMenu_viewBehind, -1);
			if (behind != -1) {
				setMenu(LayoutInflater.from(context).inflate(behind, mBehind, false));
			}
			mBehindOffset = ta.getDimensionPixelSize(R.styleable.SlidingMenu_behindOffset, 0);
			mBehindWidth = ta.getDimensionPixelSize(R.styleable.SlidingMenu_behindWidth, -1);
			mScrollScale = ta.getFloat(R.styleable.SlidingMenu_behindScrollScale, mScrollScale);
			mTouchModeAbove = ta.getInt(R.styleable.SlidingMenu_touchModeAbove, TOUCHMODE_MARGIN);
			mTouchModeBehind = ta.getInt(R.styleable.SlidingMenu_touchModeBehind, TOUCHMODE_MARGIN);
			mShadow = ta.getDrawable(R.styleable.SlidingMenu_shadowDrawable);
			mShadowWidth = ta.getDimensionPixelSize(R.styleable.SlidingMenu_shadowWidth, 0);
			mFadeEnabled = ta.getBoolean(R.styleable.SlidingMenu_fadeEnabled, mFadeEnabled);
			mFadeDegree = ta.getFloat(R.styleable.SlidingMenu_fadeDegree, mFadeDegree);
			ta.recycle();
		}
	}

	// ---------------------------------------------------------------- content and menu

	/**
	 * Sets the view that slides (the screen's content).
	 */
	public void setContent(View view) {
		mAbove.removeAllViews();
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		mAbove.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getContent() {
		return mAbove.getChildCount() > 0 ? mAbove.getChildAt(0) : null;
	}

	/**
	 * Sets the view behind the content (the menu).
	 */
	public void setMenu(View view) {
		mBehind.removeAllViews();
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		mBehind.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return mBehind.getChildCount() > 0 ? mBehind.getChildAt(0) : null;
	}

	/**
	 * LEFT or RIGHT: the side the menu lies on.
	 */
	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT) {
			throw new IllegalArgumentException("SlidingMenu mode must be LEFT or RIGHT");
		}
		if (mode != mMode) {
			mMode = mode;
			stopAnimation();
			mMenuShowing = false;
			mOffset = 0;
			requestLayout();
		}
	}

	public int getMode() {
		return mMode;
	}

	/**
	 * How many pixels of the content stay on screen while the menu is open.
	 */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		mBehindWidth = -1;
		requestLayout();
	}

	/**
	 * TOUCHMODE_MARGIN, TOUCHMODE_FULLSCREEN or TOUCHMODE_NONE: where a drag on the closed content
	 * may open the menu.
	 */
	public void setTouchModeAbove(int mode) {
		if (mode != TOUCHMODE_MARGIN && mode != TOUCHMODE_FULLSCREEN && mode != TOUCHMODE_NONE) {
			throw new IllegalArgumentException("touch mode must be TOUCHMODE_MARGIN, TOUCHMODE_FULLSCREEN or TOUCHMODE_NONE");
		}
		mTouchModeAbove = mode;
	}

	public void setOnOpenListener(OnOpenListener l) {
		mOpenListener = l;
	}

	public void setOnClosedListener(OnClosedListener l) {
		mClosedListener = l;
	}

	// ---------------------------------------------------------------- opening and closing

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		settleTo(true, animate, 0);
	}

	/**
	 * Opens the menu on the right-hand side: in mode RIGHT that is the menu; in mode LEFT there is
	 * none there, so the content is shown.
	 */
	public void showSecondaryMenu() {
		if (mMode == RIGHT) {
			showMenu(true);
		} else {
			showContent(true);
		}
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		settleTo(false, animate, 0);
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (mMenuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	private int getBehindWidth() {
		int width = getWidth();
		if (mBehindWidth >= 0) {
			return Math.min(mBehindWidth, width);
		}
		return Math.max(width - mBehindOffset, 0);
	}

	private int openOffset() {
		return mMode == LEFT ? getBehindWidth() : -getBehindWidth();
	}

	/**
	 * Slides to the open or closed state; velocity (pixels per second) shortens the slide.
	 */
	private void settleTo(boolean open, boolean animate, float velocity) {
		boolean wasShowing = mMenuShowing;
		mMenuShowing = open;
		if (open && !wasShowing && mOpenListener != null) {
			mOpenListener.onOpen();
		}
		if (!open && wasShowing) {
			mNotifyClosed = true;
		}
		stopAnimation();
		final int target = open ? openOffset() : 0;
		int distance = Math.abs(target - mOffset);
		if (!animate || distance == 0 || getWidth() == 0) {
			setOffset(target);
			onSettled();
			return;
		}
		int duration = MAX_DURATION * distance / Math.max(getBehindWidth(), 1);
		if (Math.abs(velocity) > 0) {
			duration = Math.min(duration, (int) (1000f * distance / Math.abs(velocity)) + 50);
		}
		duration = Math.max(duration, 60);
		mAnimator = ValueAnimator.ofInt(mOffset, target);
		mAnimator.setDuration(duration);
		mAnimator.setInterpolator(new DecelerateInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Integer) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean	cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled) {
					mAnimator = null;
					setOffset(target);
					onSettled();
				}
			}
		});
		mAnimator.start();
	}

	private void stopAnimation() {
		if (mAnimator != null) {
			ValueAnimator a = mAnimator;
			mAnimator = null;
			a.cancel();
		}
	}

	private void onSettled() {
		if (!mMenuShowing && mOffset == 0 && mNotifyClosed) {
			mNotifyClosed = false;
			if (mClosedListener != null) {
				mClosedListener.onClosed();
			}
		}
	}

	private void setOffset(int offset) {
		int behindWidth = getBehindWidth();
		if (mMode == LEFT) {
			offset = Math.max(0, Math.min(offset, behindWidth));
		} else {
			offset = Math.min(0, Math.max(offset, -behindWidth));
		}
		mOffset = offset;
		mAbove.setTranslationX(offset);
		// The menu slides in more slowly than the content (parallax by mScrollScale).
		float hidden = behindWidth - Math.abs(offset);
		mBehind.setTranslationX((mMode == LEFT ? -hidden : hidden) * mScrollScale);
		mBehind.setVisibility(offset == 0 ? View.INVISIBLE : View.VISIBLE);
		invalidate();
	}

	// ---------------------------------------------------------------- measuring and drawing

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int behindWidth = mBehindWidth >= 0 ? Math.min(mBehindWidth, width) : Math.max(width - mBehindOffset, 0);
		mBehind.measure(MeasureSpec.makeMeasureSpec(behindWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int behindWidth = mBehind.getMeasuredWidth();
		if (mMode == LEFT) {
			mBehind.layout(0, 0, behindWidth, height);
		} else {
			mBehind.layout(width - behindWidth, 0, width, height);
		}
		mAbove.layout(0, 0, width, height);
		// A size change keeps an open menu fully open.
		setOffset(mMenuShowing && mAnimator == null && !mDragging ? openOffset() : mOffset);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child == mAbove && mOffset != 0 && mShadow != null && mShadowWidth > 0) {
			int edge = mOffset > 0 ? mOffset : getWidth() + mOffset;
			if (mOffset > 0) {
				mShadow.setBounds(edge - mShadowWidth, 0, edge, getHeight());
			} else {
				mShadow.setBounds(edge, 0, edge + mShadowWidth, getHeight());
			}
			mShadow.draw(canvas);
		}
		boolean result = super.drawChild(canvas, child, drawingTime);
		if (child == mBehind && mFadeEnabled && mOffset != 0) {
			// The menu is dimmed while it is only partly open.
			float open = Math.abs(mOffset) / (float) Math.max(getBehindWidth(), 1);
			int alpha = (int) (mFadeDegree * 255 * (1 - open));
			if (alpha > 0) {
				mFadePaint.setColor(alpha << 24);
				if (mOffset > 0) {
					canvas.drawRect(0, 0, mOffset, getHeight(), mFadePaint);
				} else {
					canvas.drawRect(getWidth() + mOffset, 0, getWidth(), getHeight(), mFadePaint);
				}
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- touch

	private boolean isOnContent(float x) {
		return x >= mAbove.getLeft() + mOffset && x < mAbove.getRight() + mOffset;
	}

	/**
	 * Whether a touch going down at x may drag the content.
	 */
	private boolean isDragAllowed(float x) {
		if (mMenuShowing) {
			return isOnContent(x) || mTouchModeBehind == TOUCHMODE_FULLSCREEN;
		}
		switch (mTouchModeAbove) {
			case TOUCHMODE_FULLSCREEN:
				return true;
			case TOUCHMODE_MARGIN:
				return mMode == LEFT ? x <= mMarginWidth : x >= getWidth() - mMarginWidth;
			default:
				return false;
		}
	}

	/**
	 * Whether a drag of dx goes the way the menu can move: towards opening while closed, towards
	 * closing while open.
	 */
	private boolean isDragDirectionAllowed(float dx) {
		boolean opening = mMode == LEFT ? dx > 0 : dx < 0;
		return mMenuShowing ? !opening : opening;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				stopAnimation();
				mDownX = mLastX = x;
				mDownY = y;
				mDragging = false;
				mUnableToDrag = !isDragAllowed(x);
				// While the menu is open the content's own views take no touches.
				mTapOnContent = mMenuShowing && isOnContent(x);
				trackVelocity(ev, true);
				return mTapOnContent;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(ev, false);
				if (mUnableToDrag) {
					return false;
				}
				float dx = x - mDownX;
				float dy = y - mDownY;
				if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && isDragDirectionAllowed(dx)) {
					startDrag(x);
				} else if (Math.abs(dy) > mTouchSlop) {
					mUnableToDrag = true;
				}
				return mDragging;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!mDragging && mAnimator == null && mOffset != 0 && mOffset != (mMenuShowing ? openOffset() : 0)) {
					settleTo(mMenuShowing, true, 0);
				}
				endDrag();
				return false;
			default:
				return mDragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		float x = ev.getX();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Reached when no child took the touch, or the open menu's content was touched.
				if (!mTapOnContent && !isDragAllowed(x)) {
					if (mAnimator == null && mOffset != (mMenuShowing ? openOffset() : 0)) {
						settleTo(mMenuShowing, true, 0);
					}
					return false;
				}
				stopAnimation();
				mDownX = mLastX = x;
				mDownY = ev.getY();
				trackVelocity(ev, true);
				return true;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(ev, false);
				if (!mDragging) {
					float dx = x - mDownX;
					if (Math.abs(dx) > mTouchSlop && isDragDirectionAllowed(dx) && isDragAllowed(mDownX)) {
						startDrag(x);
					}
				}
				if (mDragging) {
					setOffset(mOffset + (int) (x - mLastX));
					mLastX = x;
				}
				return true;
			case MotionEvent.ACTION_UP:
				trackVelocity(ev, false);
				if (mDragging) {
					mVelocityTracker.computeCurrentVelocity(1000);
					float velocity = mVelocityTracker.getXVelocity();
					boolean open;
					if (Math.abs(velocity) > mMinFlingVelocity) {
						open = mMode == LEFT ? velocity > 0 : velocity < 0;
					} else {
						open = Math.abs(mOffset) > getBehindWidth() / 2;
					}
					settleTo(open, true, velocity);
				} else if (mTapOnContent && isOnContent(x)) {
					showContent();
				} else {
					settleTo(mMenuShowing, true, 0);
				}
				endDrag();
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					settleTo(Math.abs(mOffset) > getBehindWidth() / 2, true, 0);
				}
				endDrag();
				return true;
			default:
				return true;
		}
	}

	private void startDrag(float x) {
		mDragging = true;
		mLastX = x;
		stopAnimation();
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void endDrag() {
		mDragging = false;
		mUnableToDrag = false;
		mTapOnContent = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void trackVelocity(MotionEvent ev, boolean restart) {
		if (restart && mVelocityTracker != null) {
			mVelocityTracker.clear();
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	// ---------------------------------------------------------------- listener types

	public interface OnOpenListener {
		/**
		 * The menu starts to open.
		 */
		public void onOpen();
	}

	public interface OnClosedListener {
		/**
		 * The menu has finished closing.
		 */
		public void onClosed();
	}
}
