/*
 * Supplies the common response fields that every server reply type in this package inherits: a
 * result code, message, delay, auth and upgrade links, and a callback event.
 */
package com.entity;

import com.solnevel.framework.gson.GsonString;

import java.io.Serializable;

public class BaseEntity implements Serializable {
	/**
	 * Subclasses declare their own serialVersionUID of 1 next to this one.
	 */
	private static final long serialVersionUID = 1L;
	
	public int ok; // 返回码，0表示成功
	public String msg; // 返回码为1时的提示信息
	public int delay; // 隔多长的时间执行incall接口
	public String auth_url;// 获取用户认证信息接口(不为空表示需要验证)
	public String upgrade_txt;//版本更新下载链接时显示的文案
	public String upgrade_url;//首页版本更新下载链接
    public String show_msg_type;//0出错时右上角红点不显示1显示
    public GsonString callback;//接口触发的服务端事件
}
