/*
 * Carries a page of VisitEntity results with next_page and has_more, plus filter values and a
 * top-user list.
 */
package com.entity;

import java.util.ArrayList;

public class VisitBack extends BaseEntity {
	
	private static final long serialVersionUID = 1L;
	public int next_page;
	public int has_more;
	public ArrayList<VisitEntity> list;
	public String prov;
	public int sex;
	public ArrayList<DateUser> top_user_list;
	public String top_user_url;
	public String pleased_part;
	public int videoauth;
}
