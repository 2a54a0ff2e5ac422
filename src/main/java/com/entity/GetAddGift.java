/*
 * Holds one wish gift with its icon, name, charm value, count and type, where 1 is a red packet
 * and 0 is plain.
 */
package com.entity;

import java.io.Serializable;

public class GetAddGift  implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String gift_ico;
	public String gift_name;
	public String charm_point;//魅力值
	public int gift_num;
	public int type; // 1红包 0普通
}
