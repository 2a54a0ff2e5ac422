/*
 * Wraps a WeiXinData object in share_info and holds no other fields.
 */
package com.entity;

public class ShareInfoEntityBack extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public WeiXinData share_info;
}
