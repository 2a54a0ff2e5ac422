/*
 * Holds two groups of strings: nonce, package, partner, prepay, timestamp and sign values, then
 * title, content, image, voice and jump paths for sharing.
 */
package com.entity;

public class WeiXinData extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public String nonceStr;
	public String packageValue;
	public String partnerId;
	public String prepayId;
	public String timeStamp;
	public String sign;
	public String title;
	public String content;
	public String share_id;
	public String img_url;
	public String img_path;
	public String voice_path;
	public String jump_url;
}
