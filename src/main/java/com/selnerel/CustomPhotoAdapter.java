/*
 * Fills a grid with square photo thumbnails, each one third of the screen width. The constructor
 * computes that side length into the static mW, and getView applies it to every cell's layout
 * params. Each thumbnail is loaded from the photo's file path with "_HHH" appended. getView reads
 * the photo through the static CustomPhotoList.mPhotos, which is the same list CustomPhotoList
 * passes in as mPhotos.
 */
package com.selnerel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.entity.LocalPhoto;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.util.Phone;

import java.util.List;

public class CustomPhotoAdapter extends BaseAdapter {

    public static final String TAG = CustomPhotoAdapter.class.getSimpleName();
    /**
     * Static, so each new adapter overwrites it for all instances.
     */
    public static int mW = 0;
    private Context mCon;
    private List<LocalPhoto> mPhotos;

    public CustomPhotoAdapter(Context mCon, List<LocalPhoto> mPhotos) {
        this.mCon = mCon;
        this.mPhotos = mPhotos;
        // Integer division: a width of 1080 or 1081 both give 360.
        mW = Phone.getPhone(mCon).getWidth() / 3;
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }

    @Override
    public Object getItem(int position) {
        return mPhotos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells reuse the cached AsyncImageView found on first inflation.
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mCon).inflate(R.layout.custom_photo_item, null);
            holder.mItemPhoto = (AsyncImageView) convertView.findViewById(R.id.mItemPhoto);
            holder.mItemPhoto.setAdjustViewBounds(true);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 动态设置宽和高
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) holder.mItemPhoto.getLayoutParams();
        p.width = mW;
        p.height = mW;
        holder.mItemPhoto.setLayoutParams(p);
        // 设置图片缩率
        holder.mItemPhoto.setUrl("");
        // The photo is fetched by grid position from the static list, with the same "_HHH" suffix
        // used for album thumbnails.
        holder.mItemPhoto.setUrl(CustomPhotoList.mPhotos.get(position).mFilePath + "_HHH");

        return convertView;
    }

    static class ViewHolder {
        public CheckBox mIsSelected;
        public AsyncImageView mItemPhoto;
    }

}
