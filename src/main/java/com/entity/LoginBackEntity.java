/*
 * Carries a ButtonType in show_login_type and an int only_weixin_login value.
 */
package com.entity;

public class LoginBackEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public ButtonType show_login_type;
	public int only_weixin_login;
}
