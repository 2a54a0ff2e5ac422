package com.caltatec.photo.factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.solnevel.framework.util.Trace;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The photo viewer's caches: decoded pictures in memory (an LruCache sized as a share of the heap)
 * and downloaded files in a folder of the app cache dir. One instance per host is kept across
 * configuration changes in a retained fragment.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";
    private static final String RETAIN_TAG = "ImageCache.RetainFragment";
    /** The disk folder is trimmed to 3/4 of this once it grows past it. */
    private static final long DISK_CACHE_SIZE = 20L * 1024 * 1024;

    /**
     * Where and how big the caches are.
     */
    public static class ImageCacheParams {
        /** Memory cache size in kilobytes. */
        int memCacheSize;
        File diskCacheDir;

        /**
         * @param diskCacheDirectoryName folder under the app cache dir for downloaded files
         */
        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
            setMemCacheSizePercent(0.1f);
        }

        /**
         * The memory cache gets this share of the app's maximum heap (0.01 to 0.8).
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private final LruCache<String, BitmapDrawable> mMemoryCache;
    private final File mDiskDir;
    private volatile boolean mDiskOpen;

    private ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                int kb = bitmap == null ? 0 : bitmap.getAllocationByteCount() / 1024;
                return kb == 0 ? 1 : kb;
            }
        };
        mDiskDir = params.diskCacheDir;
    }

    /**
     * The cache kept for this fragment manager's host, made from params the first time.
     */
    static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        RetainFragment retain = (RetainFragment) fragmentManager.findFragmentByTag(RETAIN_TAG);
        if (retain == null) {
            retain = new RetainFragment();
            fragmentManager.beginTransaction().add(retain, RETAIN_TAG).commitAllowingStateLoss();
        }
        ImageCache cache = retain.mCache;
        if (cache == null) {
            cache = new ImageCache(params);
            retain.mCache = cache;
        }
        return cache;
    }

    /**
     * (Re)opens the disk folder; after closeCache no files are read or written until this runs.
     */
    void openDisk() {
        if (!mDiskDir.exists()) {
            mDiskDir.mkdirs();
        }
        mDiskOpen = true;
    }

    public BitmapDrawable getBitmapFromMemCache(String data) {
        if (data == null) {
            return null;
        }
        return mMemoryCache.get(data);
    }

    void addBitmapToCache(String data, BitmapDrawable value) {
        if (data != null && value != null) {
            mMemoryCache.put(data, value);
        }
    }

    /**
     * The file the download of data is kept in, or null while the disk cache is closed.
     */
    File getDiskCacheFile(String data) {
        if (!mDiskOpen || data == null) {
            return null;
        }
        return new File(mDiskDir, hashKey(data));
    }

    /**
     * Called after a file was added: deletes the oldest files once the folder is over its size.
     */
    void trimDisk() {
        File[] files = mDiskDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= DISK_CACHE_SIZE) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long d = a.lastModified() - b.lastModified();
                return d < 0 ? -1 : (d > 0 ? 1 : 0);
            }
        });
        for (File f : files) {
            if (total <= DISK_CACHE_SIZE * 3 / 4) {
                break;
            }
            long size = f.length();
            if (f.delete()) {
                total -= size;
            }
        }
    }

    /**
     * Empties the memory cache.
     */
    void clearMemory() {
        mMemoryCache.evictAll();
    }

    /**
     * Deletes the downloaded files last written before the given time (files a reopened cache
     * writes meanwhile stay).
     */
    void clearDisk(long before) {
        File[] files = mDiskDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.lastModified() <= before && !f.delete()) {
                    Trace.i(TAG, "cannot delete " + f);
                }
            }
        }
    }

    /**
     * Stops disk use; the memory cache stays.
     */
    void close() {
        mDiskOpen = false;
    }

    private static String hashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        } catch (java.io.UnsupportedEncodingException e) {
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * A fragment without a view, kept across configuration changes, that holds the cache.
     */
    public static class RetainFragment extends Fragment {
        ImageCache mCache;

        public RetainFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
