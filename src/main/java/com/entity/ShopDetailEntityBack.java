/*
 * Combines shop details, a list of fans, one ShopDatingEntity, their counts and int switches that
 * say whether each part is shown.
 */
package com.entity;

import java.util.ArrayList;

public class ShopDetailEntityBack extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public ShopDetailEntity shop_info;
	/** 缘分列表 */
	public ArrayList<ShopFansEntity> shop_fans;
	/** 是否显示缘分 */
	public int is_show_fans;
	/** 点集列表 */
	public ShopDatingEntity shop_dating;
	/** 是否点集列表 */
	public int is_show_dating;
	/**
	 * A separate count field; nothing here derives it from the size of shop_fans.
	 */
	public int shop_fans_count;
	public int shop_dating_count;
	/** 网络连接数据 */
	public int has_photo_url;
	public int has_review_list_url;
}
