/*
 * Maps the extension after the last dot in a URI's encoded path to a MIME type, case-sensitively:
 * only mp4 and jpg match, and any other extension gives null.
 */
package com.caltatec.util;

import android.net.Uri;

public class ExtUtil {
	public static String getMimeType(Uri uri) {
		String encodedPath = uri.getEncodedPath();
		String extension = encodedPath.substring(encodedPath.lastIndexOf(".")
				+ 1);
		if ("mp4".equals(extension)) {
			return "video/mp4";
		} else if ("jpg".equals(extension)) {
			return "image/jpeg";
		} else {
			return null;
		}
	}
}
