/*
 * Image limits: width, height, quality and minimum resolution, all as ints.
 */
package com.entity;

public class ParamImg {
	public int width;
	public int height;
	public int quality;
	public int minResolution;
}
