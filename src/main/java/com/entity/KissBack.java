/*
 * Models the kiss list reply: users with photo size, voice and profile data, bottom prompt text
 * and link, and two integers that steer paging and reordering of users not yet kissed.
 */
package com.entity;

import java.util.ArrayList;

public class KissBack extends BaseEntity {
	 
	private static final long serialVersionUID = 1L;
	
	public String bottom_link_url;
	public ArrayList<KissUser> list;
	//如果json串里有该字段，代表给我点过表情 客户端需要把该字段展示到提示条上
	public String bottom_content;
	public String bottom_link_str;
	// 1和传has_last_nokiss的用户 之间是否有更多3个以内的消息 0
	// 如果大于3个则传不传has_last_nokiss都是1
	public int has_more;
	//上一次传has_last_nokiss的用户，如果数字小，代表中间有2个以上未点表情，以下用户需要移到未点表情底部
	public int has_last_nokiss;
	
	/**
	 * KissUser is a non-static inner class; img_width and img_height give the photo size for
	 * layout before the image loads.
	 */
	public class KissUser {
		public String uid;
		public String age;
		public int is_hot;
		public String voice_url;
		public int is_videoauth;
		public String nickname;
		public String job;
		public int voice_length;
		public int img_width;
		public int is_vip;
		public int img_height;// 头像高度
		public String online_time;
		public String img_url;// 头像地址
		public int sex;
		public String want_title;//想什么
	}

}
