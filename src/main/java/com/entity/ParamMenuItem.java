/*
 * One menu or toolbar entry, with icons, color, action, counters and a nested Data link.
 */
package com.entity;

public class ParamMenuItem {
	public int type;
	public int ico_type;
	public String ico;
	public String selected_ico;
	public int show_new_ico;
	public int default_open;
	public String color;
	public Data data;
	public String desc;
	public String action;
	public String tag;
	public String id;
	public int menuType;
	public int key_num;

	/**
	 * A non-static inner class, so constructing one needs a ParamMenuItem instance.
	 */
	public class Data {
		public String url;
		public String title;
	}

}
