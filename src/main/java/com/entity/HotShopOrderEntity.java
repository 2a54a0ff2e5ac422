/*
 * Holds one shop sort option as a key and display value pair.
 */
package com.entity;

public class HotShopOrderEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	
	public String sort_key;
	public String sort_value;
}
