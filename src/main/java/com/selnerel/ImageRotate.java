/*
 * Rotation screen that decodes the "imagepath" extra within the upload size limits and turns it in
 * 90-degree steps. On Next it writes the result to the shared working path. Upload settings come
 * from the ParamInit cache or a background load. Every exit replies with the working path under
 * "imagepath".
 */
package com.selnerel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.entity.ParamImg;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.task.ParamInit;

public class ImageRotate extends AbstractActivity implements View.OnClickListener {
	private TextView mTitle;
	private Button mNextBtn, mBackBtn;
	private ImageView imageView = null;
	private String imagepath;
	private Bitmap bitmap = null;

	private ParamImg mParam;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_rotate);
		if (ParamInit.mParamImg != null) {
			mParam = ParamInit.mParamImg;
		} else {
			new ParamImgInit().execute();
		}

		findView();
	}

	public void findView() {
		mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setText(R.string.mRotateTitle);
		mNextBtn = (Button) findViewById(R.id.mNextBtn);
		mNextBtn.setVisibility(View.VISIBLE);
		mNextBtn.setText(getString(R.string.mOverStr));
		mNextBtn.setOnClickListener(this);
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
		imageView = (ImageView) findViewById(R.id.image_view);
		imagepath = getIntent().getStringExtra("imagepath");
		// When mParam is still loading, reading its width throws here. The exception is swallowed,
		// leaving bitmap null for onPostExecute to fill in.
		try {
			bitmap = BitmapUtil.decodeByFile(imagepath, mParam.width, mParam.height);
			imageView.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			gotoImageEdit(true);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void performOnClick(View v) {
		switch (v.getId()) {
		// 向左旋转
		case R.id.left_rotate_btn:
			rotateBitmap(270);
			break;
			// 向右旋转
		case R.id.right_rotate_btn:
			rotateBitmap(90);
			break;
		default:
			break;
		}
	}

	/**
	 * Turns the current bitmap, so steps accumulate: right twice gives 180 degrees. It decodes
	 * first if nothing was shown yet.
	 */
	private void rotateBitmap(int degree) {
		try {
			if (bitmap == null) {
				bitmap = BitmapUtil.decodeByFile(imagepath, mParam.width,mParam.height);
				bitmap = BitmapUtil.rotateBitmap(bitmap, degree);
			} else {
				bitmap = BitmapUtil.rotateBitmap(bitmap, degree);
			}
			imageView.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The working path is sent even on cancel. ImageEdit reads it only on RESULT_OK.
	 */
	private void gotoImageEdit(boolean iscancel) {
		Intent intent = new Intent();
		intent.putExtra("imagepath", BitmapUtil.getImgPath());
		if (iscancel) {
			setResult(RESULT_CANCELED, intent);
		} else {
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBackBtn:
			gotoImageEdit(true);
			break;
		case R.id.mNextBtn:
			// Saving needs mParam.quality, so Next does nothing until the settings are loaded.
			if (mParam == null) {
				break;
			}
			BitmapUtil.saveBitmap2Sdcard(bitmap, BitmapUtil.getImgPath(),mParam.quality);
			gotoImageEdit(false);
			break;
		default:
			break;
		}
	}

	class ParamImgInit extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			mParam = ParamInit
					.getUploadImg(getApplicationContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Decodes only if findView could not, so an image already being rotated is not
			// replaced.
			if (mParam != null && bitmap == null) {
				try {
					bitmap = BitmapUtil.decodeByFile(imagepath, mParam.width, mParam.height);
					imageView.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
}
