/*
 * A ScrollView that claims every touch. Intercepting always returns true, so the gesture goes to
 * its own onTouchEvent instead of its children, and both handlers still run the ScrollView logic
 * and log its result.
 */
package com.obrora;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.solnevel.framework.util.Trace;

public class ScrollMy extends ScrollView {

	public static final String TAG = "ScrollMy";

	public ScrollMy(Context context) {
		super(context);
	}

	public ScrollMy(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollMy(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Trace.i(TAG, "super.onInterceptTouchEvent(ev) : "+super.onInterceptTouchEvent(ev));
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Trace.i(TAG, "onTouchEvent : "+super.onTouchEvent(ev));
		// Returning true keeps the rest of the gesture coming here even when the ScrollView code
		// declined it.
		return true;
	}
}
