/*
 * Three strings: an image URL, a jump URL and a title.
 */
package com.entity;

public class ShareInfoEntity {
	public String img_url;
	public String jump_url;
	public String title;
}
