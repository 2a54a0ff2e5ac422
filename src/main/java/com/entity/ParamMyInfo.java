/*
 * Profile and account values, embedded by both ParamBack and SyncBack through their myinfo fields.
 */
package com.entity;

public class ParamMyInfo {
	public String nickname;
	public String uid;
	public String face_url;
	public String push_sound_time;
	public int sex;
	public String location_prov;
	public int have_power;
	public int key_num;
	public String location_city;
	public int is_vip;
	public int is_videoauth;
	public String face_url_shadow;
	public String big_face_url;
	public int full_power;
	public int is_jump_home;
}
