/*
 * Models a shop search reply: shops and three-star hot area shops, a more flag, districts,
 * categories and sort options.
 */
package com.entity;

import java.util.ArrayList;

public class HotShopsEntityBack extends BaseEntity {
	private static final long serialVersionUID = 1L;

	// poi_list热点区域（三颗星的）
	public ArrayList<ShopDetailEntity> list, poi_list;
	public int has_more;// 0无更多
	public ArrayList<ShopAreaEntity> district_list;
	public ArrayList<String> categories_list; // 分类
	/**
	 * Entries are sort options 1 smart, 2 distance first and 3 most popular.
	 */
	public ArrayList<HotShopOrderEntity> sort_list;   // 1自动智能 2距离优先 3人气最高
}
