package com.entity;

/**
 * One carousel banner: image, optional shop id and link. type 1 jumps.
 */
public class EatListBannerEntity extends BaseEntity{
	
	private static final long serialVersionUID = 1L;
	
	public String link_url;//跳转链接
    public String img_path;//图片路径
    public String shop_id;//商户id
    public int type;//for test 1:jump 0:default
    public String intro;//简介
	
}
