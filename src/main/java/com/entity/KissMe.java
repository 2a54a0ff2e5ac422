/*
 * Holds one user's profile values as public fields; KissMeBack gathers several of them in its ret
 * list.
 */
package com.entity;

public class KissMe extends BaseEntity {
	
	private static final long serialVersionUID = 1L;
	public int sex;
	public int lock_status;
	public int age;
	public String nickname;
	public String uid;
	public String face_url;
	public int is_new;
	public int birthday_hidden;
	public String birthday;
	public String location;
	public String job;
	public String intro;
}
