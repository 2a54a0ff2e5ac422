/*
 * Models one meal date in a list. It carries publisher info, time, intro, image, shop info,
 * category, rank number, sincerity value, applicant count, price and flags for vip, top, hot,
 * gift, anonymity, payment mode and how to go.
 */
package com.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class EatListEntity extends BaseEntity implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public String face_url;
	public String nickname;
	public int visit_count;
	public String event_time;
	public String event_id;
	public String publish_uid;
	public String intro;
	public String img_url;
	public String age;
	public String add_time;
	public int allow_take_friend;
	public int is_vip;
	public int is_top;
	public int is_hot;
	public String categories;//美食分类
	public String order_num;//当热点地区的时候隐藏此数字
	public int sincerity;//诚意值
	public ShopDetailEntity shop_info;//商户信息
	/**
	 * Each list item can carry its own banner carousel besides the page-level data.
	 */
	public ArrayList<EatListBannerEntity> banner_list;/**< 广告轮播 */
	/**
	 * Here 0 means a girl invites and 1 a boy invites, matching want_sex on the event.
	 */
	public int want_sex;//0女生邀请1男生邀请
	public String eat_tag; // 美食标签 AA制标签
	public int join_total; // 目前约会报名人数
	public String bgcolor; // 热门背景色
	public int position; // 位置
	public String avg_price; // 人均价格
	public int is_have_gift; // 是否有礼物
	public int sex;
	public int is_hide_identity;//0不匿名，1匿名
	public int who_pay;//1AA制
	/**
	 * Same 0 to 3 scale as how_go on the event detail.
	 */
	public int how_go;//A AA B C 最低程度的显示0 1 2 3
	
}
