/*
 * Carries a single integer from the server indicating new same-city content.
 */
package com.entity;

public class CitySameEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	
	public int same_city_new;
	
	
}
