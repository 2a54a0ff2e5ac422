package com.obrora.wheel;

/**
 * Wheel adapter 接口
 */
public interface WheelAdapter {
    /**
     * 返回指定位置的 item 文本
     * @param index item 的位置
     * @return item 文本
     */
    String getItem(int index);
    
    /**
     * 返回 wheel value 的数量
     * @return value 的数量
     */
    int getItemsCount();

    /**
     * 返回最大 length 用于计算 wheel item width
     *参见 {@link com.obrora.wheel.adapter.AbstractWheelTextAdapter}
     * @return the maximum length of item texts or -1 if no need to calculate
     */
    int getMaximumLength();
}
