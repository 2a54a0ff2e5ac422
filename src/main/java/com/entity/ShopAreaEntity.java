/*
 * A district name with its list of neighborhood names; the list may be null.
 */
package com.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ShopAreaEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String district_name;
	public ArrayList<String> neighborhoods;
}
