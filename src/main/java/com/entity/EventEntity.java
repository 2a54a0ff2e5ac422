/*
 * Holds one date event row: ids, face, titles, money, address, date, name, age, sex, links, status
 * 0 to 8, bottom and button text and color, pay type and type.
 */
package com.entity;

public class EventEntity {
	public String event_id;
	public String uid;
	public String face_url;
	public String event_title;
	public String type_title;
	public String money;
	public String event_addr;
	public String event_date;
	public String nickname;
	public String age;
	public int sex;
	public String jump_url;
	public String add_time;
	public int status;//0-8
	public String bottom_title;
	public String bottom_color;
	public int is_jump_home;//is_jump_home:(int)1跳转到第八个tab,其他:跳转到原首页
	public String button_title;//按钮文案
	public int pay_type;//1AA0普通
	public int type;//(int) 1代表正常成功的约会
}
