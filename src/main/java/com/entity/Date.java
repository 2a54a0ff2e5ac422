/*
 * Holds one date listing shown in a list: its publisher, event id and date, type and titles,
 * content, distance, address, money, image and age. It also carries hot, top, vip and jump flags.
 */
package com.entity;

public class Date{
	public String publish_uid ;
	public String face_url ;
	public String nickname ;
	public String event_id ;
	public String event_date ;
	/**
	 * Kept as a string code from 1 to 6, so comparisons must use string equality, not integer
	 * tests.
	 */
	public String type ; // 1:想吃什么，2:想看什么，3:想听什么，4:想聊几句，5:想做运动，6:想做什么
	public String type_title;
	public String content_first;
	public String content_second;
	public String distance;
	public String add_time;
	public String event_addr ;
	public String intro;
	public String event_title;
	public String money;
	public String img_url;
	public String age;
	public int sex;
	public String allow_take_friend;
	public int event_group;
	public int is_hot;
	public int is_top;
	public int is_vip;
	/**
	 * Any value other than 1, or a missing field, gives 0 and opens the original home page.
	 */
	public int is_jump_home;//1跳转第八个tab,0或者不存在,跳转原首页
}
