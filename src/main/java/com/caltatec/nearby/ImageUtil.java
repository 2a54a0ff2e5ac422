/*
 * Loads images for list-style screens by checking, in order, an in-memory map of soft references,
 * PNG files under Common.mCachePath/profile, and a background HTTP download. getCachedImg returns
 * the real drawable if memory or disk has it; otherwise it returns a default drawable and calls
 * loadImage. ImageDownloadTask then rounds the corners, writes the file, fills the memory map and
 * passes view tags to a handler, which can run ImageViewRefreshTask to set the bitmap on the
 * tagged ImageViews. The static maps are shared by every call, and mTaskCache is read and written
 * under the class lock.
 */
package com.caltatec.nearby;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.caltatec.Common;
import com.caltatec.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class ImageUtil {

    /**
     * Builds the tag that marks a view for one url and position: url "img" with position 3 gives
     * "img_3", and a null url gives "null_3".
     */
    public static String getTagFromUrl(String url, int position) {

        return new StringBuilder(String.valueOf(url)).append("_").append(position).toString();
    }

    /**
     * 图片加载
     * 
     * @param context
     * @param url
     * @param handler
     * @return
     */
    public static Drawable getCachedImg(Context context, String id, String url, int defaultImgResId,
            int position, ImageDownloadTask.ImgResultHandler handler) {
        Drawable result = null;
        Drawable defaultResult = null;
        SoftReference<Drawable> resultRef = null;
        // Default images are cached by their resource id as a string; on first use, or after the
        // soft reference is cleared, the resource is decoded again.
        resultRef = mDefaultImgCache.get(String.valueOf(defaultImgResId));
        if (null != resultRef) {
            defaultResult = resultRef.get();
        }

        if (defaultResult == null) {
            Drawable drawable = new FastBitmapDrawable(BitmapFactory.decodeResource(context.getResources(),
                    defaultImgResId));
            mDefaultImgCache.put(String.valueOf(defaultImgResId), new SoftReference<Drawable>(drawable));
            defaultResult = drawable;
        }
        // The memory cache is keyed by id, not by url, so two urls with the same id share one
        // entry.
        if (null != (resultRef = mImgCache.get(id))) {
            result = resultRef.get();
        }

        // A null result means the id was never cached or the garbage collector cleared the
        // reference, so the disk file is tried before the network.
        if (result == null) {
            Bitmap bitmap = loadLocalImg(context, id);
            if (bitmap != null) {
                result = new FastBitmapDrawable(bitmap);
            } else {
                result = NULL_DRAWABLE;
                loadImage(context, url, id, position, handler);
            }
            mImgCache.put(id, new SoftReference<Drawable>(result));

        } else if (result == NULL_DRAWABLE) {
            loadImage(context, url, id, position, handler);

        }

        // Until onPostExecute replaces the marker, callers get the default image.
        return (result == NULL_DRAWABLE) ? defaultResult : result;
    }

    /**
     * Maps id to a soft reference so images can be reclaimed under memory pressure; a value may be
     * the NULL_DRAWABLE marker.
     */
    private static final HashMap<String, SoftReference<Drawable>> mImgCache = new HashMap<String, SoftReference<Drawable>>();

    private static final HashMap<String, SoftReference<Drawable>> mDefaultImgCache = new HashMap<String, SoftReference<Drawable>>();

    /**
     * Marker compared by identity; it wraps a null bitmap and is never shown, since callers
     * substitute a default.
     */
    private static final Drawable NULL_DRAWABLE = new FastBitmapDrawable(null);
    /**
     * Holds the task downloading each id; it is read and written under the ImageUtil class lock.
     */
    private static final HashMap<String, ImageDownloadTask> mTaskCache = new HashMap<String, ImageDownloadTask>();
    private static final HashSet<String> mLocalImgCache = new HashSet<String>();

    /**
     * Synchronized so that the lookup and the start of a task are atomic with respect to
     * removeTaskFromCache. With no task, or a finished one, a new download starts; with a pending
     * or running task, only this view's tag is added, so that task's handler also refreshes it.
     */
    public static synchronized void loadImage(Context context, String url, String id, int position,
            ImageDownloadTask.ImgResultHandler handler) {
        ImageDownloadTask task = mTaskCache.get(id);
        if (task == null) {
            startNewImageDonwloadTask(context, url, id, position, handler);
        } else if (task.getStatus() == AsyncTask.Status.FINISHED) {
            startNewImageDonwloadTask(context, url, id, position, handler);
        } else {
            task.addRefreshTags(getTagFromUrl(url, position));
        }

    }

    /**
     * The task is registered before execute so concurrent loadImage calls find it. If the executor
     * rejects it, it stays registered with status PENDING, so later calls for the id only add tags
     * to it until clearCache or removeTaskFromCache drops it.
     */
    private static void startNewImageDonwloadTask(Context context, String url, String id, int position,
            ImageDownloadTask.ImgResultHandler handler) {
        ImageDownloadTask task = new ImageDownloadTask(context, id, position);
        mTaskCache.put(id, task);
        try {
            task.execute(url, handler);
        } catch (RejectedExecutionException e) {
        }

    }

    public static synchronized void removeTaskFromCache(String id) {
        mTaskCache.remove(id);
    }

    /**
     * Executed with exactly two arguments, the url and an ImgResultHandler; it downloads, decodes,
     * rounds, saves to disk, and then hands the bitmap to the handler on the UI thread.
     */
    public static class ImageDownloadTask extends AsyncTask<Object, Void, Bitmap> {
        private String mUrl;
        private String id;
        private AndroidHttpClient mClient;
        private Context mContext;
        private ImgResultHandler mResultHandler;
        /**
         * Tags from loadImage calls for other positions that wanted the same id; the task's own
         * tag is appended in onPostExecute.
         */
        private ArrayList<String> mRefreshTags;
        private int mPostion;

        public ImageDownloadTask(Context context, String id, int position) {
            this.id = id;
            mContext = context;
            mRefreshTags = new ArrayList<String>();
            mPostion = position;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Object... objs) {
            Bitmap result = null;

            if (objs == null || objs.length != 2) {
                throw (new IllegalArgumentException("the length of params must equal 2"));
            }
            mUrl = (String) objs[0];
            mResultHandler = (ImgResultHandler) objs[1];

            HttpEntity entity = null;
            try {
                // Each task creates its own client and closes it in the finally block.
                mClient = AndroidHttpClient.newInstance("");
                HttpGet get = new HttpGet(mUrl);
                Common.logD("ImageUtil", mUrl);

                HttpResponse response = mClient.execute(get);

                int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 200 leaves result null, so no file is written and no
                // callback fires.
                if (statusCode == 200) {
                    entity = response.getEntity();
                    InputStream instream = null;
                    OutputStream outstream = null;
                    try {
                        instream = entity.getContent();
                        // The whole response body is buffered in memory before it is decoded.
                        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                        outstream = new BufferedOutputStream(dataStream, 4096);
                        IOUtilities.copy(instream, outstream);
                        outstream.flush();
                        byte[] data = dataStream.toByteArray();
                        try {
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            // inPurgeable lets the system reclaim the decoded pixel memory.
                            opt.inPurgeable = true;
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                            // convert returns a rounded copy and recycles the decoded bitmap.
                            result = convert(null, bitmap);
                        } catch (OutOfMemoryError e) {
                        }
                        
                        // The file is written before onPostExecute, so a later loadLocalImg finds
                        // it even if the soft reference has gone.
                        writeToLocal(mContext, id, result);

                    } catch (IOException e) {
                        Common.logE("Could not load image from " + mUrl + e.toString());
                        e.printStackTrace();
                    } finally {
                        IOUtilities.closeStream(instream);
                        IOUtilities.closeStream(outstream);
                    }
                }

            } catch (Exception e) {
                Common.logE("Could not load image from " + mUrl + e.toString());
                removeTaskFromCache(id);
                return null;

            } catch (OutOfMemoryError e) {
                Common.logE("Could not load image from " + mUrl + e.toString());
                removeTaskFromCache(id);
                return null;

            } finally {
                mClient.close();
                if (entity != null) {
                    try {
                        entity.consumeContent();
                    } catch (IOException e) {
                        Common.logE("Could not load image from " + mUrl + e.toString());
                    }
                }
                // Runs on every path, so the id is unregistered before onPostExecute; a loadImage
                // call in that gap starts a second download instead of adding its tag.
                removeTaskFromCache(id);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                mImgCache.put(id, new SoftReference<Drawable>(new FastBitmapDrawable(result)));

                if (mResultHandler != null) {
                    mRefreshTags.add(getTagFromUrl(mUrl, mPostion));
                    mResultHandler.onHandleResult(result, mUrl, mRefreshTags);

                }
            }
        }

        public void addRefreshTags(String tag) {
            // Null or empty tags are dropped.
            if (!TextUtils.isEmpty(tag)) {
                mRefreshTags.add(tag);
            }
        }

        public interface ImgResultHandler {

            public void onHandleResult(Bitmap result, String url, ArrayList<String> refreshTags);

        }

    }

    /**
     * 加载本地图片
     * 
     * @param id
     * @return
     */
    private static Bitmap loadLocalImg(Context context, String id) {
        Bitmap bitmap = null;
        File cacheDir = new File((new StringBuilder(String.valueOf(Common.mCachePath)).append("/profile")).toString());
        File cacheFile = new File(cacheDir, id + ".dat");
        if (cacheFile.exists()) {
            InputStream instream = null;
            try {
                instream = new FileInputStream(cacheFile);
                bitmap = BitmapFactory.decodeStream(instream, null, null);

            } catch (FileNotFoundException e) {

            } finally {
                IOUtilities.closeStream(instream);
            }
        }
        return bitmap;
    }

    /**
     * 写入本地
     * 
     * @param context
     * @param id
     * @return
     */
    private static boolean writeToLocal(Context context, String id, Bitmap bitmap) {
        File cacheDir = new File((new StringBuilder(String.valueOf(Common.mCachePath)).append("/profile")).toString());
        File cacheFile = new File(cacheDir, id + ".dat");
        File parentDir = cacheFile.getParentFile();
        if (!parentDir.exists() && !parentDir.mkdirs()) {
            return false;
        } else {
            try {
                FileOutputStream fileOutput = new FileOutputStream(cacheFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutput);
                    fileOutput.flush();
                } finally {
                    fileOutput.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Shares mImgCache with getCachedImg, but fills entries with an installed app's icon looked up
     * by package name. An unknown package caches the marker, so later calls return defaultImg
     * without asking the PackageManager again until the entry is cleared.
     */
    public static Drawable getLocalCachedImg(Context context, String id, Drawable defaultImg) {
        Drawable defaultResult = defaultImg;
        Drawable result = null;
        SoftReference<Drawable> resultRef = null;

        if (null != (resultRef = mImgCache.get(id))) {
            result = resultRef.get();
        }

        if (result == null) {
            result = getLocalAppIcon(context, id);
            if (result == null) {
                result = NULL_DRAWABLE;
            }
            mImgCache.put(id, new SoftReference<Drawable>(result));

        }

        return (result == NULL_DRAWABLE) ? defaultResult : result;
    }

    /**
     * Executed with a root view and a tag list. doInBackground only checks and stores them,
     * because views must be searched on the UI thread; onPostExecute then sets mBitmap on each
     * tagged ImageView.
     */
    public static class ImageViewRefreshTask extends AsyncTask<Object, Void, List<ImageView>> {

        private Bitmap mBitmap;
        private Context context;
        private View mRootView;
        private ArrayList<String> mRefreshTags;

        public ImageViewRefreshTask(Bitmap bitmap, Context context) {

            this.context = context;
            mBitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected List<ImageView> doInBackground(Object... objs) {
            List<ImageView> imgViews = null;
            View rootView = null;
            ArrayList<String> refreshTags = null;
            // Wrong or missing arguments return null, and onPostExecute then does nothing.
            if (objs != null && objs.length == 2 && objs[0] != null && objs[1] != null) {
                if (objs[0] instanceof View) {
                    rootView = (View) objs[0];
                    if (objs[1] instanceof ArrayList) {
                        refreshTags = (ArrayList<String>) objs[1];
                        imgViews = new ArrayList<ImageView>();
                        // Views are looked up in onPostExecute, on the UI thread.
                        mRootView = rootView;
                        mRefreshTags = refreshTags;

                    }
                }
            }

            return imgViews;
        }

        @Override
        protected void onPostExecute(List<ImageView> result) {
            if (result != null) {
                // findViewWithTag matches tags with equals, so the ImageViews must carry tags
                // built by getTagFromUrl with the same url and position.
                for (String tag : mRefreshTags) {
                    try {
                        ImageView iv = (ImageView) mRootView.findViewWithTag(tag);
                        if (null != iv) {
                            result.add(iv);
                        }

                    } catch (Exception e2) {
                    }
                }
                for (ImageView iv : result) {
                    iv.setImageBitmap(mBitmap);
                    // Clearing first restarts the animation on a view that is still animating.
                    iv.clearAnimation();
                    iv.startAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha_action));
                }

            }

        }

    }

    /**
     * mImgCache is cleared without the lock, mTaskCache under it. Running tasks are not cancelled,
     * so their onPostExecute can add entries again; file deletion runs on its own thread and may
     * finish after this returns.
     */
    public static void clearCache(Context context) {
        mImgCache.clear();
        synchronized (ImageUtil.class) {
            mTaskCache.clear();
        }
        cleanCachedFiles(context);
        System.gc();
    }

    /**
     * Draws an opaque rounded rectangle with a 12 px corner radius, then draws the bitmap with
     * SRC_IN, so only pixels inside the rounded shape keep their alpha. If bm is null the stream
     * is decoded first; the input bitmap is recycled, so the caller must not use it afterwards.
     */
    public static Bitmap convert(InputStream ins, Bitmap bm) {
        if (bm == null) {
            bm = BitmapFactory.decodeStream(ins);
        }

        Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = 12;

        paint.setAntiAlias(true);
        // Starts from fully transparent pixels, so the cut-off corners stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bm, rect, rect, paint);
        bm.recycle();
        return output;
    }

    /**
     * 清除图片缓存
     * 
     * @param context
     */
    public static void cleanCachedFiles(Context context) {
        Thread clean = new Thread() {
            @Override
            public void run() {
                File cacheDir = new File((new StringBuilder(String.valueOf(Common.mCachePath)).append("/profile")).toString());
                File[] files = cacheDir.listFiles();
                if (null != files) {
                    System.out.println("cacheDir.listFiles().length**>" + files.length);
                    for (File f : files) {
                        f.delete();

                    }
                }
                cacheDir.delete();

                // the directory is normally gone by now, so listFiles() may return null
                File[] remaining = cacheDir.listFiles();
                if (null != remaining) {
                    System.out.println("cacheDir.listFiles().length-->" + remaining.length);
                }

            }

        };
        clean.start();
    }

    /**
     * Detaches the drawable from the view and clears its callback, so the drawable no longer
     * refers to the view.
     */
    public static void releasImageView(ImageView iv) {
        Drawable currentDrawable = iv.getDrawable();
        if (currentDrawable != null) {
            iv.setImageDrawable(null);
            currentDrawable.setCallback(null);
        }
    }

    /**
     * Returns null, after printing the stack trace, when no package with that name is installed.
     */
    public static Drawable getLocalAppIcon(Context context, String pName) {
        PackageManager pm = context.getPackageManager();
        Drawable icon = null;
        try {
            icon = pm.getApplicationIcon(pName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

}
