/*
 * Collects a new meal date before publishing: the chosen restaurant, description, time, payment
 * mode, wanted sex, friend flag and how-to-go value.
 */
package com.entity;

import java.io.Serializable;
import java.util.Calendar;

public class EatPubEntity extends BaseEntity implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 *餐厅实体 
	 */
	public ShopDetailEntity shopEntity;
	
	/**
	 * 描述
	 */
	public String pubDes;
	
	/**
	 * 约会时间
	 */
	public String event_time;
	
	/**
	 * 是否AA吗
	 */
	public int who_pay;
	
	/**
	 * 想要认识的
	 */
	public int want_sex;
	/**
	 * 是否允许带朋友
	 */
	public int allow_take_friend;
	
	/**
	 * 怎么走
	 */
	public int how_go;
	
	/**
	 * Package-private and set to the current date and time when the object is built, not when the
	 * date is sent.
	 */
	Calendar cal = Calendar.getInstance();
}
