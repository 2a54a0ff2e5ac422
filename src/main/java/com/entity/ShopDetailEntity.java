/*
 * Describes one shop for ShopDetailEntityBack.shop_info. Nearly every value is a String, numeric
 * ones such as fans_count, avg_price, distance and the coordinates included, so callers must parse
 * them and handle null or non-numeric text.
 */
package com.entity;

import java.io.Serializable;

public class ShopDetailEntity extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	public String shop_id;
	public String shop_name;
	public String branch_name;
	public String address;
	public String fans_count;
	public String telephone;
	public String img_path;
	public String s_photo_url;
	public String photo_url;
	public String review_list_url;
	public String longitude;
	public String latitude;
	public String avg_price;
	public String categories;
	public String avg_rating;
	public String review_count;
	public String regions;
	public String city;
	public int is_follow;
	public String distance;
	public String dating_count;
	public int photo_count;
	public String update_time;
	public int need_reserve;

}
