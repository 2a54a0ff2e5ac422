package com.obrora.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.api.intent.IntentHelperFacade;
import com.api.intent.IntentMedia;
import com.caltatec.R;
import com.selnerel.AlbumFolders;
import com.solnevel.framework.util.Trace;
import com.util.UtilFolder;

import java.io.File;

/**
 * Builds the dialog that asks a web page's upload request where its file comes from, then starts
 * that source through IntentHelperFacade with the page's JSON, so IntentMedia's single-upload
 * filters keep the JSON (url, postData, callbacks) and upload the result.
 * <ul>
 * <li>UPLOAD_WAY_VIDEO: record a video, or pick one from the phone ("mUpSVV").</li>
 * <li>any other way, UPLOAD_WAY_PHOTO included: take a photo, or pick one from the phone's albums
 * ("mUpSIV"; IntentMedia.mImgMode tells the result which of the two it was).</li>
 * </ul>
 */
public class UplaodSelectionDialogFactory {

	public static final int UPLOAD_WAY_PHOTO = 1;

	public static final int UPLOAD_WAY_VIDEO = 2;

	private UplaodSelectionDialogFactory() {
	}

	/**
	 * The dialog for uploadWay; show() it. json is the page's request, passed on unchanged.
	 */
	public static Dialog getInstance(int uploadWay, final String json, final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (uploadWay == UPLOAD_WAY_VIDEO) {
			String[] items = { activity.getString(R.string.recorder_video),
					activity.getString(R.string.local_upload) };
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (which == 0) {
						recordVideo(activity, json);
					} else {
						pickVideo(activity, json);
					}
				}
			});
		} else {
			String[] items = { activity.getString(R.string.camera_upload),
					activity.getString(R.string.local_upload) };
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (which == 0) {
						takePhoto(activity, json);
					} else {
						pickPhoto(activity, json);
					}
				}
			});
		}
		builder.setNegativeButton(android.R.string.cancel, null);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * Camera photo written to UtilFolder.getUpImagePath(), where IntentMedia reads it back.
	 */
	private static void takePhoto(Activity activity, String json) {
		if (!UtilFolder.getSdcarStatus()) {
			Trace.showShortToast(R.string.noSdTip);
			return;
		}
		File file = new File(UtilFolder.getUpImagePath());
		// A photo left from an earlier upload must not be taken for the new one.
		if (file.exists()) {
			file.delete();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		if (!canHandle(activity, intent)) {
			return;
		}
		IntentMedia.mImgMode = IntentMedia.mobileTake;
		IntentHelperFacade.getInstance().startActivity(activity, IntentMedia.mUpSingleImgValue, json, intent);
	}

	/** The app's own album browser, which returns the chosen file in the "path" extra. */
	private static void pickPhoto(Activity activity, String json) {
		IntentMedia.mImgMode = IntentMedia.mobileSelect;
		Intent intent = new Intent(activity, AlbumFolders.class);
		IntentHelperFacade.getInstance().startActivity(activity, IntentMedia.mUpSingleImgValue, json, intent);
	}

	private static void recordVideo(Activity activity, String json) {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (canHandle(activity, intent)) {
			IntentHelperFacade.getInstance().startActivity(activity, IntentMedia.mUpSingleVideoValue, json, intent);
		}
	}

	/** A video from the phone's media store; IntentMedia reads its file path from the returned Uri. */
	private static void pickVideo(Activity activity, String json) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		if (canHandle(activity, intent)) {
			IntentHelperFacade.getInstance().startActivity(activity, IntentMedia.mUpSingleVideoValue, json, intent);
		}
	}

	private static boolean canHandle(Activity activity, Intent intent) {
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			Trace.showShortToast("没有可用的应用");
			return false;
		}
		return true;
	}
}
