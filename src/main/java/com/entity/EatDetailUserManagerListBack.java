/*
 * Holds the applicant management reply: confirmation state, confirmable count, applicant list and
 * an overdue code where 0 is normal, 1 overdue and 2 cancelled.
 */
package com.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class EatDetailUserManagerListBack extends BaseEntity implements Serializable{
		
	private static final long serialVersionUID = 1L;
	
	public int is_completed;//是否为确定约会状态
	public int join_count;//可以被确认的报名人数
	public ArrayList<EatDetailUserEntity> list;
	public int is_overdue;//约会是否过期0正常1过期2已取消
}
