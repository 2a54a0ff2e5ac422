/*
 * Wraps one page of the user's published dates with the page number, a more flag and title
 * settings.
 */
package com.entity;

import java.util.ArrayList;

public class EatMyPubEntityBack extends BaseEntity {
	private static final long serialVersionUID = 1L;
	
	public int curr_page;
	public int has_more;
	public ArrayList<EatMyPubEntity> list;
	public DateTitle title_config;
}
