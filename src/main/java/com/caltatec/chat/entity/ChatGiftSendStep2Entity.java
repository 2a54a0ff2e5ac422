/*
 * Describes one gift being sent: id, names, image, charm value, count and a system message text.
 */
package com.caltatec.chat.entity;

import java.io.Serializable;

/**
 * 面对面送礼物,model
 */
public class ChatGiftSendStep2Entity implements Serializable {
	public int gift_id;
	public String gift_name;
	public String gift_img;
	public String charm;
	public int gift_num;
	public String gift_name_en;
	public String sys_msg;
}
