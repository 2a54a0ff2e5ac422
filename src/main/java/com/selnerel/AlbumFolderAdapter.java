/*
 * Binds the album list shared with AlbumFolders and AlbumFolderTask to list rows. Each row shows
 * the album's display name, its photo count in parentheses, and a thumbnail loaded from the first
 * photo's path. The adapter keeps only a reference to that list and never changes it. The task
 * refills the list and then calls notifyDataSetChanged.
 */
package com.selnerel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.entity.AlbumListEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;

import java.util.List;

public class AlbumFolderAdapter extends BaseAdapter {

    /**
     * Used here only as the Context for inflating rows.
     */
    private AlbumFolders mAlbum;
    /**
     * The same list instance the activity owns, so getCount and getView see the task's changes
     * once notifyDataSetChanged runs.
     */
    public List<AlbumListEntity> albumList;

    public AlbumFolderAdapter(AlbumFolders customAlbum, List<AlbumListEntity> albumList) {
        this.mAlbum = customAlbum;
        this.albumList = albumList;
    }

    @Override
    public int getCount() {
        return albumList.size();
    }

    @Override
    public Object getItem(int position) {
        return albumList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an album's id changes when the task moves the camera album to
        // the top.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated once and its child views are cached in a ViewHolder stored as the
        // tag. Recycled rows reuse it, so the layout must provide every id looked up here.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mAlbum).inflate(R.layout.custom_album_item, null);
            holder.descriptView = convertView.findViewById(R.id.album_item);
            // The title and count views are searched inside the album_item child, while the
            // thumbnail is searched in the whole row.
            holder.mAlbumTitleTxt = (TextView) holder.descriptView.findViewById(R.id.mAlbumTitle);
            holder.mShowAlbum = (AsyncImageView) convertView.findViewById(R.id.mShowAlbum);
            holder.mAlbumCountTxt = (TextView) holder.descriptView.findViewById(R.id.mAlbumToPhotoCount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AlbumListEntity album = albumList.get(position);
        String displayName = album.getDispaly_name();
        int count = album.getPhoto_count();
        holder.mAlbumTitleTxt.setText(displayName);
        // An album of 12 photos shows "(12)".
        holder.mAlbumCountTxt.setText("(" + count + ")");
        holder.mShowAlbum.setUrl("");
        // The thumbnail address is the first photo's path with "_HHH" appended, the same suffix
        // CustomPhotoAdapter uses for grid cells.
        holder.mShowAlbum.setUrl(album.getFrist_photo_path() + "_HHH");
        return convertView;
    }

    class ViewHolder {
        public View descriptView;
        public TextView mAlbumTitleTxt;
        public TextView mAlbumCountTxt;
        public AsyncImageView mShowAlbum;
    }
}
