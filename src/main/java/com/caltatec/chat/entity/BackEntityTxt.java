/*
 * Carries the ctime and mtime strings returned for a sent text.
 */
package com.caltatec.chat.entity;

import com.entity.BaseEntity;

public class BackEntityTxt extends  BaseEntity{

	private static final long serialVersionUID = 1L;
	public String ctime;
	public String mtime;
}
