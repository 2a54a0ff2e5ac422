/*
 * Pairs the user's account panel texts with a list of gift entries that carry small images.
 */
package com.caltatec.chat.entity;

import com.entity.BaseEntity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 带小图片的礼物列表
 */
public class ChatGiftEntity extends BaseEntity {

	/**
	 * UserAccount is a non-static inner class, so each instance belongs to an enclosing
	 * ChatGiftEntity.
	 */
	public UserAccount account;
	public ArrayList<GiftShortEntity> gift_list;

	/**
	 * 请求带图片的礼物返回的账户信息
	 */
	public class UserAccount implements Serializable {
		public String gold;// 剩余里拉果金额
		public String middle_text;
		public String right_text;
		public String right_text_url;
	}

}
