/*
 * Wraps an address lookup result together with its integer status code.
 */
package com.entity;

public class CityEntityBack extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public int status;
	public CityEntity result;
}
