/*
 * Holds the total charm value as a string together with the wish gift list.
 */
package com.entity;

import java.util.ArrayList;

public class GetAddGiftListBack extends BaseEntity{
	public String total_charm_point;
	public ArrayList<GetAddGift> gift_info;
	
}
