/*
 * Declares a view refresh and an empty-view hook for fragments.
 */
package com.caltatec.base;

public interface IBaseFragment {

    void refreshView();

    void addEmptyView();
}
