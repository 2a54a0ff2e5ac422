package com.obrora.wheel;

/**
 * Wheel item 被点击时的回调接口
 *
 */
public interface OnWheelClickedListener {
	
    /**
     * 当 item 被点击时调用
     * @param wheel wheel view
     * @param itemIndex 被点击项的index
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
