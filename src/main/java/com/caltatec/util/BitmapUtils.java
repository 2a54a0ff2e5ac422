/*
 * Shrinks bitmaps to fit within a maximum width and height while keeping their aspect ratio,
 * downloads and decodes a bitmap from a network address, and empties a map of weakly held bitmaps.
 * Neither scaling method enlarges an image: a bitmap already inside both limits comes back as the
 * same object, and a null input gives null. The download picks one of two HTTP helpers by the
 * BooleanPools.mIsNew flag.
 */
package com.caltatec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.caltatec.consts.BooleanPools;
import com.caltatec.util.net.GetRequest;
import com.caltatec.util.net.HttpUrlHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class BitmapUtils {

	/**
	 * resizeBitmap: resize the bitmap with the scaling of the picture
	 */
	public static Bitmap resizeBitmap(Bitmap inputBitmap, int maxWidth,
			int maxHeight) {
		if (inputBitmap == null)
			return null;
		Bitmap outputBitmap = inputBitmap;
		int origWidth = inputBitmap.getWidth();
		int origHeight = inputBitmap.getHeight();
		int desiredWidth = origWidth, desiredHeight = origHeight;
		boolean needResize = false;
		// Resizing starts only when either side exceeds its limit, so a 300x200 image with limits
		// 400x400 is returned unchanged.
		if (origWidth > maxWidth || origHeight > maxHeight) {
			needResize = true;
			// Images are scaled by width when that needs the smaller ratio, and otherwise by
			// height, so both limits hold. For example, 800x600 with limits 400x400 gives ratio 0.5
			// and 400x300.
			if ((float) maxWidth / origWidth < (float) maxHeight / origHeight) {
				// 按宽度缩放
				float ratio = (float) maxWidth / origWidth;
				desiredWidth = maxWidth;
				desiredHeight = (int) (origHeight * ratio);
			} else {
				// 按高度缩放
				float ratio = (float) maxHeight / origHeight;
				desiredHeight = maxHeight;
				desiredWidth = (int) (origWidth * ratio);
			}
		}
		if (needResize) {
			outputBitmap = Bitmap.createScaledBitmap(inputBitmap,
					desiredWidth, desiredHeight, true);
			if (!inputBitmap.isRecycled()) {
			}
		}
		return outputBitmap;
	}
	
	public static Bitmap scaleBitmap(Bitmap inputBitmap, int maxWidth,
			int maxHeight) {
		if (inputBitmap == null)
			return null;
		Bitmap outputBitmap = inputBitmap;
		int origWidth = inputBitmap.getWidth();
		int origHeight = inputBitmap.getHeight();
		int desiredWidth = origWidth, desiredHeight = origHeight;
		boolean needResize = false;
		if (origWidth > maxWidth || origHeight > maxHeight) {
			needResize = true;
			float ratioWidth = (float) maxWidth / origWidth;
			float ratioHeight= (float) maxHeight / origHeight;
			// Taking the smaller ratio gives the same fit as resizeBitmap: 1000x500 with limits
			// 400x400 gives ratios 0.4 and 0.8, so 0.4 is used and the result is 400x200.
			float ratio = Math.min(ratioWidth, ratioHeight);
			// The int casts truncate, so a very thin image such as 1000x1 with limits 100x100 gets
			// a height of 0, which is not a usable bitmap size.
			desiredWidth = (int) (origWidth * ratio);
			desiredHeight=(int)(origHeight*ratio);
		}
		if (needResize) {
			outputBitmap = Bitmap.createScaledBitmap(inputBitmap,
					desiredWidth, desiredHeight, true);
			if (!inputBitmap.isRecycled()) {
			}
		}
		return outputBitmap;
	}

	/**
	 * pathStr:图片的网络地址
	 * */
	public static Bitmap loadFromUri(String pathStr) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		

		HashMap<String, WeakReference<Bitmap>> mPhotoWeak = new HashMap<String, WeakReference<Bitmap>>();
		Bitmap mdegBitmap = null;
		InputStream inputStream = null;
		boolean closeInputStream = false;
		HttpURLConnection mConnection = null;
		BufferedInputStream buff = null;
		boolean closeBuff = false;
		try {
			// When BooleanPools.mIsNew is false the request goes through
			// HttpUtil.doHttpGetRequest; otherwise a GetRequest is sent through
			// HttpUrlHelper.getData. Either helper may give a null connection.
			if (!BooleanPools.mIsNew) {
				mConnection = HttpUtil.doHttpGetRequest(null, pathStr);
			} else {
				GetRequest request = new GetRequest(pathStr);
				mConnection = HttpUrlHelper.getData(request);
			}
			if (mConnection != null) {
				inputStream = mConnection.getInputStream();
				// An inSampleSize of 1 decodes every pixel, so a large image is loaded at full
				// size.
				options.inSampleSize = 1;
				// inputStream 为获取的URL的输入流
				mdegBitmap = BitmapFactory
						.decodeStream(inputStream, null, options);

				mPhotoWeak.put(pathStr, new WeakReference<Bitmap>(mdegBitmap));
			} else {
				closeInputStream = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (inputStream != null) {
				inputStream.close();
			}
			if (mConnection != null) {
				mConnection.disconnect();
			}

			if (closeBuff) {
				buff.close();
			}
		}

		// With no connection the method returns mdegBitmap, which is still null. Otherwise it
		// reads the bitmap back through the weak reference, which yields null if the fetch or
		// decode threw before the put or if decodeStream produced no bitmap.
		if (closeInputStream) {
			return mdegBitmap;
		} else {
			WeakReference<Bitmap> ref = mPhotoWeak.get(pathStr); // WeakReference中得到Bitmap变量
			return ref == null ? null : ref.get();
		}

	}

	public static void recycleAllBitMap(
			HashMap<String, WeakReference<Bitmap>> imgesCache) {

		if (imgesCache != null) {
			try {
				// Copying the keys into an array first lets the loop remove entries without the
				// ConcurrentModificationException that removing while iterating the key set would
				// raise. An exception part-way through leaves the remaining entries in the map.
				Object[] keys = imgesCache.keySet().toArray();
				int len = keys.length;
				for (int i = len - 1; i >= 0; i--) {
					WeakReference<Bitmap> bitmap = imgesCache
							.remove(keys[i]);
					if (bitmap != null) {
						Bitmap bit = bitmap.get();
						if (bit != null && !bit.isRecycled()) {
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
