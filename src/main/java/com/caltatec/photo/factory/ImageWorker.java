package com.caltatec.photo.factory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.solnevel.framework.util.Trace;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Puts pictures into ImageViews off the main thread: a memory hit is shown at once, otherwise a
 * worker makes the bitmap ({@link #processBitmap}) and the view shows it if it still wants that
 * picture. Each view carries its pending work in its drawable, so a reused view drops the old load.
 */
public abstract class ImageWorker {

    private static final String TAG = "ImageWorker";
    private static final int FADE_IN_TIME = 200;
    private static final int THREADS = 2;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static ExecutorService sExecutor;

    /** The caches; null until addImageCache. */
    public ImageCache mImageCache;
    protected final Resources mResources;
    private boolean mFadeInBitmap = true;

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /**
     * Shows the picture named by data (an image url) in imageView. A null data clears the view.
     */
    public void loadImage(String data, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        if (data == null) {
            cancelWork(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        BitmapDrawable value = mImageCache != null ? mImageCache.getBitmapFromMemCache(data) : null;
        if (value != null) {
            cancelWork(imageView);
            imageView.setImageDrawable(value);
        } else if (cancelPotentialWork(data, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
            imageView.setImageDrawable(new AsyncDrawable(mResources, task));
            task.mFuture = executor().submit(task);
        }
    }

    /**
     * Sets up the caches for the host of fragmentManager and opens the disk folder.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
        mImageCache.openDisk();
    }

    /**
     * Whether a loaded picture fades in over 200 ms (default true).
     */
    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /**
     * Stops the load pending for this view, if any.
     */
    public static void cancelWork(ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            task.cancel();
            Trace.i(TAG, "cancelWork - cancelled work for " + task.mData);
        }
    }

    /**
     * Empties both caches (the files are deleted on a worker thread).
     */
    public void clearCache() {
        final ImageCache cache = mImageCache;
        if (cache != null) {
            cache.clearMemory();
            final long now = System.currentTimeMillis();
            executor().submit(new Runnable() {
                @Override
                public void run() {
                    cache.clearDisk(now);
                }
            });
        }
    }

    /**
     * Stops disk caching until the next addImageCache.
     */
    public void closeCache() {
        if (mImageCache != null) {
            mImageCache.close();
        }
    }

    /**
     * Makes the bitmap for data; runs on a worker thread. Null when it cannot be made.
     */
    protected abstract Bitmap processBitmap(String data);

    /**
     * True when no work for data is pending on the view (earlier work for other data is
     * cancelled); false when the same data is already loading.
     */
    private static boolean cancelPotentialWork(String data, ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            if (data.equals(task.mData)) {
                return false;
            }
            task.cancel();
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getTask();
            }
        }
        return null;
    }

    private static synchronized ExecutorService executor() {
        if (sExecutor == null) {
            sExecutor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ImageWorker-" + mCount.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return sExecutor;
    }

    private void setImageDrawable(ImageView imageView, Drawable drawable) {
        if (mFadeInBitmap) {
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT), drawable});
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * The load of one picture for one view.
     */
    private class BitmapWorkerTask implements Runnable {
        final String mData;
        private final WeakReference<ImageView> mViewRef;
        private volatile boolean mCancelled;
        Future<?> mFuture;

        BitmapWorkerTask(String data, ImageView imageView) {
            mData = data;
            mViewRef = new WeakReference<ImageView>(imageView);
        }

        void cancel() {
            mCancelled = true;
            if (mFuture != null) {
                mFuture.cancel(false);
            }
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            if (mCancelled || attachedView() == null) {
                return;
            }
            Bitmap bitmap = null;
            try {
                bitmap = processBitmap(mData);
            } catch (OutOfMemoryError e) {
                Trace.i(TAG, "out of memory for " + mData);
            }
            if (bitmap == null || mCancelled) {
                return;
            }
            final BitmapDrawable drawable = new BitmapDrawable(mResources, bitmap);
            if (mImageCache != null) {
                mImageCache.addBitmapToCache(mData, drawable);
            }
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = attachedView();
                    if (!mCancelled && imageView != null) {
                        setImageDrawable(imageView, drawable);
                    }
                }
            });
        }

        /**
         * The view, while it still waits for this task.
         */
        private ImageView attachedView() {
            ImageView imageView = mViewRef.get();
            return getBitmapWorkerTask(imageView) == this ? imageView : null;
        }
    }

    /**
     * The placeholder drawable a view shows while its task runs; it remembers the task.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> mTaskRef;

        AsyncDrawable(Resources res, BitmapWorkerTask task) {
            super(res, (Bitmap) null);
            mTaskRef = new WeakReference<BitmapWorkerTask>(task);
        }

        BitmapWorkerTask getTask() {
            return mTaskRef.get();
        }
    }
}
