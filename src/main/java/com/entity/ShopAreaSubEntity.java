/*
 * A serializable holder for only a district name, without neighborhoods.
 */
package com.entity;

import java.io.Serializable;

public class ShopAreaSubEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String district_name;
}
