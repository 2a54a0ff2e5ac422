/*
 * Pairs an unlock_uid string with a key_num count, both as public fields.
 */
package com.entity;

public class KissMeUnlockEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public String unlock_uid;
	public int key_num;
}
