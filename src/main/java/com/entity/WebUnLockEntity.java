/*
 * Adds no instance fields of its own beyond those it inherits from BaseEntity.
 */
package com.entity;

public class WebUnLockEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
}
