/*
 * Wraps one KissBack.KissUser value in the field nokiss_userinfo.
 */
package com.entity;

public class NoKissBack extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public KissBack.KissUser nokiss_userinfo;
}
