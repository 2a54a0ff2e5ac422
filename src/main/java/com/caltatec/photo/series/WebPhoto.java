/*
 * Builds the slideshow from JSON in the imgArr extra instead of the album extras. Items therefore
 * exist once initData returns, and fetchInfo shows the title and page at once.
 */
package com.caltatec.photo.series;

import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltatec.photo.entity.PhotoListItem;

import java.util.ArrayList;

public class WebPhoto extends SlideShow {
    private int allowSave = 1;

	public void initData() {
        String mUrls = getIntent().getStringExtra("imgArr");
        PhotoListItem listItem = new PhotoListItem();
        // Text without a '{' is read as a string array, and only its first URL is used:
        // ["a.jpg","b.jpg"] gives one page. An empty array still adds one item with no path.
        if (!mUrls.contains("{")) {
            mItems.clear();
            ArrayList<String> imgs = new Gson().fromJson(mUrls, new TypeToken<ArrayList<String>>() {
            }.getType());
            if (imgs != null && imgs.size() > 0) {
                listItem.img_path = imgs.get(0);
            }
            this.mItems.add(listItem);
        } else {
            ArrayList<PhotoListItem> mUrlList = new Gson().fromJson(mUrls, new TypeToken<ArrayList<PhotoListItem>>() {
            }.getType());
            // index and allowSave are read only when there are at least two entries; a single
            // entry opens at 0 and keeps allowSave at 1.
            if (mUrlList != null && mUrlList.size() > 1) {
                if (!TextUtils.isEmpty(getIntent().getStringExtra("index"))) {
                    mPhotoIndex = Integer.valueOf(getIntent().getStringExtra("index"));
                } else {
                    mPhotoIndex = 0;
                }
                allowSave = Integer.valueOf(getIntent().getStringExtra("allowSave"));
            } else {
                mPhotoIndex = 0;
            }
            mAlbumUid = "";
            for (int i = 0; i < mUrlList.size(); i++) {
                PhotoListItem item = new PhotoListItem();
                item.uid = mAlbumUid;
                // Maps each entry's img, video and jump_url onto a fresh item with check_type -1.
                item.img_path = mUrlList.get(i).img;
                item.video = mUrlList.get(i).video;
                item.jump_url = mUrlList.get(i).jump_url;
                item.check_type = -1;
                mItems.add(item);
            }
        }
        mPhotoCount = mItems.size();
	}

	public void initView() {
		super.initView();
		mNextBtn.setText("保存");
        // initData runs before initView in onCreate, so allowSave is already parsed here; 1 shows
        // the bottom bar.
        if (allowSave == 1) {
            mLayoutB.setVisibility(View.VISIBLE);
        } else {
            mLayoutB.setVisibility(View.GONE);
        }
	}

	public void fetchInfo() {
			refreshInfo();
			refreshImg();
	}
}
