package com.obrora.wheel.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Interface for wheel adapter.
 *
 */
public interface WheelViewAdapter {

	/**
	 * 返回空白项使用的视图
	 * @param convertView 可重用的视图对象
	 * @param parent 父视图
	 * @return 空白项对应的视图
	 */
	View getEmptyItem(View convertView, ViewGroup parent);

	/**
	 * 返回指定面板的视图对象
	 * @param index 面板的索引
	 * @param convertView 可重用的视图对象
	 * @param parent 父视图
	 * @return 面板对应的视图
	 */
	View getItem(int index, View convertView, ViewGroup parent);

	/**
	 * Returns count of items in wheel
	 * @return the count of wheel items
	 */
	int getItemsCount();

	/**
	 * Registers an observer on the adapter
	 * @param observer the observer
	 */
	void registerDataSetObserver(DataSetObserver observer);

	/**
	 * Unregisters an observer on the adapter
	 * @param observer the observer
	 */
	void unregisterDataSetObserver(DataSetObserver observer);
}
