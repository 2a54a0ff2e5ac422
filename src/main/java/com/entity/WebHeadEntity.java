/*
 * Pairs a key_num count with a userinfo string.
 */
package com.entity;

public class WebHeadEntity {
	public int key_num;
	public String userinfo;
}
