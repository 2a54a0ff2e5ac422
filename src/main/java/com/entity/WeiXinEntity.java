/*
 * Wraps a WeiXinData payload together with an int type and a callback name.
 */
package com.entity;

public class WeiXinEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public WeiXinData data;
	public int type;
	public String successFunc;
}
