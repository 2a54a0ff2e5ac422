/*
 * Holds the menu as a list of MoreMenu groups, each with its own children.
 */
package com.entity;

import java.util.ArrayList;

public class MoreBack extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public ArrayList<MoreMenu> menu;
}
