/*
 * Holds four integer flags for the login, register, qq and weibo buttons.
 */
package com.entity;

public class ButtonType {
	public int login;
	public int reg;
	public int qq;
	public int weibo;
}
