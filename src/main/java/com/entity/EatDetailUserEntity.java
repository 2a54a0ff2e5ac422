/*
 * Holds one applicant to a date: the ids, face, name, age, sex, agree state, time, anonymity flag,
 * phone and location.
 */
package com.entity;

public class EatDetailUserEntity extends BaseEntity{
	
	private static final long serialVersionUID = 1L;
	public String join_uid;
	public String face_url;
	public String nickname;
	public String age;
	public String uid;
	public int is_agree;
	public int sex;
	public String event_id;
	public String publish_uid;
	public String show_time;//约会时间
	public int is_hide_identity;//1匿名，0不匿名
	public String phone_number;//上传的手机号
	/**
	 * The comma order is longitude first, then latitude, so split and read the parts in that
	 * order.
	 */
	public String long_lat;//可以获取详细地址，经纬度以"经度,纬度"格式保存
	
}
