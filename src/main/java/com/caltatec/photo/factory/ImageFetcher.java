package com.caltatec.photo.factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.selnerel.BitmapUtil;
import com.solnevel.framework.util.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageWorker for photo urls: downloads each picture into the disk cache (or a temporary file
 * when there is none) and decodes it no smaller than needed for imageSize x imageSize.
 */
public class ImageFetcher extends ImageWorker {

    private static final String TAG = "ImageFetcher";
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private final Context mContext;
    private final int mImageWidth;
    private final int mImageHeight;

    /**
     * @param imageSize the side, in pixels, pictures are decoded for
     */
    public ImageFetcher(Context context, int imageSize) {
        super(context);
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mImageWidth = imageSize;
        mImageHeight = imageSize;
    }

    @Override
    protected Bitmap processBitmap(String data) {
        Uri uri = Uri.parse(data);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            // A local picture (path or file:// uri) is decoded where it is.
            String path = "file".equals(scheme) ? uri.getPath() : data;
            return decode(path);
        }
        File file = mImageCache != null ? mImageCache.getDiskCacheFile(data) : null;
        boolean temporary = file == null;
        try {
            if (temporary) {
                file = File.createTempFile("fetch", null, mContext.getCacheDir());
            }
            if (temporary || !file.isFile() || file.length() == 0) {
                if (!download(data, file)) {
                    file.delete();
                    return null;
                }
                if (!temporary) {
                    mImageCache.trimDisk();
                }
            }
            Bitmap bitmap = decode(file.getAbsolutePath());
            if (bitmap == null && !temporary) {
                // Not a picture: fetch it again next time.
                file.delete();
            }
            return bitmap;
        } catch (IOException e) {
            Trace.i(TAG, "processBitmap - " + e);
            return null;
        } finally {
            if (temporary && file != null) {
                file.delete();
            }
        }
    }

    private Bitmap decode(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = BitmapUtil.sampleSize(bounds.outWidth, bounds.outHeight, mImageWidth, mImageHeight);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the body of the url to file; false on any failure or a status other than 200.
     */
    private boolean download(String urlString, File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File tmp = null;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Trace.i(TAG, "download - HTTP " + connection.getResponseCode() + " for " + urlString);
                return false;
            }
            in = connection.getInputStream();
            // A file of its own, as two views may fetch the same url at once.
            tmp = File.createTempFile(file.getName(), ".part", dir);
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            out = null;
            if (file.exists()) {
                file.delete();
            }
            return tmp.renameTo(file);
        } catch (IOException e) {
            Trace.i(TAG, "download - " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
            if (tmp != null && tmp.exists()) {
                tmp.delete();
            }
        }
    }
}
