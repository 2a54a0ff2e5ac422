/*
 * Pairs an order value with its desc text, as listed in ParamBack's event_order_group.
 */
package com.entity;

public class ParamOrder {
	public String order;
	public String desc;
}
