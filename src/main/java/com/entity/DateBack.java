/*
 * Models a date list page reply. It carries top users, date items and paging by begin_id and
 * has_more, plus the filter arguments used when refreshing, the publish link and title, an ad
 * banner and title settings.
 */
package com.entity;

import java.util.ArrayList;

public class DateBack extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public ArrayList<DateUser> top_user_list ;
	public String top_user_url;
	public ArrayList<Date> list ;
    /**
     * Kept as a string so the next request can send it back as is; "0" means there are no more
     * pages.
     */
    public String begin_id;//获取下一页参数0 表示没有更多
    public int has_more;//是否有更多的约会//1有
    public ParamObj filter_arg;//当filter_str为空时，刷新并请求约会列表时参数
    public String publish_url;//点击’我要约会’’左上角发布约会图标时跳转的地址（当url = ‘’时，点击图标不会发送跳转）
    public String publish_title;//publish_url为‘’时不展示用
    public Banner ad_banner;
    public DateTitle title_config;//  约会标题文案和广告图文案配置； 我的约会--包含左侧所有约会约会跳转地址
    
    /**
     * Banner and ParamObj are non-static inner classes holding the ad image and link, and the sex
     * and province filter.
     */
    public class Banner{
    	public String img_url;
    	public String link_url;
    }
    
    public class ParamObj{
    	public int sex;
    	public String prov;
    }
}
