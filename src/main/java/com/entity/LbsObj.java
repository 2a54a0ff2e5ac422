/*
 * A plain serializable holder for a place: shop id, name, address, coordinate strings and city,
 * plus float coordinates and an int category.
 */
package com.entity;

import java.io.Serializable;

/**
 * 地理位置解析数据
 */
public class LbsObj implements Serializable {
	private static final long serialVersionUID = 1L;
	public String shop_id;
	public String shopName;
	public String address;
	public  String lat;
	public String lng;
	public String bLat;
	public String bLng;
	public String city;
	/** 百度坐标 */
	public Float bdLatitude;
	public Float bdLongitude;
	
	/** 类别id */
	public int mType;

}
