/*
 * Models a meal date event in detail: publisher info, time and text, shop info and wish gifts. It
 * also carries charm, sincerity and impression values, and integer state flags for joining,
 * matching, cancelling and finishing.
 */
package com.entity;

import java.util.ArrayList;

public class EatEventEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	
	public String publish_uid;
	public String face_url;
	public String nickname;
	public String event_time;
	public String intro;
	/**
	 * Kept as a string here, while the Date list item holds the same name as an int.
	 */
	public String event_group;
	public String img_url;
	public String age;
	public String phone_number;//上传的手机号
	public String add_time;
	public String distance;
	public int visit_count;
	public int allow_take_friend;
	/**
	 * Only 1 is defined as split payment; any other value means the other payment modes.
	 */
	public int who_pay;//1AA制
	public int want_sex;//0女生1男生
	public int sex;
	public String bgcolor;//争取报名按钮的背景色
	public String event_id;
	public ShopDetailEntity shop_info;//商户信息
	public int is_show_add_gift_button;//是否显示添加愿望礼物按钮0否1是
	public ArrayList<GetAddGift> gift_info;//愿望礼物
	public String gift_tips;//愿望礼物提示
	public int total_charm_point;//总魅力值
	public int join_total;
	public int is_agree_me;//我是约中对象，1是，0否
	public int is_join;//是否报名，1是，0否
	public int is_overdue;//是否取消，和过期，1是，0否
	public int is_finish;//1完成2对方失约3我失约
	public int is_self;
	public int sincerity;//诚意值
	public int extra_sincerity;
	public int is_hide_identity;//1匿名，0不匿名
	public int is_have_gift;//我是否点亮礼物
	public int is_have_onclick_event;//是否点击邀约
	public int join_new;//是否有新一个新人加入，1是，0否
	/**
	 * Stored as 0 to 3 for the A, AA, B and C levels.
	 */
	public int how_go;//A AA B C 最低程度的显示0 1 2 3
	/**
	 * 取消点亮提升诚意值时用到的文案 
	 */
	public String normal_text;
	public String phone_text;
	public String charm_point_text;// 憧憬魅力值,16进制颜色
	public String charm_point_url;// 跳转地址：增加手机号和完善头像、魅力值
	/**
	 * 0 default, 1 impression left, 2 and 3 split the impression case by whether the charm value
	 * is below or above a threshold.
	 */
	public int is_impress;// 0默认，1是对方留下了印象，2是留下印象后，并且魅力值小于某个数时,3是魅力值大于某个数时
	public int is_can_impress;// 0默认(可点亮礼物)1魅力值超出当前可超出的最高魅力值时,
}
