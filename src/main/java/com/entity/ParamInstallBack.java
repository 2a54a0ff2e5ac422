/*
 * Carries only a ParamConfig, without the user and menu data of ParamBack.
 */
package com.entity;

public class ParamInstallBack extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public ParamConfig config;
}
