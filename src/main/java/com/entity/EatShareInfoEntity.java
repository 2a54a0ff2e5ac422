package com.entity;

/**
 * Share payload: title, image URL and target link for the share card.
 */
public class EatShareInfoEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	

	public String title;
	public String img_url;
	public String jump_url;
}
