package com.obrora.makeramen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.caltatec.R;
import com.selnerel.view.AsyncImageView;

/**
 * AsyncImageView (setUrl, setDefaultImageResource) drawn inside an oval or a rounded rectangle,
 * with an optional border, for avatars. Attributes: riv_oval, riv_corner_radius,
 * riv_border_width, riv_border_color. With neither riv_oval nor riv_corner_radius given the
 * picture is drawn as an oval (a circle in a square view).
 */
public class RoundImageView extends AsyncImageView {

	private boolean mOval;

	private float mCornerRadius;

	private float mBorderWidth;

	private int mBorderColor = 0xFF000000;

	private final Path mClipPath = new Path();

	private final RectF mBounds = new RectF();

	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundImageView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
		mCornerRadius = Math.max(0, a.getDimension(R.styleable.RoundedImageView_riv_corner_radius, 0));
		mBorderWidth = Math.max(0, a.getDimension(R.styleable.RoundedImageView_riv_border_width, 0));
		mBorderColor = a.getColor(R.styleable.RoundedImageView_riv_border_color, mBorderColor);
		if (a.hasValue(R.styleable.RoundedImageView_riv_oval)) {
			mOval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, false);
		} else {
			mOval = mCornerRadius <= 0;
		}
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
		mBorderPaint.setColor(mBorderColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		if (mBounds.width() <= 0 || mBounds.height() <= 0) {
			return;
		}
		mClipPath.reset();
		if (mOval) {
			mClipPath.addOval(mBounds, Path.Direction.CW);
		} else {
			mClipPath.addRoundRect(mBounds, mCornerRadius, mCornerRadius, Path.Direction.CW);
		}
		int save = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);

		if (mBorderWidth > 0) {
			// The stroke is centred on its path, so the path is inset by half its width to keep the
			// whole border inside the view.
			float half = mBorderWidth / 2;
			mBounds.inset(half, half);
			if (mOval) {
				canvas.drawOval(mBounds, mBorderPaint);
			} else {
				float r = Math.max(0, mCornerRadius - half);
				canvas.drawRoundRect(mBounds, r, r, mBorderPaint);
			}
		}
	}
}
