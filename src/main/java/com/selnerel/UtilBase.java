/*
 * Loads an image from a URL into an ImageView. It first checks a synchronized in-memory map of
 * soft references, and on a miss runs an AsyncTask. For non-HTTPS URLs the background step tries
 * the file already on disk. If that yields nothing, it downloads the stream, writes it to disk
 * through UtilImage.saveImage and decodes the saved file. Each decoded bitmap goes into the shared
 * map under its URL, where later calls reuse it until the garbage collector clears it. The bitmap
 * is set on the view in onPostExecute.
 */
package com.selnerel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片加载工具
 */
public enum UtilBase {

    /**
     * The single enum constant gives one loader and one bitmap map per process.
     */
    INSTANCE;

    /**
     * Keyed by the full URL string. It is synchronized because background tasks put entries while
     * the calling thread reads them. A key can be present while its SoftReference already returns
     * null after collection.
     */
    private final Map<String, SoftReference<Bitmap>> mCacheImgs = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    //加载图片到指定的imageview
    public void loadImg(String mUrl, int mType, ImageView mView) {
        if (!TextUtils.isEmpty(mUrl) && mView != null) {
            Bitmap bitmap = null;
            // A present key whose bitmap was collected leaves bitmap null, so the request falls
            // through to the background load.
            if (mCacheImgs.containsKey(mUrl)) {
                bitmap = mCacheImgs.get(mUrl).get();
            }
            if (bitmap != null) {
                mView.setImageBitmap(bitmap);
            } else {
                if (mView.getBackground() == null) {
                }
                // Each miss starts its own task, so two calls for the same URL both load it.
                new ImgTask().execute(new PhotoToLoad(mUrl, mView, mType));
            }
        }
    }

    private class PhotoToLoad {
        public String url;
        public int mType;
        public ImageView imageView;

        public PhotoToLoad(String url, ImageView imageView, int type) {
            this.url = url;
            this.mType = type;
            this.imageView = imageView;
        }
    }

    /**
     * An inner class, so it can reach the enum's map and downloadBitmap. photoToLoad is kept from
     * doInBackground so onPostExecute knows which view to update.
     */
    class ImgTask extends AsyncTask<PhotoToLoad, Void, Bitmap> {

        PhotoToLoad photoToLoad;

        @Override
        protected Bitmap doInBackground(PhotoToLoad... arg0) {
            photoToLoad = arg0[0];
            Bitmap bmp = downloadBitmap(photoToLoad);
            if (bmp != null) {
                mCacheImgs.put(photoToLoad.url, new SoftReference<>(bmp));
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // A null result leaves the view as it was.
                photoToLoad.imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * decode bitmap
     * @param f
     */
    private Bitmap decodeFile(File f) {
        Bitmap bitmap = null;
        try {
            // decode dimension
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only pass reads the size without allocating pixels. The stream is consumed,
            // so a second stream is opened for the real decode.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);
            // find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE = 100;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Halves the size while both halves stay at least 100. For example, 800x600 gives
            // 400x300 (scale 2), then 200x150 (scale 4). At that point 150/2 = 75 is below 100, so
            // scale stays 4 and the decode is about 200x150.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
        }
        return bitmap;
    }

    public Bitmap getImgFromCache(PhotoToLoad loder) {
        File mFile = UtilImage.getImgFile(loder.url, loder.mType);
        Bitmap bitmap;
        // Decodes the stored file at full size. A missing or undecodable file gives null, and
        // nothing is cached.
        if (mFile.exists() && ((bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath())) != null)) {
            mCacheImgs.put(loder.url, new SoftReference<>(bitmap));
            return bitmap;
        }
        return null;
    }

    /*
        取指定网址图片
     */
    private Bitmap downloadBitmap(PhotoToLoad loder) {
        Bitmap bitmap = null;
        // HTTPS URLs skip the disk copy and are always downloaded. Any other URL is tried from
        // disk first.
        if(!URLUtil.isHttpsUrl(loder.url)) {
            bitmap = getImgFromCache(loder);
        }
        if (bitmap == null) {
            try {
                URL mUrl = new URL(loder.url);
                URLConnection connection = mUrl.openConnection();
                // Connect timeout is 25 s and read timeout 90 s. Exceeding either throws an
                // IOException, which is caught below and yields null.
                connection.setConnectTimeout(25 * 1000);
                connection.setReadTimeout(90 * 1000);
                InputStream mIs = connection.getInputStream();

                File mFile;

                try {
                    // The stream is saved to disk before decoding, so the file can serve later
                    // non-HTTPS requests. The finally block closes the stream whether saving works
                    // or not.
                    if ((mFile = UtilImage.saveImage(mIs, loder.mType, loder.url)) != null && (bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath()))!=null) {
                        mCacheImgs.put(loder.url, new SoftReference<>(bitmap));
                        return bitmap;
                    }
                } finally {
                    mIs.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached when saving or decoding fails or an exception was caught.
            bitmap = null;
        }
        return bitmap;
    }

}
