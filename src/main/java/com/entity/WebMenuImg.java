/*
 * Holds enter and cancel label strings plus an enterFunc string.
 */
package com.entity;

/**
 * 照片处理
 */
public class WebMenuImg {
	public String enterLabel;
	public String cancelLabel;
	public String enterFunc;
}
