/*
 * Holds the state needed before publishing a date: anonymity allowance and cost, a
 * sincerity-per-time list, city and province, minimum sincerity and balance, a coefficient, a jump
 * flag and placeholder text.
 */
package com.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 * 发布约会状态获取返回实体
 *
 */
public class EatStatusEntityBack extends BaseEntity {
	private static final long serialVersionUID = 1L;
	
	public int is_can_hide;//是否匿名，1匿名，0不匿名
	/**
	 * Starts as an empty list, so it is non-null unless the parsed reply replaces it with null.
	 */
	public ArrayList<OrderFactor> order_factor = new ArrayList<OrderFactor>();
	public String hide_need_sincerity;
	public String city;//市
	public String prov;//省
	public String min_sincerity;
	public String sincerity_balance;// 诚意值余额
	/**
	 * A double kept to two decimals, for example 1.25, applied to sincerity values.
	 */
	public double coefficient;// 诚意值系数 保留两位小数
	public int is_jump_near;// 1跳到附近页，其他不跳
	public String intro_tips;//约会简介的输入框的placeholder文案
	/**
	 * 诚意值 order_factor.sincerity  
	 * event_time 为愿望时间的毫秒数
	 */
	public class OrderFactor implements Serializable {
		private static final long serialVersionUID = 1L;
		public int sincerity;
		/**
		 * Milliseconds, not seconds, so divide by 1000 before comparing with second-based times.
		 */
		public long event_time; // 毫秒数
	}
}
