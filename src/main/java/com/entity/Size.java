package com.entity;

/**
 * A width and height in pixels, e.g. the crop area of ImageCropView.
 */
public class Size {
	public int width;
	public int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
