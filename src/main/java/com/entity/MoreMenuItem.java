/*
 * One entry of a MoreMenu: type, text, id, action string and int markers.
 */
package com.entity;

public class MoreMenuItem {
	public int type;
	public String desc;
	public int has_child;
	public int mId;
	public String action;
	public int has_new;
}
