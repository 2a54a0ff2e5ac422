package com.caltatec.photo.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.caltatec.photo.library.easing.Cubic;

/**
 * ImageView that shows one bitmap fitted to the view (the base matrix) and zoomed/panned on top
 * of that (the supplementary matrix). Subclasses add the touch handling; onZoom reports every
 * scale change. Animated zoom and scroll steps run on mHandler with a cubic ease-out.
 */
public abstract class ImageViewTouchBase extends ImageView implements IDisposable {

	/** A bitmap is at most fitted up to this factor when it is smaller than the view. */
	private static final float MAX_FIT_SCALE = 2.0f;
	/** Zooming in stops at this many times the size at which the bitmap fills the view. */
	private static final float MAX_ZOOM_FACTOR = 4.0f;

	/** Fits the bitmap into the view. */
	protected Matrix mBaseMatrix = new Matrix();
	/** The user's zoom and pan. */
	protected Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];
	protected final RotateBitmap mBitmapDisplayed = new RotateBitmap(null, 0);

	/** Runs the animation steps; subclasses may replace it with one bound to their looper. */
	protected Handler mHandler = new Handler();
	/** A bitmap set before the view was laid out is applied by this once the size is known. */
	protected Runnable mOnLayoutRunnable = null;

	protected float mMaxZoom;
	protected int mThisWidth = -1;
	protected int mThisHeight = -1;

	public ImageViewTouchBase(Context context) {
		super(context);
		init();
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mThisWidth = right - left;
		mThisHeight = bottom - top;
		Runnable r = mOnLayoutRunnable;
		if (r != null) {
			mOnLayoutRunnable = null;
			r.run();
		}
		if (mBitmapDisplayed.getBitmap() != null) {
			getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap, 0);
	}

	protected void setImageBitmap(Bitmap bitmap, int rotation) {
		super.setImageBitmap(bitmap);
		Drawable d = getDrawable();
		if (d != null) {
			d.setDither(true);
		}
		mBitmapDisplayed.setBitmap(bitmap);
		mBitmapDisplayed.setRotation(rotation);
	}

	/** Removes the bitmap and the zoom. */
	public void clear() {
		setImageBitmapReset(null, 0, true);
	}

	@Override
	public void dispose() {
		clear();
	}

	public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
		setImageRotateBitmapReset(new RotateBitmap(bitmap, rotation), reset);
	}

	/**
	 * Shows bitmap fitted to the view; reset also drops the current zoom and pan. Before the
	 * view has a size this is postponed to the next layout.
	 */
	public void setImageRotateBitmapReset(final RotateBitmap bitmap, final boolean reset) {
		if (getWidth() <= 0) {
			mOnLayoutRunnable = new Runnable() {
				@Override
				public void run() {
					setImageRotateBitmapReset(bitmap, reset);
				}
			};
			return;
		}
		if (bitmap.getBitmap() != null) {
			getProperBaseMatrix(bitmap, mBaseMatrix);
			setImageBitmap(bitmap.getBitmap(), bitmap.getRotation());
		} else {
			mBaseMatrix.reset();
			setImageBitmap(null);
		}
		if (reset) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		mMaxZoom = maxZoom();
	}

	public RotateBitmap getDisplayBitmap() {
		return mBitmapDisplayed;
	}

	public float getMaxZoom() {
		return mMaxZoom;
	}

	/** Current zoom, 1 when the bitmap is just fitted. */
	public float getScale() {
		return getValue(mSuppMatrix, Matrix.MSCALE_X);
	}

	protected float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	/** The matrix set on the view: base, then the user's zoom and pan. */
	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/** Fits the bitmap into the view, centred, enlarging at most MAX_FIT_SCALE times. */
	protected void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		matrix.reset();
		if (w <= 0 || h <= 0) {
			return;
		}
		float widthScale = Math.min(viewWidth / w, MAX_FIT_SCALE);
		float heightScale = Math.min(viewHeight / h, MAX_FIT_SCALE);
		float scale = Math.min(widthScale, heightScale);
		matrix.postConcat(bitmap.getRotateMatrix());
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
	}

	/** Largest zoom: MAX_ZOOM_FACTOR times the zoom at which the bitmap covers the view. */
	protected float maxZoom() {
		if (mBitmapDisplayed.getBitmap() == null || mThisWidth <= 0 || mThisHeight <= 0) {
			return 1F;
		}
		float fw = (float) mBitmapDisplayed.getWidth() / (float) mThisWidth;
		float fh = (float) mBitmapDisplayed.getHeight() / (float) mThisHeight;
		return Math.max(Math.max(fw, fh) * MAX_ZOOM_FACTOR, MAX_ZOOM_FACTOR);
	}

	/**
	 * Moves the bitmap so it is centred where it is smaller than the view and has no gap at an
	 * edge where it is larger.
	 */
	public void center(boolean horizontal, boolean vertical) {
		if (mBitmapDisplayed.getBitmap() == null) {
			return;
		}
		Matrix m = getImageViewMatrix();
		RectF rect = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(),
				mBitmapDisplayed.getBitmap().getHeight());
		m.mapRect(rect);
		float height = rect.height();
		float width = rect.width();
		float deltaX = 0;
		float deltaY = 0;
		if (vertical) {
			int viewHeight = getHeight();
			if (height < viewHeight) {
				deltaY = (viewHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = viewHeight - rect.bottom;
			}
		}
		if (horizontal) {
			int viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
		}
		postTranslate(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	protected void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
	}

	/** Called after every zoom step with the new scale. */
	protected void onZoom(float scale) {
	}

	/** Zooms about (centerX, centerY) at once; the scale is capped at the max zoom. */
	public void zoomTo(float scale, float centerX, float centerY) {
		if (scale > mMaxZoom) {
			scale = mMaxZoom;
		}
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		onZoom(getScale());
		center(true, true);
	}

	/** Zooms about (centerX, centerY) over durationMs. */
	public void zoomTo(final float scale, final float centerX, final float centerY,
			final float durationMs) {
		final float incrementPerMs = (scale - getScale()) / durationMs;
		final float oldScale = getScale();
		final long startTime = System.currentTimeMillis();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float currentMs = Math.min(durationMs, now - startTime);
				float target = oldScale + (incrementPerMs * currentMs);
				zoomTo(target, centerX, centerY);
				if (currentMs < durationMs) {
					mHandler.post(this);
				}
			}
		});
	}

	/** Zooms about the view centre at once. */
	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2F, getHeight() / 2F);
	}

	/** Zooms about the view centre over durationMs. */
	public void zoomTo(float scale, float durationMs) {
		zoomTo(scale, getWidth() / 2F, getHeight() / 2F, durationMs);
	}

	/** Pans by (x, y) at once. */
	public void scrollBy(float x, float y) {
		panBy(x, y);
	}

	protected void panBy(float dx, float dy) {
		postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/** Pans by (distanceX, distanceY) over durationMs with a cubic ease-out. */
	public void scrollBy(final float distanceX, final float distanceY, final float durationMs) {
		final long startTime = System.currentTimeMillis();
		mHandler.post(new Runnable() {
			float oldX = 0;
			float oldY = 0;

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float currentMs = Math.min(durationMs, now - startTime);
				float x = Cubic.easeOut(currentMs, 0, distanceX, durationMs);
				float y = Cubic.easeOut(currentMs, 0, distanceY, durationMs);
				panBy(x - oldX, y - oldY);
				oldX = x;
				oldY = y;
				if (currentMs < durationMs) {
					mHandler.post(this);
				} else {
					center(true, true);
				}
			}
		});
	}
}
