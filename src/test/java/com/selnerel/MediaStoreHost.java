package com.selnerel;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.caltatec.AppHost;

/**
 * The device's media store for the tests: the pictures table of its "media" provider, as the
 * system's provider answers (the caller's selection kept in parentheses), and pictures put there
 * the way a camera or download puts them (a file, then a row).
 */
public class MediaStoreHost extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers the provider for this test's app. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");
    }

    /**
     * Saves a w by h PNG into the album folder of the shared pictures directory and lists it in the
     * media store, taken at takenSeconds; left half in one colour, right half in another.
     */
    public static String addPicture(String album, String name, int w, int h, int left, int right,
            long takenSeconds) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album);
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                b.setPixel(x, y, x < w / 2 ? left : right);
            }
        }
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
        v.put(MediaStore.Images.Media.TITLE, name);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        v.put(MediaStore.Images.Media.BUCKET_ID, dir.getAbsolutePath().toLowerCase().hashCode());
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        v.put(MediaStore.Images.Media.DATE_TAKEN, takenSeconds * 1000);
        v.put(MediaStore.Images.Media.DATE_ADDED, takenSeconds);
        v.put(MediaStore.Images.Media.DATE_MODIFIED, takenSeconds);
        v.put(MediaStore.Images.Media.SIZE, f.length());
        v.put(MediaStore.Images.Media.ORIENTATION, 0);
        AppHost.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return f.getAbsolutePath();
    }

    /** A picture's colours for addPicture. */
    public static final int RED = Color.rgb(220, 40, 40);
    public static final int BLUE = Color.rgb(40, 80, 220);

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " mime_type TEXT, latitude REAL, longitude REAL, datetaken INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, orientation INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                + " _size INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        SQLiteQueryBuilder q = new SQLiteQueryBuilder();
        q.setTables("images");
        long id = idOf(uri);
        if (id >= 0) {
            q.appendWhere("_id=" + id);
        }
        return q.query(db, projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("images", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("images", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return idOf(uri) >= 0 ? "image/*" : "vnd.android.cursor.dir/image";
    }

    private static long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }
}
