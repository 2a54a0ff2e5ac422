package com.obrora.wheel;

/**
 * @see WheelView#addChangingListener(OnWheelChangedListener)
 */
public interface OnWheelChangedListener {
    /**
     * 当wheel view当前项改变时触发
     * @param wheel 滚动的 wheel view
     * @param oldValue 旧的当前项
     * @param newValue 新的当前项
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
