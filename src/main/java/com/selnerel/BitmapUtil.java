package com.selnerel;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.caltatec.R;
import com.solnevel.framework.util.Trace;
import com.util.UtilFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap helpers of the photo screens: the working copy that album, camera, rotate and crop share
 * ({@link #getImgPath()}), decoding bounded by a size, EXIF rotation, saving, and the chat album
 * copies (folder index 4, the folder ImageShow and the chat rows read through UtilImage).
 */
public class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    /**
     * UtilImage's folder type for the chat album (".album", files named MD5 + ".png").
     */
    private static final int ALBUM_TYPE = 4;

    /**
     * UtilImage's folder type for images fetched by url (the folder UtilBase type 1 reads).
     */
    private static final int IMG_TYPE = 1;

    /**
     * Bound of the small album copy in dp: the size chat rows (ImageItemTo) show it at.
     */
    private static final int SMALL_DP = 75;

    /**
     * The working copy: the camera writes it, rotate and crop overwrite it, and the editor's "done"
     * hands it on as UtilFolder.getUpImagePath(), so the two must be the same file.
     */
    public static String getImgPath() {
        return UtilFolder.getUpImagePath();
    }

    /**
     * A file path for what a picker returned: a plain path stays as it is, a file:// uri gives its
     * path, and a content:// uri gives the media store's file, or else a copy of its stream in the
     * app cache.
     */
    public static String getImagePath(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            return uri.getPath();
        }
        if (!"content".equals(scheme) || context == null) {
            return path;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0) {
                    String data = cursor.getString(index);
                    if (!TextUtils.isEmpty(data) && new File(data).exists()) {
                        return data;
                    }
                }
            }
        } catch (Exception e) {
            Trace.i(TAG, "no media path for " + path + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // No readable file behind the uri: copy its bytes.
        File copy = new File(context.getCacheDir(), "picked_" + Integer.toHexString(path.hashCode()) + ".jpg");
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in != null && copyStream(in, copy)) {
                return copy.getAbsolutePath();
            }
        } catch (IOException e) {
            Trace.i(TAG, "cannot read " + path + ": " + e);
        } finally {
            closeQuietly(in);
        }
        return path;
    }

    /**
     * Degrees (0, 90, 180, 270) the picture must turn clockwise to stand upright, from its EXIF
     * orientation; 0 when it has none or cannot be read.
     */
    public static int getExifAngle(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Decodes src within width x height, turns it upright by angle, writes it to dst at quality and
     * returns it; null when src cannot be decoded.
     */
    public static Bitmap compressImage(Context context, String src, String dst, int angle, int width, int height,
                                       int quality) {
        String path = getImagePath(context, src);
        // A quarter turn swaps the sides, so the bound is applied to the upright picture.
        boolean swap = (angle / 90) % 2 != 0;
        Bitmap bitmap = decodeByFile(path, swap ? height : width, swap ? width : height);
        if (bitmap == null) {
            return null;
        }
        bitmap = rotateBitmap(bitmap, angle);
        saveBitmap2Sdcard(bitmap, dst, quality);
        return bitmap;
    }

    /**
     * Decodes the file so that it fits width x height (a side of 0 or less is not bounded): first
     * by a power-of-two sample size, then scaled down to fit. Null when it is not a picture.
     */
    public static Bitmap decodeByFile(String path, int width, int height) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        if (!new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return fitInside(bitmap, width, height);
    }

    /**
     * The largest power of two that keeps the decoded size at or above the bound on both bounded
     * sides.
     */
    public static int sampleSize(int srcWidth, int srcHeight, int width, int height) {
        int sample = 1;
        if (width <= 0 && height <= 0) {
            return sample;
        }
        while (true) {
            int next = sample * 2;
            boolean wideEnough = width <= 0 || srcWidth / next >= width;
            boolean highEnough = height <= 0 || srcHeight / next >= height;
            if (!wideEnough || !highEnough) {
                break;
            }
            sample = next;
        }
        return sample;
    }

    /**
     * Scales the bitmap down, keeping its shape, until it fits width x height; a bitmap that fits
     * already is returned as it is.
     */
    public static Bitmap fitInside(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        float scale = 1f;
        if (width > 0 && bitmap.getWidth() > width) {
            scale = Math.min(scale, (float) width / bitmap.getWidth());
        }
        if (height > 0 && bitmap.getHeight() > height) {
            scale = Math.min(scale, (float) height / bitmap.getHeight());
        }
        if (scale >= 1f) {
            return bitmap;
        }
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * The bitmap turned clockwise by degree; the same bitmap for a null input or a whole turn.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap to path (PNG for a ".png" name, JPEG otherwise) at quality, making the
     * folders first. False when nothing was written.
     */
    public static boolean saveBitmap2Sdcard(Bitmap bitmap, String path, int quality) {
        if (bitmap == null || bitmap.isRecycled() || TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean ok = bitmap.compress(format, quality, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            Trace.i(TAG, "cannot write " + path + ": " + e);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Stores a bitmap fetched from url in the image folder under the name UtilBase looks up for that
     * url, so later loads of the url read it from disk.
     */
    public static boolean save2ImgFolder(Bitmap bitmap, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        File file = UtilImage.getImgFile(url, IMG_TYPE);
        return saveBitmap2Sdcard(bitmap, file.getAbsolutePath(), 100);
    }

    /**
     * Copies the working copy into the chat album under key (the big picture of a message being
     * sent).
     */
    public static boolean saveBig2Album(String key) {
        File src = new File(getImgPath());
        if (TextUtils.isEmpty(key) || !src.isFile()) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(src);
            return copyStream(in, UtilImage.getImgFile(key, ALBUM_TYPE));
        } catch (IOException e) {
            Trace.i(TAG, "cannot copy " + src + ": " + e);
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Makes the small album copy of the big album picture bigKey under smallKey, bounded by the
     * size chat rows show it at.
     */
    public static boolean saveSmall2Album(Context context, String bigKey, String smallKey) {
        if (TextUtils.isEmpty(bigKey) || TextUtils.isEmpty(smallKey)) {
            return false;
        }
        int side = (int) (SMALL_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        Bitmap small = decodeByFile(UtilImage.getImgFile(bigKey, ALBUM_TYPE).getAbsolutePath(), side, side);
        if (small == null) {
            return false;
        }
        boolean ok = saveBitmap2Sdcard(small, UtilImage.getImgFile(smallKey, ALBUM_TYPE).getAbsolutePath(), 100);
        small.recycle();
        return ok;
    }

    /**
     * Once the server has taken a picture message, moves its album copies from the local names
     * (ctime + "big_url" / "small_url", see ItemChatFactory.bornImgItem) to the urls the server
     * gave, so the rows and ImageShow find them under the new names. mtime is the server's time of
     * the message and plays no part in the local names.
     */
    public static void renameNewImg(String ctime, String mtime, String bigUrl, String smallUrl) {
        if (TextUtils.isEmpty(ctime)) {
            Trace.i(TAG, "renameNewImg without ctime, mtime " + mtime);
            return;
        }
        renameAlbumFile(ctime + "big_url", bigUrl);
        renameAlbumFile(ctime + "small_url", smallUrl);
    }

    private static void renameAlbumFile(String oldKey, String newKey) {
        if (TextUtils.isEmpty(newKey) || TextUtils.equals(oldKey, newKey)) {
            return;
        }
        File from = UtilImage.getImgFile(oldKey, ALBUM_TYPE);
        File to = UtilImage.getImgFile(newKey, ALBUM_TYPE);
        if (from.isFile()) {
            if (to.exists()) {
                to.delete();
            }
            if (!from.renameTo(to)) {
                Trace.i(TAG, "cannot rename " + from + " to " + to);
            }
        }
    }

    /**
     * Decodes a picture for upload: upright by its EXIF angle and within maxWidth x maxHeight, but
     * not scaled below minWidth x minHeight where the source is that big. Null when it cannot be
     * decoded.
     */
    public static Bitmap loadSourceBitmap(String path, int maxWidth, int maxHeight, int minWidth, int minHeight) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        int angle = getExifAngle(path);
        boolean swap = (angle / 90) % 2 != 0;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // Sides of the upright picture.
        int srcW = swap ? bounds.outHeight : bounds.outWidth;
        int srcH = swap ? bounds.outWidth : bounds.outHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sampling keeps at least the max size, so it never drops under the min size either.
        int sample = sampleSize(srcW, srcH, maxWidth, maxHeight);
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        bitmap = rotateBitmap(bitmap, angle);
        float scale = 1f;
        if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
            scale = Math.min(scale, (float) maxWidth / bitmap.getWidth());
        }
        if (maxHeight > 0 && bitmap.getHeight() > maxHeight) {
            scale = Math.min(scale, (float) maxHeight / bitmap.getHeight());
        }
        // Raised again where fitting the max bound would cut a side below its min.
        if (minWidth > 0 && bitmap.getWidth() * scale < minWidth) {
            scale = Math.max(scale, Math.min(1f, (float) minWidth / bitmap.getWidth()));
        }
        if (minHeight > 0 && bitmap.getHeight() * scale < minHeight) {
            scale = Math.max(scale, Math.min(1f, (float) minHeight / bitmap.getHeight()));
        }
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * A camera preview frame (NV21, width x height) as a bitmap: compressed to JPEG at quality and
     * decoded back at 1/sampleSize of its size. Null when the frame does not convert.
     */
    public static Bitmap createBitmap(byte[] nv21, int width, int height, int quality, int sampleSize) {
        if (nv21 == null || width <= 0 || height <= 0) {
            return null;
        }
        try {
            YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!image.compressToJpeg(new Rect(0, 0, width, height), quality, out)) {
                return null;
            }
            byte[] jpeg = out.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Math.max(1, sampleSize);
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        } catch (IllegalArgumentException e) {
            Trace.i(TAG, "bad preview frame: " + e);
            return null;
        }
    }

    /**
     * The bitmap as PNG bytes (lossless, keeps transparency); empty for no bitmap.
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return out.toByteArray();
    }

    /**
     * The drawable drawn at its own size as PNG bytes; empty for no drawable or one without a size.
     */
    public static byte[] drawable2Bytes(Drawable drawable) {
        if (drawable == null) {
            return new byte[0];
        }
        if (drawable instanceof BitmapDrawable) {
            return bitmap2Bytes(((BitmapDrawable) drawable).getBitmap());
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            return new byte[0];
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        byte[] bytes = bitmap2Bytes(bitmap);
        bitmap.recycle();
        return bytes;
    }

    /**
     * The drawable resource a page names for the title-bar icon (e.g. "share" or "ic/share.png"
     * becomes R.drawable.share / ic_share); 0, which clears the background, when there is none.
     */
    public static int getImage(String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        String key = name.trim();
        int dot = key.lastIndexOf('.');
        if (dot > 0) {
            key = key.substring(0, dot);
        }
        key = key.replace('/', '_').replace('-', '_');
        try {
            return R.drawable.class.getField(key).getInt(null);
        } catch (NoSuchFieldException e) {
            Trace.i(TAG, "no drawable named " + name);
            return 0;
        } catch (IllegalAccessException e) {
            return 0;
        }
    }

    private static boolean copyStream(InputStream in, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
