/*
 * Caches bitmaps by URL through soft references and drops an entry once a read finds its bitmap
 * collected. from() returns the instance held by the app rather than creating one. Each
 * constructed cache registers with MyApp, so a low-memory callback empties it through flush(). The
 * HashMap has no locking of its own.
 */
package com.selnerel.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.caltatec.MyApp;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache implements MyApp.OnLowMemoryListener {

	private final HashMap<String, SoftReference<Bitmap>> mSoftCache = new HashMap<String, SoftReference<Bitmap>>();

	public static ImageCache from(Context context) {
		return MyApp.gApp.getImageCache();
	}

	public ImageCache(Context context) {
		
		MyApp.gApp.registerOnLowMemoryListener(this);
	}

	public Bitmap get(String url) {
		SoftReference<Bitmap> ref = mSoftCache.get(url);
		Bitmap result;
		if (ref == null) {
			result = null;
		} else {
			result = ref.get();
			if (result == null) {
				// Removes the dead entry so the map does not keep keys whose bitmap is gone.
				mSoftCache.remove(url);
			}
		}

		return result;
	}

	public void put(String url, Bitmap bitmap) {
		mSoftCache.put(url, new SoftReference<Bitmap>(bitmap));
	}

	public void flush() {
		mSoftCache.clear();
	}

	public void remove(String url) {
		SoftReference<Bitmap> ref = mSoftCache.get(url);
		mSoftCache.remove(url);
		// Clears the removed reference, so the bitmap is no longer reachable through it.
		if (ref != null) {
			ref.clear();
		}
	}

	@Override
	public void onLowMemoryReceived() {
		flush();
	}

}
