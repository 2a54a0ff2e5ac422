/*
 * Holds the gift banner text, charm value, button label and link, and a show flag.
 */
package com.entity;

import java.io.Serializable;

public class GiftTips implements Serializable{
	
	public String tips;//浮动按钮上方的提示文字：（如：这里可以点亮有缘人哦~）
	public String chat_charm;//展示魅力值
	public String tips_button;
	public String button_url;
	public int is_show;
}
