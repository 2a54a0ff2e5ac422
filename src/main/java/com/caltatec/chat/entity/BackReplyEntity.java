/*
 * Holds reply content with one option link and two button label/URL pairs; ChatListEntity embeds
 * it as wait_reply_data.
 */
package com.caltatec.chat.entity;

import com.entity.BaseEntity;

public class BackReplyEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public String content;
	public String option_txt;
	public String option_url;
	public String btn1_desc;
	public String btn1_url;
	public String btn2_desc;
	public String btn2_url;
}
