/*
 * Models a date detail page reply. It carries the event with its shop info, one page of applicants
 * with a more flag, the chosen user when matched, the cancel count and a gift link.
 */
package com.entity;

import java.util.ArrayList;

public class EatDetailEntityBack extends BaseEntity{
	
	private static final long serialVersionUID = 1L;
	public EatEventEntity event_info;//包含shop_info字段
	public int has_more;//是否还有更多的报名者0无1有
	public int page;//当前页标
	public int cancel_count;//约会被取消邀约次数
	public ArrayList<EatDetailUserEntity> join_list;
	public EatDetailUserEntity agree_userinfo;//约中状态时，约中的人信息
	public String show_gift_url;
}
