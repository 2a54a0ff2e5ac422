/*
 * Carries ctime, mtime and the big and small image URLs returned for a sent image.
 */
package com.caltatec.chat.entity;

import com.entity.BaseEntity;

public class BackEntityImg extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public String ctime;
	public String mtime;
	public String big_url;
	public String small_url;
}
