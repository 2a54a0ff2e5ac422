package com.caltatec.msg.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.caltatec.util.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Shows the photo of a photo-comment message (type 5). Set mImgUrl and mChatPhotoImage, then
 * execute(). The image comes from the image cache when it is there; otherwise it is downloaded
 * and cached.
 */
public class CommentImgDownTask extends AsyncTask<Void, Void, Bitmap> {

	public String mImgUrl;
	public ImageView mChatPhotoImage;

	@Override
	protected Bitmap doInBackground(Void... params) {
		if (mImgUrl == null || mImgUrl.length() == 0) {
			return null;
		}
		Bitmap bitmap = HttpUtil.getBitmapByUrl(mImgUrl);
		if (bitmap != null) {
			return bitmap;
		}
		HttpURLConnection conn = HttpUtil.doHttpGetRequest(null, mImgUrl);
		if (conn == null) {
			return null;
		}
		try {
			InputStream in = conn.getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			conn.disconnect();
		}
		if (bitmap != null) {
			HttpUtil.saveImage(bitmap, mImgUrl);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null && mChatPhotoImage != null) {
			mChatPhotoImage.setImageBitmap(bitmap);
		}
	}
}
