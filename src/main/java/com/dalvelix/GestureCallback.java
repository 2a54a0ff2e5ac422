/*
 * Callback for three gestures: a fling with its toright flag, a single tap, a double tap.
 */
package com.dalvelix;

public interface GestureCallback {
	void onFling(boolean toright);
	void onSingleTap();
	void onDoubleTap();
}
