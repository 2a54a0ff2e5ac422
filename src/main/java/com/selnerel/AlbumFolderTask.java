/*
 * Loads albums off the main thread through MediaUtil.getAlbums1. Back on the main thread it
 * replaces the activity's shared album list and moves the first album whose name contains "Camera"
 * or "camera" to the front. It then tells the adapter to redraw.
 */
package com.selnerel;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.Collection;

public class AlbumFolderTask extends AsyncTask<Void, Void, Void> {

    public AlbumFolders mAlbum;

    /**
     * A raw Collection, which is why the addAll below needs the unchecked suppression.
     */
    private Collection mLoadedAlbums;

    public AlbumFolderTask(AlbumFolders customAlbum) {
        super();
        this.mAlbum = customAlbum;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mLoadedAlbums = MediaUtil.getAlbums1(mAlbum);
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Void result) {
        // The shared list is changed only here, on the main thread, where the adapter also reads
        // it.
        mAlbum.albumList.clear();
        mAlbum.albumList.addAll(mLoadedAlbums);

        for (int i = 0; i < mAlbum.albumList.size(); i++) {
            String displayName = mAlbum.albumList.get(i).getDispaly_name();
            if (!TextUtils.isEmpty(displayName)
                    && (displayName.contains("Camera") || displayName.contains("camera"))) {
                // remove then add(0) moves the match: an album at index 3 goes to 0 and the former
                // 0 to 2 shift down one; break keeps only the first match.
                mAlbum.albumList.add(0, mAlbum.albumList.remove(i));
                break;
            }
        }
        mAlbum.mAdapter.notifyDataSetChanged();
        super.onPostExecute(result);
    }
}
