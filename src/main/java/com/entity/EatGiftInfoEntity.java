/*
 * Holds one gift entry with its icon, name, count and like percentage.
 */
package com.entity;

public class EatGiftInfoEntity extends BaseEntity{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Icon and name start as empty strings rather than null, so they stay non-null when the server
	 * omits them.
	 */
	public String gift_ico = "";
	public String gift_name = "";
	public int gift_num;
	public String like_percent;

}
