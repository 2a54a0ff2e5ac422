package com.entity;

import java.io.Serializable;

/**
 * A serializable record of one visitor in a VisitBack list. distance and visit_time are strings,
 * while markers such as is_new and is_vip are ints.
 */
public class VisitEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public int age;
	public int sex;
	public String distance;
	public String uid;
	public String face;
	public String want_title;
	public int is_hot;
	public String nickname;
	public String visit_time;
	public String login_time;
	public int is_new;
	public int is_bind_weibo;
	public int is_videoauth;
	public int photo_count;
	public int is_vip;
}
