package com.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class EatListEntityBack extends  BaseEntity{
	
	private static final long serialVersionUID = 1L;
	
	public int show_near;//展示附近约会
	public int show_prov;//展示同省约会
	public int show_all; // 展示全国约会
	// 以下参数为请求当前列表，翻页使用的参数
	public String last_id;//eat_event_id最后一条id
	public int has_more;//有更多 1有0无
	public FilterArg filter_arg;//筛选参数
	public String filter_str;//对应的文案
	public String filter_button;//筛选按钮图层的文案
	public ArrayList<EatListBannerEntity> banner_list;/**< 广告轮播 */
	public ArrayList<EatListEntity> list;
	public int highlight_sincerity;//显示诚意值1是
	
	/**
	 * Non-static inner class carrying the province and city of the active filter.
	 */
	public class FilterArg implements Serializable{
		public String prov ;//省份
		public String city;//城市
	}
}
