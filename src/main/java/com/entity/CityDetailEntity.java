/*
 * Holds the province, city, district and street number parts of an address reply.
 */
package com.entity;

public class CityDetailEntity extends BaseEntity{
	private static final long serialVersionUID = 1L;
	public String city;
	public String district;
	public String province;
	public String street_number;
	
}
