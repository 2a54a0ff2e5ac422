/*
 * Wraps a single ChatEventInfo object in the public field event_info.
 */
package com.entity;

/**
 * 位置签到信息
 */
public class LocationSignBack extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public ChatEventInfo event_info;
}
