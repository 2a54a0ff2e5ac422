package com.selnerel.view;

import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.caltatec.MyApp;
import com.selnerel.BitmapUtil;
import com.solnevel.framework.util.Trace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads one image off the main thread and reports to its callback on the main thread.
 * <p>
 * The address is an http(s) url, a local path or file:// / content:// uri, and may end in
 * {@link #LOCAL_SUFFIX} (a local picture shown as a thumbnail: decoded only as big as the view
 * asks) or {@link #BLUR_SUFFIX} (the picture is shown blurred, for locked profiles). Results are
 * kept in memory (an LruCache, whose evicted entries move to the app's soft ImageCache) and
 * downloads on disk (Config's save path when it is set and on, else the app cache dir).
 */
public class ImageRequest {

    public interface ImageRequestCallback {
        void onImageRequestStarted(ImageRequest request);

        void onImageRequestFailed(ImageRequest request, Throwable throwable);

        void onImageRequestEnded(ImageRequest request, Bitmap image);

        void onImageRequestCancelled(ImageRequest request);
    }

    /** Appended to a local file path: decode it as a thumbnail of the view's size. */
    public static final String LOCAL_SUFFIX = "_HHH";
    /** Appended to an image address: show the picture blurred. */
    public static final String BLUR_SUFFIX = "_G_";

    private static final String TAG = "ImageRequest";
    private static final int THREADS = 3;
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    /** Disk cache in the app cache dir is trimmed to TRIM_TO once it grows past DISK_MAX. */
    private static final long DISK_MAX = 40L * 1024 * 1024;
    private static final long DISK_TRIM_TO = 30L * 1024 * 1024;
    private static final int WRITES_PER_TRIM = 20;
    /** The blur works on a copy whose longer side is this many pixels. */
    private static final int BLUR_SIDE = 120;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final AtomicInteger sWrites = new AtomicInteger();
    private static ExecutorService sExecutor;
    private static LruCache<String, Bitmap> sMemory;

    private final String mUrl;
    private final ImageRequestCallback mCallback;
    private final com.selnerel.ImageProcessor mProcessor;
    private final BitmapFactory.Options mOptions;
    private int mMaxWidth;
    private int mMaxHeight;
    private volatile boolean mCancelled;
    private final AtomicBoolean mFinished = new AtomicBoolean();
    private Future<?> mFuture;

    /**
     * @param callback  may be null: the image is then only fetched into the caches
     * @param processor may be null
     * @param options   decode options (config, dither, densities); may be null. They are copied,
     *                  so one instance may serve several requests.
     */
    public ImageRequest(String url, ImageRequestCallback callback, com.selnerel.ImageProcessor processor,
                        BitmapFactory.Options options) {
        mUrl = url;
        mCallback = callback;
        mProcessor = processor;
        mOptions = options;
    }

    /**
     * Bounds the decoded size (a side of 0 is bounded by the screen). Used for thumbnails; the
     * bound is part of the cache key.
     */
    void setMaxSize(int width, int height) {
        mMaxWidth = Math.max(0, width);
        mMaxHeight = Math.max(0, height);
    }

    /**
     * Starts the load. A picture already in memory is reported at once; otherwise it is read on a
     * worker thread and reported on the main thread.
     */
    public void load(Context context) {
        if (context == null || TextUtils.isEmpty(mUrl)) {
            deliverStarted();
            finish(null, new IllegalArgumentException(context == null ? "no context" : "empty image address"));
            return;
        }
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final String key = cacheKey();
        Bitmap cached = memoryGet(app, key);
        deliverStarted();
        if (cached != null) {
            finish(cached, null);
            return;
        }
        mFuture = executor().submit(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                if (mCancelled) {
                    finish(null, null);
                    return;
                }
                try {
                    Bitmap bitmap = fetch(app);
                    if (bitmap == null) {
                        throw new IOException("not a picture: " + mUrl);
                    }
                    memoryPut(app, key, bitmap);
                    finish(bitmap, null);
                } catch (Throwable t) {
                    // OutOfMemoryError too: the view shows its default instead.
                    finish(null, t);
                }
            }
        });
    }

    /**
     * Stops the request; its callback then gets onImageRequestCancelled instead of a result.
     */
    public void cancel() {
        mCancelled = true;
        if (mFuture != null && mFuture.cancel(false)) {
            // It never ran, so no worker will report.
            finish(null, null);
        }
    }

    private String cacheKey() {
        String key = mUrl;
        if (mProcessor != null && mProcessor.getImageKeyPrefix() != null) {
            key = mProcessor.getImageKeyPrefix() + key;
        }
        if (mMaxWidth > 0 || mMaxHeight > 0) {
            key = key + "@" + mMaxWidth + "x" + mMaxHeight;
        }
        return key;
    }

    private void deliverStarted() {
        if (mCallback == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mCallback.onImageRequestStarted(ImageRequest.this);
            }
        });
    }

    /**
     * Reports once: cancelled, failed (error set) or ended (bitmap set).
     */
    private void finish(final Bitmap bitmap, final Throwable error) {
        if (mCallback == null) {
            mFinished.set(true);
            if (error != null) {
                Trace.i(TAG, "prefetch of " + mUrl + " failed: " + error);
            }
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!mFinished.compareAndSet(false, true)) {
                    return;
                }
                if (mCancelled) {
                    mCallback.onImageRequestCancelled(ImageRequest.this);
                } else if (bitmap != null) {
                    mCallback.onImageRequestEnded(ImageRequest.this, bitmap);
                } else {
                    Throwable t = error != null ? error : new IOException("no picture for " + mUrl);
                    Trace.i(TAG, "load of " + mUrl + " failed: " + t);
                    mCallback.onImageRequestFailed(ImageRequest.this, t);
                }
            }
        });
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            sMainHandler.post(r);
        }
    }

    private static synchronized ExecutorService executor() {
        if (sExecutor == null) {
            sExecutor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ImageRequest-" + mCount.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return sExecutor;
    }

    // ---------------------------------------------------------------- memory

    private static synchronized LruCache<String, Bitmap> memory(Context app) {
        if (sMemory == null) {
            int max = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
            sMemory = new LruCache<String, Bitmap>(max) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }

                @Override
                protected void entryRemoved(boolean evicted, final String key, final Bitmap oldValue,
                                            Bitmap newValue) {
                    if (!evicted) {
                        return;
                    }
                    // Evicted pictures stay reachable through the soft cache while memory allows.
                    // The soft cache is a plain map that the app flushes on the main thread, so it
                    // is only touched there.
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            ImageCache soft = softCache();
                            if (soft != null) {
                                soft.put(key, oldValue);
                            }
                        }
                    });
                }
            };
            app.registerComponentCallbacks(new ComponentCallbacks2() {
                @Override
                public void onTrimMemory(int level) {
                    if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                        sMemory.evictAll();
                    } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                        sMemory.trimToSize(sMemory.maxSize() / 2);
                    }
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                }

                @Override
                public void onLowMemory() {
                    sMemory.evictAll();
                }
            });
        }
        return sMemory;
    }

    /**
     * The app-wide soft cache, or null before the application object exists.
     */
    private static ImageCache softCache() {
        return MyApp.gApp != null ? ImageCache.from(MyApp.gApp) : null;
    }

    private static Bitmap memoryGet(Context app, String key) {
        LruCache<String, Bitmap> memory = memory(app);
        Bitmap bitmap = memory.get(key);
        if (bitmap == null) {
            ImageCache soft = Looper.myLooper() == Looper.getMainLooper() ? softCache() : null;
            if (soft != null) {
                bitmap = soft.get(key);
                if (bitmap != null) {
                    soft.remove(key);
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    memory.put(key, bitmap);
                }
            }
        }
        if (bitmap != null && bitmap.isRecycled()) {
            memory.remove(key);
            return null;
        }
        return bitmap;
    }

    private static void memoryPut(Context app, String key, Bitmap bitmap) {
        memory(app).put(key, bitmap);
    }

    // ---------------------------------------------------------------- fetching

    private Bitmap fetch(Context app) throws IOException {
        String address = mUrl;
        boolean blur = false;
        boolean thumbnail = false;
        if (address.endsWith(BLUR_SUFFIX)) {
            blur = true;
            address = address.substring(0, address.length() - BLUR_SUFFIX.length());
        }
        if (address.endsWith(LOCAL_SUFFIX)) {
            thumbnail = true;
            address = address.substring(0, address.length() - LOCAL_SUFFIX.length());
        }
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        int screen = Math.max(dm.widthPixels, dm.heightPixels);
        int maxW = mMaxWidth;
        int maxH = mMaxHeight;
        if (maxW <= 0 && maxH <= 0) {
            // A thumbnail with no view size yet: a third of the screen, as the photo grids use.
            int side = thumbnail ? Math.min(dm.widthPixels, dm.heightPixels) / 3 : screen;
            maxW = side;
            maxH = side;
        }

        Bitmap bitmap;
        Uri uri = Uri.parse(address);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            File file = diskFile(app, address);
            if (!file.isFile() || file.length() == 0) {
                download(address, file);
                if (isInAppCache(app, file) && sWrites.incrementAndGet() % WRITES_PER_TRIM == 0) {
                    trimDisk(file.getParentFile());
                }
            }
            if (mCancelled) {
                return null;
            }
            bitmap = decodeFile(file.getAbsolutePath(), maxW, maxH);
            if (bitmap == null) {
                // A broken download: fetch it again next time.
                file.delete();
            }
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            bitmap = decodeContent(app, uri, maxW, maxH);
        } else {
            String path = "file".equals(scheme) ? uri.getPath() : address;
            if (!new File(path).isFile()) {
                throw new FileNotFoundException("no image at " + address);
            }
            bitmap = decodeFile(path, maxW, maxH);
            bitmap = BitmapUtil.rotateBitmap(bitmap, BitmapUtil.getExifAngle(path));
        }
        if (bitmap == null || mCancelled) {
            return bitmap;
        }
        if (blur) {
            bitmap = blur(bitmap);
        }
        if (mProcessor != null) {
            bitmap = mProcessor.processImage(bitmap);
        }
        return bitmap;
    }

    private BitmapFactory.Options decodeOptions() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        if (mOptions != null) {
            o.inPreferredConfig = mOptions.inPreferredConfig;
            o.inDither = mOptions.inDither;
            o.inScaled = mOptions.inScaled;
            o.inDensity = mOptions.inDensity;
            o.inTargetDensity = mOptions.inTargetDensity;
            o.inScreenDensity = mOptions.inScreenDensity;
            o.inMutable = mOptions.inMutable;
            o.inPremultiplied = mOptions.inPremultiplied;
        }
        return o;
    }

    private Bitmap decodeFile(String path, int maxW, int maxH) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options o = decodeOptions();
        o.inSampleSize = BitmapUtil.sampleSize(bounds.outWidth, bounds.outHeight, maxW, maxH);
        return BitmapFactory.decodeFile(path, o);
    }

    private Bitmap decodeContent(Context app, Uri uri, int maxW, int maxH) throws IOException {
        ContentResolver resolver = app.getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("cannot open " + uri);
        }
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options o = decodeOptions();
        o.inSampleSize = BitmapUtil.sampleSize(bounds.outWidth, bounds.outHeight, maxW, maxH);
        in = resolver.openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("cannot open " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, o);
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------- disk

    /**
     * Where the download of address is kept: Config's save path when the app set one and saving is
     * on, else the "images" folder of the app cache dir.
     */
    private static File diskFile(Context app, String address) {
        String name = md5(address);
        Config.IPathConfig config = Config.getPathConfig();
        if (config != null && config.isSaveImage()) {
            try {
                String path = config.getSaveImagePath(name);
                if (!TextUtils.isEmpty(path)) {
                    return new File(path);
                }
            } catch (FileNotFoundException e) {
                Trace.i(TAG, "save path unavailable, using the cache dir: " + e.getMessage());
            }
        }
        return new File(new File(app.getCacheDir(), "images"), name);
    }

    private static boolean isInAppCache(Context app, File file) {
        File parent = file.getParentFile();
        return parent != null && parent.equals(new File(app.getCacheDir(), "images"));
    }

    private void download(String address, File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File tmp = new File(dir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + address);
            }
            in = connection.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (mCancelled) {
                    throw new IOException("cancelled");
                }
                out.write(buffer, 0, read);
            }
            out.close();
            out = null;
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot store " + file);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            connection.disconnect();
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * Deletes the oldest files of the cache folder until it is under DISK_TRIM_TO, once it has
     * grown past DISK_MAX.
     */
    private static void trimDisk(File dir) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= DISK_MAX) {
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
            if (total <= DISK_TRIM_TO) {
                break;
            }
            long size = f.length();
            if (f.delete()) {
                total -= size;
            }
        }
    }

    static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(s.hashCode());
        } catch (java.io.UnsupportedEncodingException e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    // ---------------------------------------------------------------- blur

    /**
     * A strongly blurred, small copy of the picture (three box-blur passes, close to a Gaussian);
     * the view scales it up.
     */
    private static Bitmap blur(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        float scale = Math.min(1f, (float) BLUR_SIDE / Math.max(w, h));
        int sw = Math.max(1, Math.round(w * scale));
        int sh = Math.max(1, Math.round(h * scale));
        Bitmap small = Bitmap.createScaledBitmap(source, sw, sh, true);
        if (small.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap copy = small.copy(Bitmap.Config.ARGB_8888, true);
            if (small != source) {
                small.recycle();
            }
            small = copy;
        }
        int[] pixels = new int[sw * sh];
        small.getPixels(pixels, 0, sw, 0, 0, sw, sh);
        int radius = Math.max(2, Math.max(sw, sh) / 12);
        int[] tmp = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, sw, sh, radius, true);
            boxBlur(tmp, pixels, sw, sh, radius, false);
        }
        Bitmap out = Bitmap.createBitmap(pixels, sw, sh, Bitmap.Config.ARGB_8888);
        if (small != source) {
            small.recycle();
        }
        return out;
    }

    /**
     * One running-sum box blur along rows (horizontal) or columns, edges clamped.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int window = r * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[index(line, clamp(i, length), w, horizontal)];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, w, horizontal)] = ((a / window) << 24) | ((red / window) << 16)
                        | ((green / window) << 8) | (blue / window);
                int pOut = in[index(line, clamp(i - r, length), w, horizontal)];
                int pIn = in[index(line, clamp(i + r + 1, length), w, horizontal)];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                green += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                blue += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
