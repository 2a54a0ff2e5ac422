/*
 * Saves one bitmap to a timestamp-named image path on a background thread. On the main thread it
 * then shows a toast with the path and asks the media scanner to index the file, but only when the
 * save reported success. The path and the success flag are fields written in doInBackground and
 * read in onPostExecute.
 */
package com.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.conts.IntPools;
import com.selnerel.BitmapUtil;
import com.solnevel.framework.util.Trace;
import com.util.TimeHelper;
import com.util.UtilFolder;

import java.io.File;

public class BitmapSave extends AsyncTask<Bitmap, Void, Void>{
	private Context mCon;
	public String mPath;
	private boolean mSaved;
	public BitmapSave(Context mCon){
		this.mCon = mCon;
	}
	@Override
	protected Void doInBackground(Bitmap... params) {
		try {
			// Only the first bitmap passed to execute is saved. An exception here, including one
			// from calling execute with no argument, leaves mSaved at its default false, so
			// onPostExecute returns without a toast or broadcast.
			mPath = UtilFolder.bornImgPath(String.valueOf(TimeHelper.getCurrTime()), IntPools.albumImgIndex);
			mSaved = BitmapUtil.saveBitmap2Sdcard(params[0], mPath, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return null;
	}
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (!mSaved) {
			return;
		}
		Trace.showShortToast("已保存到"+mPath);
		Uri contentUri =  Uri.fromFile(new File(mPath));  
        // The scan broadcast adds the new file to the media store, so gallery apps list it without
        // waiting for a full rescan.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);  
        mCon.sendBroadcast(mediaScanIntent); 
	}
	
}
