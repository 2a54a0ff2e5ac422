/*
 * A serializable uid, nickname and face URL for one fan in ShopDetailEntityBack.
 */
package com.entity;

import java.io.Serializable;

public class ShopFansEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String uid;
	public String nickname;
	public String face_url;
}
