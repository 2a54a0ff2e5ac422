/*
 * One shop in a ShopEntityBack list; mType starts at 0 unless it is set.
 */
package com.entity;

public class ShopEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	public String shop_id;

	public String name;

	public String address;

	public String longitude;

	public String latitude;
	
	public String distance;
	
	/** 点击位置的参数 */
	public int mType = 0;


}
