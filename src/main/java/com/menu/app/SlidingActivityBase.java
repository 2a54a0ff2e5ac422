package com.menu.app;

import android.view.View;
import android.view.ViewGroup;

import com.menu.SlidingMenu;

/**
 * Contract for activities that host a SlidingMenu behind their content view. The show and toggle
 * methods switch which part is visible.
 */
public interface SlidingActivityBase {
	/**
	 * 设置第一次显示的view
	 * 
	 * @param view
	 */
	public void setBehindContentView(View view);

	/**
	 * 设置第一次显示的view
	 * 
	 * @param view
	 * @param layoutParams
	 */
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	/**
	 * 设置第一次显示的view
	 * 
	 * @param layoutResID
	 */
	public void setBehindContentView(int layoutResID);

	/**
	 * 返回的SlidingMenu实例
	 * 
	 * @return
	 */
	public SlidingMenu getSlidingMenu();

	/**
	 * 打开menu
	 */
	public void showMenu();

	/**
	 * 打开第二个menu
	 */
	public void showSecondaryMenu();

	/**
	 * 关闭menu
	 */
	public void showContent();

	/**
	 * Controls whether the ActionBar slides with the left menu or remains
	 * stationary
	 * 
	 * @param slidingActionBarEnabled
	 */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);

	/**
	 * 切换menu
	 */
	public void toggle();
}
