/*
 * Carries one NV21 preview frame and uploads it as a JPEG when the upload queue calls post. The
 * request's before-background step converts the frame to a bitmap, saves it into folder index 5,
 * and sets that file as the upload. Both success and failure pop the queue so the next request can
 * run. Only a successful response is added to the shared resultList. getOrientation maps an EXIF
 * orientation code to a readable label.
 */
package com.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.api.intent.IntentMedia;
import com.selnerel.BitmapUtil;
import com.net.callback.StringCallback;
import com.net.listener.OnRequestListener;
import com.net.request.Request;
import com.solnevel.framework.util.Trace;
import com.util.UtilFolder;
import com.util.UtilQueue;

import java.util.ArrayList;

public class VideoImgEntity implements UtilQueue.IRequestSender {
	public int mWidth;
	public int mHeight;
	public byte[] data;
	public String mImgUrl;

	/**
	 * Shared by all frames; ValidateImage clears it at the start of each session.
	 */
	public static ArrayList<String> resultList = new ArrayList<String>();
	public static int mResNum = 0;

	@Override
	public void post(Context context) {
		uploadVideoImgs(context);
	}

	public void uploadVideoImgs(Context mAct) {
		Request request = new Request();
		request.setRequsetListener(new OnRequestListener<String>() {
			@Override
			public void onBeforeBackground(Request request) {
				super.onBeforeBackground(request);

				// The frame is decoded at quality 100 with sample size 2 just before the request
				// runs. mImgUrl stays null if the bitmap is null or saving fails.
				Bitmap mBmpFile = BitmapUtil.createBitmap(data, mWidth, mHeight, ValidateImage.DEFAULT_IMAGE_QUALITY,
						ValidateImage.DEFAULT_SAMPLE_SIZE);
				handleVideoImgs(mBmpFile);
				request.setFileAddr(mImgUrl);
			}
		});
		// The post parameters and the target URL come from IntentMedia.intentValue under the keys
		// postData and url.
		request.addPostParam(IntentMedia.intentValue.get("postData"));
		request.setUrl(IntentMedia.intentValue.get("url"));
		request.setCallback(new StringCallback() {
			@Override
			public void callback(String response) {
				Trace.i("ValidateImage", "上传成功一张.:" + response);
				resultList.add(response);
				UtilQueue.popRequest();
			}

			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				Trace.i("ValidateImage", "上传失败一张.:");
				UtilQueue.popRequest();
			}
		}.setBackType(String.class));
		request.execute(mAct);
	}

	public void handleVideoImgs(Bitmap picBitmap) {
		if (picBitmap != null) {
			try {
				// The file name is the current time in milliseconds plus .jpg.
				String path = UtilFolder.getInstance().getIndexFolder(5)
						+ System.currentTimeMillis() + ".jpg";
				if (BitmapUtil.saveBitmap2Sdcard(picBitmap, path, ValidateImage.DEFAULT_IMAGE_QUALITY)) {
					mImgUrl = path;
				}
				// The EXIF angle is only logged, not applied.
				int degree = BitmapUtil.getExifAngle(mImgUrl);
				Trace.i("ValidateImage", "degree: " + degree);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

	public String getOrientation(int orientation) {
		String result = "";
		switch (orientation) {
		case ExifInterface.ORIENTATION_NORMAL:
			// 正常
			result = "Top, left side (Horizontal / normal)";
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			// 顺时针九十度
			result = "Right side, top (Rotate 90 CW)";
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			// 顺时针一百八十度
			result = "Bottom, right side (Rotate 180)";
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			// 顺时针270度
			result = "Left side, bottom (Rotate 270 CW)";
			break;
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			// 水平翻转
			result = "Top, right side (Mirror horizontal)";
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			// 垂直翻转
			result = "Bottom, left side (Mirror vertical)";
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			// 逆时针90度并水平翻转
			result = "Left side, top (Mirror horizontal and rotate 270 CW)";
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			// 顺时针90度水平翻转
			result = "Right side, bottom (Mirror horizontal and rotate 90 CW)";
			break;
		// An unknown code is returned as its decimal number.
		default:
			result = String.valueOf(orientation);
		}
		return result;
	}
}
