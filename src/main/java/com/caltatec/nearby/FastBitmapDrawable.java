package com.caltatec.nearby;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap unscaled at the top left of its bounds, without the state handling of
 * BitmapDrawable. A null bitmap draws nothing and has no size (ImageUtil's "no image" drawable).
 */
public class FastBitmapDrawable extends Drawable {

	private final Bitmap mBitmap;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public FastBitmapDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			canvas.drawBitmap(mBitmap, getBounds().left, getBounds().top, mPaint);
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap == null ? 0 : mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap == null ? 0 : mBitmap.getHeight();
	}

	@Override
	public int getMinimumWidth() {
		return getIntrinsicWidth();
	}

	@Override
	public int getMinimumHeight() {
		return getIntrinsicHeight();
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
