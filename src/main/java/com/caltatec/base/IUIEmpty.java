package com.caltatec.base;

/**
 * 声明 实现了此接口的类是可以提供住view 显隐方法1
 */
public interface IUIEmpty {

    /**
     * 显示空布局
     */
    void showEmptyView();

    /**
     * 取消空布局
     */
    void dismissEmptyView();
}
