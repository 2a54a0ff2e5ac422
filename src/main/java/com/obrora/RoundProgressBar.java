package com.obrora;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.caltatec.R;

/**
 * Round progress indicator. It draws the part of a circle that matches progress / max, starting
 * at the top and going clockwise, either as a ring (fill false) or as a filled pie (fill true)
 * set in by Inside_Interval. With Show_Bottom the whole circle is drawn faintly underneath.
 * <p>
 * startCartoom(seconds) runs it from empty to full over that many seconds, which is how the voice
 * windows show playback of a recording; stopCartoom stops and empties it.
 */
public class RoundProgressBar extends View {

	/** Time between two animation frames, in ms. */
	private static final int FRAME_DELAY = 40;

	/** Alpha of the full circle drawn under the progress when Show_Bottom is set. */
	private static final int BOTTOM_ALPHA = 0x40;

	private int max;

	private boolean fill;

	private float paintWidth;

	private int paintColor;

	private boolean showBottom;

	private float insideInterval;

	private int progress = 0;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF oval = new RectF();

	/** Animation state: start time and length of the current run; 0 length means stopped. */
	private long cartoomStart;
	private long cartoomDuration;

	private final Runnable cartoomStep = new Runnable() {
		@Override
		public void run() {
			if (cartoomDuration <= 0) {
				return;
			}
			long elapsed = SystemClock.uptimeMillis() - cartoomStart;
			if (elapsed >= cartoomDuration) {
				setProgress(max);
				cartoomDuration = 0;
			} else {
				setProgress((int) (max * elapsed / cartoomDuration));
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		fill = a.getBoolean(R.styleable.RoundProgressBar_fill, false);
		paintWidth = a.getDimension(R.styleable.RoundProgressBar_Paint_Width, 3 * density);
		paintColor = a.getColor(R.styleable.RoundProgressBar_Paint_Color, 0xFF00A0E9);
		showBottom = a.getBoolean(R.styleable.RoundProgressBar_Show_Bottom, false);
		insideInterval = a.getDimension(R.styleable.RoundProgressBar_Inside_Interval, 0);
		a.recycle();
		if (max <= 0) {
			max = 100;
		}
	}

	/**
	 * Runs the bar from empty to full over seconds seconds. A length of 0 or less shows it empty.
	 */
	public void startCartoom(int seconds) {
		removeCallbacks(cartoomStep);
		setProgress(0);
		if (seconds <= 0) {
			cartoomDuration = 0;
			return;
		}
		cartoomStart = SystemClock.uptimeMillis();
		cartoomDuration = seconds * 1000L;
		post(cartoomStep);
	}

	/** Stops a run and empties the bar. */
	public void stopCartoom() {
		removeCallbacks(cartoomStep);
		cartoomDuration = 0;
		setProgress(0);
	}

	private void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > max) {
			progress = max;
		}
		if (this.progress != progress) {
			this.progress = progress;
			invalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(cartoomStep);
		cartoomDuration = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = paintWidth / 2;
		float left = getPaddingLeft() + half;
		float top = getPaddingTop() + half;
		float right = getWidth() - getPaddingRight() - half;
		float bottom = getHeight() - getPaddingBottom() - half;
		// A circle, centred in the view, as large as the shorter side allows.
		float size = Math.min(right - left, bottom - top);
		if (size <= 0) {
			return;
		}
		float cx = (left + right) / 2;
		float cy = (top + bottom) / 2;
		oval.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);

		paint.setColor(paintColor);
		paint.setStrokeWidth(paintWidth);

		if (showBottom) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setAlpha(BOTTOM_ALPHA);
			canvas.drawArc(oval, 0, 360, false, paint);
			paint.setAlpha(0xFF);
		}

		float sweep = 360f * progress / max;
		if (sweep <= 0) {
			return;
		}
		if (fill) {
			// The pie sits inside the ring, Inside_Interval px away from it.
			RectF inner = new RectF(oval);
			inner.inset(insideInterval, insideInterval);
			if (inner.width() <= 0) {
				return;
			}
			paint.setStyle(Paint.Style.FILL);
			canvas.drawArc(inner, -90, sweep, true, paint);
		} else {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(oval, -90, sweep, false, paint);
		}
	}
}
