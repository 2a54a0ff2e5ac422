package com.caltatec.photo.library;

import android.graphics.Bitmap;

/**
 * A bitmap with the rotation (a multiple of 90 degrees) it is shown at, under the name the photo
 * viewer uses. It is com.selnerel.RotateBitmap, the one implementation both viewers share.
 */
public class RotateBitmap extends com.selnerel.RotateBitmap {

	public RotateBitmap(Bitmap bitmap, int rotation) {
		super(bitmap, rotation);
	}
}
