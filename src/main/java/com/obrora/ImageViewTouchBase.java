package com.obrora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selnerel.RotateBitmap;

/**
 * ImageView that shows one bitmap through two matrices: the base matrix rotates the bitmap and
 * fits it, centred, inside the view; the supplementary matrix holds the user's zoom and pan on top
 * of that. getScale() is the zoom of the supplementary matrix, so 1 means "fitted".
 * Subclasses turn touches into zoomTo/panBy calls and hear every zoom change through onZoom.
 */
public abstract class ImageViewTouchBase extends ImageView {

	/** Fitting never enlarges a small bitmap more than this. */
	private static final float MAX_FIT_SCALE = 3.0f;

	/** Rotation and fit of the bitmap in the view. */
	protected Matrix mBaseMatrix = new Matrix();

	/** User zoom and pan, applied after mBaseMatrix. */
	protected Matrix mSuppMatrix = new Matrix();

	/** mBaseMatrix followed by mSuppMatrix; rebuilt by getImageViewMatrix. */
	private final Matrix mDisplayMatrix = new Matrix();

	private final float[] mMatrixValues = new float[9];

	/** The bitmap on show and its rotation; the bitmap is null before one is set. */
	protected final RotateBitmap mBitmapDisplayed = new RotateBitmap(null);

	/** Largest zoom that still makes sense for the bitmap on show: 4 times its size against the view. */
	protected float mMaxZoom = 1.0f;

	/** Work that needs the view size, waiting for the first layout. */
	private Runnable mOnLayoutRunnable;

	public ImageViewTouchBase(Context context) {
		super(context);
		init();
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * Called after every zoom change with the new getScale().
	 */
	protected abstract void onZoom(float scale);

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Runnable r = mOnLayoutRunnable;
		if (r != null) {
			mOnLayoutRunnable = null;
			r.run();
		}
		if (mBitmapDisplayed.getBitmap() != null) {
			// The fit depends on the view size, which may just have changed.
			getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
			setImageMatrix(getImageViewMatrix());
			mMaxZoom = maxZoom();
		}
	}

	/**
	 * Shows bitmap unrotated, fitted to the view, with zoom and pan reset.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap, 0, true);
	}

	/**
	 * Shows bitmap turned by rotation degrees (a multiple of 90) and fitted to the view. With
	 * resetSupp the user's zoom and pan are dropped; otherwise they are kept on top of the new fit.
	 */
	public void setImageBitmap(final Bitmap bitmap, final int rotation, final boolean resetSupp) {
		setDisplayedBitmap(bitmap, rotation);
		if (getWidth() <= 0) {
			// The fit needs the view size; it is worked out on the first layout.
			mOnLayoutRunnable = new Runnable() {
				@Override
				public void run() {
					setImageBitmap(bitmap, rotation, resetSupp);
				}
			};
			return;
		}
		if (bitmap != null) {
			getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
		} else {
			mBaseMatrix.reset();
		}
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		mMaxZoom = maxZoom();
	}

	private void setDisplayedBitmap(Bitmap bitmap, int rotation) {
		super.setImageBitmap(bitmap);
		Drawable d = getDrawable();
		if (d != null) {
			d.setDither(true);
		}
		mBitmapDisplayed.setBitmap(bitmap);
		mBitmapDisplayed.setRotation(rotation);
	}

	public RotateBitmap getDisplayBitmap() {
		return mBitmapDisplayed;
	}

	/**
	 * Rotates the bitmap and scales it to fit inside the view (enlarging at most MAX_FIT_SCALE
	 * times), centred.
	 */
	private void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		matrix.reset();
		if (w <= 0 || h <= 0 || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		float widthScale = Math.min(viewWidth / w, MAX_FIT_SCALE);
		float heightScale = Math.min(viewHeight / h, MAX_FIT_SCALE);
		float scale = Math.min(widthScale, heightScale);
		matrix.postConcat(bitmap.getRotateMatrix());
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
	}

	/**
	 * The matrix the view draws with: base fit, then user zoom and pan. The returned object is
	 * reused by the next call.
	 */
	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	private float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	/** Current user zoom; 1 is the fitted size. */
	public float getScale() {
		return getValue(mSuppMatrix, Matrix.MSCALE_X);
	}

	public float getMaxZoom() {
		return mMaxZoom;
	}

	/** 4 times the larger ratio of bitmap size to view size; 1 when there is nothing to show. */
	private float maxZoom() {
		if (mBitmapDisplayed.getBitmap() == null || getWidth() <= 0 || getHeight() <= 0) {
			return 1.0f;
		}
		float fw = (float) mBitmapDisplayed.getWidth() / (float) getWidth();
		float fh = (float) mBitmapDisplayed.getHeight() / (float) getHeight();
		return Math.max(fw, fh) * 4;
	}

	/**
	 * Moves the image so that it is centred along an axis where it is smaller than the view, and
	 * has no gap at an edge along an axis where it is larger.
	 */
	protected void center(boolean horizontal, boolean vertical) {
		Bitmap bitmap = mBitmapDisplayed.getBitmap();
		if (bitmap == null) {
			return;
		}
		Matrix m = getImageViewMatrix();
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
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

	/** Adds a pan to the user matrix; the view shows it at the next setImageMatrix. */
	protected void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
	}

	/** Pans the image by dx, dy px and shows it. */
	protected void panBy(float dx, float dy) {
		postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Sets the user zoom to scale, keeping the point centerX, centerY (view coordinates) in place,
	 * then re-centres the image. Limits are the caller's business.
	 */
	protected void zoomTo(float scale, float centerX, float centerY) {
		float oldScale = getScale();
		if (oldScale == 0 || scale <= 0) {
			return;
		}
		float deltaScale = scale / oldScale;
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
		onZoom(getScale());
	}

	/** Animated zoom about the view centre, over durationMs milliseconds. */
	protected void zoomTo(float scale, float durationMs) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
	}

	/**
	 * Animated zoom to scale about centerX, centerY: the zoom changes linearly over durationMs
	 * milliseconds, one step per frame.
	 */
	protected void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		if (durationMs <= 0) {
			zoomTo(scale, centerX, centerY);
			return;
		}
		final float oldScale = getScale();
		final float incrementPerMs = (scale - oldScale) / durationMs;
		final long startTime = System.currentTimeMillis();
		post(new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float currentMs = Math.min(durationMs, now - startTime);
				zoomTo(oldScale + incrementPerMs * currentMs, centerX, centerY);
				if (currentMs < durationMs) {
					post(this);
				}
			}
		});
	}
}
