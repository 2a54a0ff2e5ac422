/*
 * Fetches bitmaps by URL on the calling thread, decodes them at half width and height, and keeps
 * them in a process-wide map of soft references keyed by URL. loadDrawable answers from that map
 * while the bitmap is still reachable. Otherwise it downloads the image again and hands the new
 * bitmap to the optional callback.
 */
package com.caltatec.nearby;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class AsyncImageLoader {
	/**
	 * Created by the first constructor call, so an instance must exist before loadDrawable runs.
	 */
	private static HashMap<String, SoftReference<Bitmap>> imageCache;

	public AsyncImageLoader() {
		if (imageCache == null) {
			imageCache = new HashMap<String, SoftReference<Bitmap>>();
		}
	}

	public static Bitmap loadDrawable(final String imageUrl,final ImageCallback imageCallback){
		
		if(imageCache.containsKey(imageUrl))
		{
			SoftReference<Bitmap> softReference=imageCache.get(imageUrl);
			Bitmap bitmap=softReference.get();
			// A cleared reference, or a cached failed load holding null, falls through to a fresh
			// download.
			if(bitmap!=null)
			{
				return bitmap;
			}
		}
		Bitmap bitmap = loadImageFromUrl(imageUrl);
		imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));

		// The callback runs only after a download, not on a cache hit, and it may receive null if
		// the download failed.
		if (imageCallback != null) {
			imageCallback.imageLoaded(bitmap, imageUrl);
		}
		return bitmap;
	}

	public static Bitmap loadImageFromUrl(String url) {
		URL m;
		InputStream i = null;
		Bitmap bitmap = null;
		try {
			m = new URL(url);
			i = (InputStream) m.getContent();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// A sample size of 2 halves each dimension, so a 400×300 image decodes to 200×150.
			opt.inSampleSize = 2;
			bitmap = BitmapFactory.decodeStream(i, null, opt);
			i.close();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (i != null) {
				try {
					i.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Returns null on any failure, since every exception is caught and printed.
		return bitmap;
	}

	public static Bitmap loadImageFromInputStream(InputStream in)
	{
		Bitmap img = null;  
	    try {  
	    	BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 2;
			img = BitmapFactory.decodeStream(in,null,opt);
	        // The caller's stream is closed here.
	        in.close();  
	    }catch (Exception e){  
	        e.printStackTrace();  
	    }  
	    return img;
	}
	
	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, String imageUrl);
	}

}
