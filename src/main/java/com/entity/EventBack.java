/*
 * Wraps one page of date events with the current page, a more flag and title settings.
 */
package com.entity;

import java.util.ArrayList;

public class EventBack extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public int curr_page;//当前页码
	public int has_more;//是否有更多约会
	public ArrayList<EventEntity> list;
	public DateTitle title_config;// 约会标题文案和广告图文案配置； 我的约会--包含左侧所有约会约会跳转地址
	
}
