/*
 * Holds a status code, a total, a list of ReachPlace results and a message.
 */
package com.entity;

import java.util.ArrayList;

/**
 * 周边搜索entity
 */
public class ReachBack extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public int status;
	public int total;
	public ArrayList<ReachPlace> results;
	public String message;
}
