/*
 * Callbacks fired when a wheel view starts and stops scrolling.
 */
package com.obrora.wheel;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel); //滚动开始

	void onScrollingFinished(WheelView wheel); //滚动停止

}
