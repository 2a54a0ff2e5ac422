package com.caltatec.wxapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.caltatec.MyApp;
import com.caltatec.R;
import com.entity.WeiXinData;
import com.entity.WeiXinEntity;
import com.solnevel.framework.util.Trace;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shares a link to WeChat: WeiXinEntity.data gives the page (jump_url), title, text (content)
 * and picture (local img_path or remote img_url, sent as a small thumbnail); type 1 shares to
 * Moments, anything else to a chat. The result reaches WXEntryActivity.mCallBack.
 */
public class WxUtil {
	public static final String TAG = "WxUtil";
	/** WeChat takes thumbnails up to 32 KB; this size keeps them well under. */
	private static final int THUMB_SIZE = 120;

	public static void share2WeiXin(final Activity act, final WeiXinEntity entity) {
		final IWXAPI api = WXEntryActivity.getApiInstance(act);
		if (!api.isWXAppInstalled()) {
			Trace.showShortToast(R.string.not_instanll_wechart);
			deliverFailure();
			return;
		}
		if (entity == null || entity.data == null || TextUtils.isEmpty(entity.data.jump_url)) {
			deliverFailure();
			return;
		}
		final WeiXinData data = entity.data;
		new AsyncTask<Void, Void, byte[]>() {
			@Override
			protected byte[] doInBackground(Void... params) {
				return loadThumb(!TextUtils.isEmpty(data.img_path) ? data.img_path : data.img_url);
			}

			@Override
			protected void onPostExecute(byte[] thumb) {
				WXWebpageObject page = new WXWebpageObject();
				page.webpageUrl = data.jump_url;
				WXMediaMessage msg = new WXMediaMessage(page);
				msg.title = data.title;
				msg.description = data.content;
				if (thumb != null) {
					msg.thumbData = thumb;
				}
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = "webpage" + System.currentTimeMillis();
				req.message = msg;
				req.scene = entity.type == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
				MyApp.isPicing = true;
				api.sendReq(req);
			}
		}.execute();
	}

	private static void deliverFailure() {
		if (WXEntryActivity.mCallBack != null) {
			WXEntryActivity.mCallBack.callBack(String.valueOf(BaseResp.ErrCode.ERR_COMM));
			WXEntryActivity.mCallBack = null;
		}
	}

	/** The picture at path (a file or an http URL) as a JPEG thumbnail, or null. */
	private static byte[] loadThumb(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		Bitmap bmp = null;
		try {
			if (path.startsWith("http://") || path.startsWith("https://")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
				try {
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(15000);
					InputStream in = conn.getInputStream();
					try {
						bmp = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} finally {
					conn.disconnect();
				}
			} else {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, o);
				int sample = 1;
				while (o.outWidth / (sample * 2) >= THUMB_SIZE && o.outHeight / (sample * 2) >= THUMB_SIZE) {
					sample *= 2;
				}
				o = new BitmapFactory.Options();
				o.inSampleSize = sample;
				bmp = BitmapFactory.decodeFile(path, o);
			}
		} catch (Exception e) {
			Trace.i(TAG, "no thumbnail from " + path + ": " + e);
		}
		if (bmp == null) {
			return null;
		}
		Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		if (thumb != bmp) {
			bmp.recycle();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
		thumb.recycle();
		return out.toByteArray();
	}
}
