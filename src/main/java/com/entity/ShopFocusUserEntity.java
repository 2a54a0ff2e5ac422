/*
 * One user in a ShopFocusUserEntityBack list; age is a string and sex an int.
 */
package com.entity;

public class ShopFocusUserEntity extends BaseEntity {
	
	private static final long serialVersionUID = 1L;
	public String uid;
	public String nickname;
	public String face_url;
	public String age;
	public String intro;
	public int sex;
}
