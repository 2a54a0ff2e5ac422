/*
 * Declares a refresh entry point that takes a HEADER or FOOTER mode.
 */
package com.caltatec.base;

/**
 * 声明 实现了此接口的类是可以提供住view 刷新方法
 */
public interface IUIRefresh {
 enum RefreshMode {
    HEADER,
    FOOTER
  }

	void refreshUi(RefreshMode refreshMode);
}
