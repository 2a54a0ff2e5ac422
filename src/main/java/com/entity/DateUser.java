/*
 * Holds a top user's id and face, plus a vip flag where 1 adds the red diamond view.
 */
package com.entity;

public class DateUser {
	public String uid;
	public String face_url;
	public int is_vip;//1增加红钻视图
}
