/*
 * Holds a list of ShopEntity items, which is null until assigned.
 */
package com.entity;

import java.util.ArrayList;

public class ShopEntityBack extends BaseEntity {
	private static final long serialVersionUID = 1L;

	public ArrayList<ShopEntity> list;

}
