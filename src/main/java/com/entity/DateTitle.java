/*
 * Holds the title text for date screens: an activity name, date and address, a no-jump message,
 * and two message colors.
 */
package com.entity;

public class DateTitle {
	public String no_jump_info;
	public String intro; // 活动名称
	public String event_date; // 活动日期
	public String addr; // 活动地点
	public ColorObj money_color;
	
	public class ColorObj{
		public String type_1;//消息颜色
		public String type_2;//消息颜色
	}
}
