/*
 * Holds an address lookup result: its component parts, a city code and the full formatted address.
 */
package com.entity;

public class CityEntity extends BaseEntity{
	private static final long serialVersionUID = 1L;
	public CityDetailEntity addressComponent;
	public int cityCode;
	public String formatted_address;
}
