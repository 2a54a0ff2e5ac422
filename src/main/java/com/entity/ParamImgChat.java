/*
 * Has the same four image values as ParamImg, plus a min_width field.
 */
package com.entity;

public class ParamImgChat {
	public int width;
	public int height;
	public int quality;
	public int minResolution;
	public int min_width;
}
