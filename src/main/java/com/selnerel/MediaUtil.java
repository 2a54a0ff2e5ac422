/*
 * Static helpers for getting photos: launching the camera or a content picker for a result, and
 * querying MediaStore's external image table. The queries cover albums grouped by bucket, one
 * album's photos, and a file's content URI. Records get a content URI built from
 * BASE_CONTENT_STRING_IMAGES plus the row _ID. Nothing is cached; every call queries the content
 * resolver again.
 */
package com.selnerel;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;

import com.conts.StringPools;
import com.entity.AlbumListEntity;
import com.entity.LocalAlbum;
import com.entity.LocalPhoto;
import com.caltatec.R;
import com.solnevel.framework.util.Trace;
import com.util.UtilFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class MediaUtil {

    public static final int DEFAULT_THUMBNAIL_HEIGHT = 96;

    public static final int DEFAULT_THUMBNAIL_WIDTH = 128;

    /**
     * Request codes for callers; 0x000002 is simply 2.
     */
    public static final int REQUEST_CAMERA = 0x000002;// 相机

    public static final int REQUEST_EDIT_IMAGE = 3; // 编辑回调

    private static final String TAG = "MediaUtil";

    /**
     * 照相来拿取图片
     */
    public static void caremaGet(int intentID, Activity mAct, String path) {
        if (!UtilFolder.getSdcarStatus()) {
            Trace.showShortToast(R.string.noSdTip);
        } else {
            Intent mCameraIntent = new Intent(StringPools.mCaptureStr);
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
            Uri uri = Uri.fromFile(new File(path));
            mCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            mAct.startActivityForResult(mCameraIntent, intentID);
        }
    }

    /**
     * 从图库取图片
     * 
     * @param requestCode
     * @param activity
     */
    static public void choicePhoto(int requestCode, Activity activity) {
        try {
            File f = new File(BitmapUtil.getImgPath());
            if (f.exists()) {
                f.delete();
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Column positions in getPhotosByAlbumId's projection, whose array must keep this order. That
     * method reads positions 0, 8 and 10 as literals rather than through these names.
     */
    public static final int MEDIA_ID_INDEX = 0;

    public final static int MEDIA_CAPTION_INDEX = 1;// 摘要

    public final static int MEDIA_MIME_TYPE_INDEX = 2;
    public final static int MEDIA_LATITUDE_INDEX = 3;
    public final static int MEDIA_LONGITUDE_INDEX = 4;
    public final static int MEDIA_DATE_TAKEN_INDEX = 5;
    public final static int MEDIA_DATE_ADDED_INDEX = 6;
    public final static int MEDIA_DATE_MODIFIED_INDEX = 7;

    public final static int MEDIA_DATA_INDEX = 8;
    public final static int MEDIA_ORIENTATION_OR_DURATION_INDEX = 9;
    public final static int MEDIA_BUCKET_ID_INDEX = 10;
    
    /**
     *  获取BuckId
     * 
     * @return
     */
    public static long getBuckedId(Context context) {
        long bucket = 0;
        try {
            ArrayList<LocalAlbum> albums = getAlbums(context);
            for (int i = 0; i < albums.size(); i++) {
                if (albums.get(i).getDispaly_name().toLowerCase(Locale.getDefault())
                        .equals("Camera".toLowerCase(Locale.getDefault()))) {
                    bucket = albums.get(i).getBucket_id();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bucket;
    }

    
    
    // SDCARD图片路径
    public static String BASE_CONTENT_STRING_IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/";

    

    public static String getUriByPath(Context context, String path) {
        StringBuilder sb = new StringBuilder();
            ContentResolver contentResolver = context.getContentResolver();
            String where = MediaStore.Images.Media.DATA + "=?";
            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID }, where, new String[] { path }, null);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                sb.append(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()).append("/");
                int _idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                long id = cursor.getLong(_idColumn);
                sb.append(id);
            }
            if (cursor != null) {
                cursor.close();
            }
        return sb.toString();
    }

    /**
     * 获取SD卡所有的
     * 
     * @return
     */
    public static ArrayList<LocalAlbum> getAlbums(Context context) {
        ArrayList<LocalAlbum> selectionAlbums = new ArrayList<LocalAlbum>();

        Uri uriImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        // 按文件夹分组
        String[] projectionSense = { ImageColumns.BUCKET_ID,
                "MAX(" + ImageColumns.DATE_ADDED + "), COUNT(*)", ImageColumns.BUCKET_DISPLAY_NAME,
                Media.DATA, ImageColumns._ID };

        Cursor cursorImages = null;
        try {
            selectionAlbums.clear();
            cursorImages = cr.query(uriImages,
                    projectionSense,
                    ImageColumns.BUCKET_ID + "!=0" + ") GROUP BY (" + ImageColumns.BUCKET_ID + " ", null,
                    null);

            if (cursorImages.moveToFirst()) {
                do {
                    LocalAlbum selectionAlbum = new LocalAlbum();
                    selectionAlbum.setBucket_id(cursorImages.getLong(cursorImages.getColumnIndex(ImageColumns.BUCKET_ID)));
                    selectionAlbum.setPhoto_count(cursorImages.getInt(2));
                    selectionAlbum.setDispaly_name(cursorImages.getString(cursorImages.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME)));
                    selectionAlbum.setFrist_photo_path(cursorImages.getString(cursorImages.getColumnIndex(Media.DATA)));
                    selectionAlbum.setPhoto_id(cursorImages.getLong(cursorImages.getColumnIndex(ImageColumns._ID)));
                    
                    selectionAlbum.setContext_uri(BASE_CONTENT_STRING_IMAGES + cursorImages.getLong(cursorImages.getColumnIndex(ImageColumns._ID)));
                    selectionAlbums.add(selectionAlbum);
                } while (cursorImages.moveToNext());

      
                if (cursorImages != null) {
                    cursorImages.close();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorImages != null) {
                cursorImages.close();
            }
        }
        return selectionAlbums;

    }

    /**
     * Same grouped query as getAlbums, with SIZE as a sixth column ordering the groups ascending,
     * producing AlbumListEntity records. A bucket is kept only if the file at its DATA path still
     * exists. A null DATA throws, ending the scan with the albums gathered so far.
     */
    public static ArrayList<AlbumListEntity> getAlbums1(Context context) {
        ArrayList<AlbumListEntity> selectionAlbums = new ArrayList<AlbumListEntity>();

        Uri uriImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        // 按文件夹分组
        String[] projectionSense = { ImageColumns.BUCKET_ID,
                "MAX(" + ImageColumns.DATE_ADDED + "), COUNT(*)", ImageColumns.BUCKET_DISPLAY_NAME,
                Media.DATA, ImageColumns._ID,Media.SIZE };

        Cursor cursorImages = null;
        try {
            String sortOrder = Media.SIZE + " ASC";
            selectionAlbums.clear();
            cursorImages = cr.query(uriImages,
                    projectionSense,
                    ImageColumns.BUCKET_ID + "!=0" + ") GROUP BY (" + ImageColumns.BUCKET_ID + " ", null,
                    sortOrder);

            if (cursorImages.moveToFirst()) {
                do {
                    AlbumListEntity selectionAlbum = new AlbumListEntity();
                    selectionAlbum.setBucket_id(cursorImages.getLong(cursorImages.getColumnIndex(ImageColumns.BUCKET_ID)));
                    selectionAlbum.setPhoto_count(cursorImages.getInt(2));
                    String disName = cursorImages.getString(cursorImages.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME));
                    selectionAlbum.setDispaly_name(disName);

                    String DATA = cursorImages.getString(cursorImages.getColumnIndex(Media.DATA));
                    
                  
                    File mF = new  File(DATA);
                    if(mF.exists()){ // 存在
                        Trace.i(TAG, "DATA: " + DATA  );
                        selectionAlbum.setFrist_photo_path(DATA);
                        selectionAlbum.setPhoto_id(cursorImages.getLong(cursorImages.getColumnIndex(ImageColumns._ID)));
                        
                        selectionAlbum.setContext_uri(BASE_CONTENT_STRING_IMAGES + cursorImages.getLong(cursorImages.getColumnIndex(ImageColumns._ID)));
                        selectionAlbums.add(selectionAlbum);
                    }
                   
                } while (cursorImages.moveToNext());

      
                if (cursorImages != null) {
                    cursorImages.close();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorImages != null) {
                cursorImages.close();
            }
        }
        return selectionAlbums;

    }
    /**
     * 获取本地图片
     * 
     * @param context
     *            上下文
     * @param BUCKET_ID
     *            图片文件夹
     * @return
     */
    public static ArrayList<LocalPhoto> getPhotosByAlbumId(Context context, String BUCKET_ID) {
        ArrayList<LocalPhoto> photoList = new ArrayList<LocalPhoto>();
        // the columns we are interested in, in MEDIA_*_INDEX order
        String[] projectionPhotos = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.BUCKET_ID };
        // 按时间逆序
        String defaultSortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        Uri uriImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        String where = " " + MediaStore.Images.Media.BUCKET_ID + "=? ";
        String whereVal[] = new String[] { BUCKET_ID };
        Cursor cursorImages = cr.query(
                uriImages,
                projectionPhotos, where, whereVal, defaultSortOrder);
        if (cursorImages != null) {

            try {

                if (cursorImages.moveToFirst()) {
                    do {
                        LocalPhoto localPhoto = new LocalPhoto();
                        // Positions follow the MEDIA_*_INDEX order: 0 is _ID, 8 is DATA and 10 is
                        // BUCKET_ID. An id of 57 gives BASE_CONTENT_STRING_IMAGES plus "57".
                        localPhoto.id = cursorImages.getLong(0);
                        localPhoto.mFilePath = cursorImages.getString(8);
                        localPhoto.mContentUri = MediaUtil.BASE_CONTENT_STRING_IMAGES + localPhoto.id;
                        localPhoto.bucket_id = cursorImages.getLong(10);
                      
                        Trace.d("Local", "local photo = " + localPhoto.mFilePath);
                        photoList.add(localPhoto);

                    } while (cursorImages.moveToNext());

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // The cursor is closed after the try, so it is released even when reading threw.
        if (cursorImages != null) {
            cursorImages.close();
        }

        return photoList;
    }

}
