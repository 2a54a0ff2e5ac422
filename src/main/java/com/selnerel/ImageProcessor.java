/*
 * Contract for a bitmap transformation paired with a key prefix.
 */
package com.selnerel;

import android.graphics.Bitmap;

public interface ImageProcessor {

    Bitmap processImage(Bitmap bitmap);

    String getImageKeyPrefix();
}
