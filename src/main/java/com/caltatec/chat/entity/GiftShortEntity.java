/*
 * Describes one gift in the small-image list: id, names, image URL, charm points and price, with
 * the numbers kept as strings.
 */
package com.caltatec.chat.entity;

import java.io.Serializable;

/**
 * 带小图片的礼物 实体
 */

public class GiftShortEntity implements Serializable {
	public int gift_id;
	public String gift_name;
	public String gift_img;

	public String charm_point;// 魅力值
	/** 理拉果数量 */
	public String gift_price;
	public String gift_name_en;
}
