package com.selnerel.view;

/**
 * The processor type the image requests of this package take. It is the one in the parent package
 * ({@link com.selnerel.ImageProcessor}): a processed bitmap plus a key prefix, so a processed
 * image is cached apart from the plain one.
 */
public interface ImageProcessor extends com.selnerel.ImageProcessor {
}
