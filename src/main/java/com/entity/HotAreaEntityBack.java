/*
 * Holds lists of hot business districts, hot keywords and food categories, plus a sort flag for
 * hot shops.
 */
package com.entity;

import java.util.ArrayList;

/**
 * 选择区域 热点区域
 */
public class HotAreaEntityBack extends BaseEntity {
	private static final long serialVersionUID = 1L;

	public ArrayList<String> hot_business_district_list;
	public ArrayList<String> hot_keyword_list;
	public ArrayList<String> categories_of_food_list;
	/**
	 * Treated as a presence flag, 0 none and 1 present, for the distance and popularity sort
	 * options.
	 */
	public int hot_shop_sort; // 1距离2人气值是否有该字段，0无1有
}
