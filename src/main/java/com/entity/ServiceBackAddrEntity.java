/*
 * Carries api_status plus a non-static inner BackCityEntity that holds city and prov strings.
 */
package com.entity;

import java.io.Serializable;

public class ServiceBackAddrEntity extends BaseEntity {
	public int api_status;
	public BackCityEntity data;

	public class BackCityEntity implements Serializable {
		public String city;
		public String prov;
	}
}
