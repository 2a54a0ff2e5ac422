/*
 * Holds the reply after publishing a date: ids, gift list and tips, success text, share data,
 * sincerity rank, anonymity and a gift jump flag.
 */
package com.entity;

import java.util.ArrayList;

public class EatPubEntityBack extends BaseEntity{
	
	private static final long serialVersionUID = 1L;
	
	public String event_id;
	public String publish_uid;
	public ArrayList<EatGiftInfoEntity> gift_info;
	public String gift_tips;
	public String success_tips; // 添加礼物或跳过后，提示条文案
	public WeiXinData share_info; // 分享信息
	/**
	 * Sent as a string, so numeric use requires parsing it first.
	 */
	public String rank; // 诚意值在所有人的诚意值中排在第几
	public int is_hide_identity;//0不匿名，1匿名
	public int is_jump_gift;//是否跳到礼物0否1是
}
