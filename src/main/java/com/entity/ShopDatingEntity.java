/*
 * A serializable record of one event at a shop, as embedded in ShopDetailEntityBack.shop_dating,
 * with owner, place, timing, price, visibility and ranking values.
 */
package com.entity;

import java.io.Serializable;

public class ShopDatingEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String prov;
	public String add_time;
	public String shop_id;
	public int allow_take_friend;
	public String bgcolor;
	public String categories;
	public String img_path;
	public int is_face;
	public String order_num;
	public String sincerity;
	public int who_pay;
	/**
	 * Kept as a string, so no date parsing or range check happens here.
	 */
	public String event_time;
	public String quality;
	public String city;
	public int is_hide;
	public String geohash;
	public String addr;
	public String uid;
	public String event_id;
	public String avg_price;
	public int join_total;
	public String mtime;
	public int is_show;
	public String face_url;
	/**
	 * A single string, rather than separate latitude and longitude fields.
	 */
	public String long_lat;
	public int want_sex;
	public int sex;
	public int extra_sincerity;
	public String intro;
	public int is_videoauth;
	public int is_top;
}
