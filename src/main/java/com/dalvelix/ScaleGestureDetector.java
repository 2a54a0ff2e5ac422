package com.dalvelix;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pinch detector whose listener receives this class rather than the platform one, so views can
 * override onScale(com.dalvelix.ScaleGestureDetector). The platform detector does the tracking;
 * this class forwards its callbacks and values.
 */
public class ScaleGestureDetector {

	/**
	 * Same contract as the platform listener: onScale returns true when the step was used, so the
	 * next factor is measured from this event; onScaleBegin returns false to ignore the gesture.
	 */
	public interface OnScaleGestureListener {
		boolean onScale(ScaleGestureDetector detector);

		boolean onScaleBegin(ScaleGestureDetector detector);

		void onScaleEnd(ScaleGestureDetector detector);
	}

	/**
	 * Accepts every gesture and every step; subclasses override what they need.
	 */
	public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	private final android.view.ScaleGestureDetector mDetector;

	private final OnScaleGestureListener mListener;

	public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
		mListener = listener;
		mDetector = new android.view.ScaleGestureDetector(context,
				new android.view.ScaleGestureDetector.OnScaleGestureListener() {
					@Override
					public boolean onScale(android.view.ScaleGestureDetector detector) {
						return mListener.onScale(ScaleGestureDetector.this);
					}

					@Override
					public boolean onScaleBegin(android.view.ScaleGestureDetector detector) {
						return mListener.onScaleBegin(ScaleGestureDetector.this);
					}

					@Override
					public void onScaleEnd(android.view.ScaleGestureDetector detector) {
						mListener.onScaleEnd(ScaleGestureDetector.this);
					}
				});
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	/** True while a pinch is under way. */
	public boolean isInProgress() {
		return mDetector.isInProgress();
	}

	/** Ratio of the current finger span to the span at the previous accepted step. */
	public float getScaleFactor() {
		return mDetector.getScaleFactor();
	}

	/** X of the point between the fingers, in view coordinates. */
	public float getFocusX() {
		return mDetector.getFocusX();
	}

	/** Y of the point between the fingers, in view coordinates. */
	public float getFocusY() {
		return mDetector.getFocusY();
	}
}
