/*
 * Holds one date that the user published: time, intro, applicant count, image, visit count, agree
 * state, payment mode, anonymity, overdue flag, shop name and page number.
 */
package com.entity;

public class EatMyPubEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	public String event_time;
	public String intro;
	public String add_time;
	public int join_total;
	public String img_path;
	public int visit_count ;
	public int is_agree;
	public int who_pay;//1:aa制
	public int is_hide_identity;// 是否匿名1匿名0否
	public String publish_uid;
	public int is_overdue;//约会过期时间，当is_overdue为1时，title为“已取消，下次愿望为时间”
	public String event_id;
	public int curr_page;
	public String shop_name;
}
