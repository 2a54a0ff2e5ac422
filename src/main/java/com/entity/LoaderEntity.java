/*
 * Groups a lock value, a wait time and a message, with no logic.
 */
package com.entity;

public class LoaderEntity {
	public int isLock;
	public int waitTime;
	public String msg;
}
