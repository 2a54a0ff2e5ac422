/*
 * Carries a page of KissMe entries along with has_more and fans_count counters.
 */
package com.entity;

import java.util.ArrayList;

public class KissMeBack extends BaseEntity {
	
	private static final long serialVersionUID = 1L;
	public int has_more;
	public ArrayList<KissMe> ret;
	public int fans_count;
}
