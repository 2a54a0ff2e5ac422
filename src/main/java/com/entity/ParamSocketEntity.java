/*
 * Exposes two separate ParamSocket fields, config and socket, and either may be null.
 */
package com.entity;

public class ParamSocketEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	// 有两个套socket参数的json
	public ParamSocket config;
	public ParamSocket socket;
}
