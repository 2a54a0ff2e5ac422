package com.caltatec.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.caltatec.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Loads a remote photo for the album viewer, decoded no larger than needed for the screen.
 */
public class ImageLoader {

	/**
	 * Downloads the image at url and decodes it with a power-of-two sample size, chosen so the
	 * result is less than twice the display (displayWidth x displayHeight) in each direction.
	 * imgWidth/imgHeight are the photo's size as the server reported it; they are used only when
	 * the image's own size cannot be read. Returns null when the image cannot be loaded.
	 */
	public static Bitmap loadFromUri(String url, int displayWidth, int displayHeight, int imgWidth,
			int imgHeight) throws IOException {
		HttpURLConnection conn = HttpUtil.doHttpGetRequest(null, url);
		if (conn == null) {
			return null;
		}
		byte[] data;
		try {
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				data = out.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		int width = bounds.outWidth > 0 ? bounds.outWidth : imgWidth;
		int height = bounds.outHeight > 0 ? bounds.outHeight : imgHeight;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize(width, height, displayWidth, displayHeight);
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
		int sample = 1;
		if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0) {
			return sample;
		}
		while (width / sample >= maxWidth * 2 || height / sample >= maxHeight * 2) {
			sample *= 2;
		}
		return sample;
	}
}
