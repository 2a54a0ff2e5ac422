/*
 * Carries one page of NearEntity results with its paging values (last_id, last_index,
 * last_uid_str, has_more), filter and link strings, a top-user list and a bottom AddInfo.
 */
package com.entity;

import java.util.ArrayList;

public class NearBack extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public ArrayList<NearEntity> list;
	public String vip_url;
	public String filter_button;
	public String last_id;
	public int need_vip;
	public String last_index;
	public String filter_str;
	public String pleased_part;
	public String voice_url;
	public String last_uid_str;
	public String voice_length;
	public int videoauth;
	public int has_more;
	public String prov;
	public int sex;
	public String vip_code;
	public ArrayList<DateUser> top_user_list;
	public String top_user_url;
	public AddInfo bottom_ad;

	/**
	 * This is a non-static inner class, so creating one needs an enclosing NearBack instance.
	 */
	public class AddInfo {
		public String img_url;
		public String link_url;
	}
}
