/*
 * Holds a ShopFocusUserEntity list and a last_id string, and declares no serialVersionUID of its
 * own.
 */
package com.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ShopFocusUserEntityBack extends BaseEntity implements Serializable  {
	public ArrayList<ShopFocusUserEntity> list;
	public String last_id;
}
