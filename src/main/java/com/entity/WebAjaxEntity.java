package com.entity;

/**
 * ajax调用实体
 */
public class WebAjaxEntity {
	/** 加载状态 */
	public int showLoader = 1;
	/** ajax地址 */
	public String url;
	/** 超时限制 */
	public int timeout;
	/** 传递数据 */
	public String postData;
	/** 成功回调 */
	public String successFunc;
	/** 失败回调 */
	public String errorFunc;

}
