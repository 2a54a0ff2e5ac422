/*
 * Image editing screen that shows a picked photo and sends it on to rotate and crop screens.
 * onCreate runs initData and then findView. findView either starts a forced 1:1 first crop (aspect
 * mode) or resolves the source and passes it to compressImage along with the shared working path
 * BitmapUtil.getImgPath(). Rotate and crop are started on that working path. Each RESULT_OK reply
 * is decoded again within mParam's width and height. Next ends the screen with the upload path as
 * a URI.
 */
package com.selnerel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.entity.ParamImg;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.util.ClickHelper;
import com.util.UtilFolder;

public class ImageEdit extends AbstractActivity implements View.OnClickListener {

    /**
     * Intent extra key ("imagepath") used to read this screen's input and to hand a path to the
     * rotate and crop screens.
     */
    public static String mPicPathKey = "imagepath";
    public static final String TAG = "ImageEdit";
    private TextView mTitle;
    private Button mNextBtn, mBackBtn;
    private String imgPath;
    private ParamImg mParam;// 上传图像的参数;用于图片的压缩.
    /**
     * Request codes for startActivityForResult. REQUEST_CROP also serves the first crop, and
     * onActivityResult treats both codes alike.
     */
    private static final int REQUEST_ROTATE = 1001;
    private static final int REQUEST_CROP = 1002;
    private Button mRotateButton;
    private Button mCropButton;
    private boolean mAspect;
    private LinearLayout mEditTypeLayout = null;
    private ImageView mImageView = null;
    private Bitmap bitmap = null;
    private int original;
    /**
     * Caller mode from the "from" extra, defaulting to 0. Only 1 enables the useFilter/useEditer
     * layouts and the explicit cancel result in gotoBack.
     */
    private int mFrom;
    /**
     * 是否可以使用编辑滤镜
     */
    private int useFilter;
    /**
     * 是否可以进行图片编辑
     */
    private int useEditer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_edit);

        initData();
        findView();
    }

    /**
     * Must run before findView, which reads every field set here. useFilter and useEditer are read
     * only when from is 1, defaulting to 1, and otherwise stay 0. Without a ParamInit.mParamImg
     * cache, a background load starts, so mParam is still null when findView runs.
     */
    private void initData() {
        imgPath = getIntent().getStringExtra(mPicPathKey);
        mAspect = getIntent().getBooleanExtra("aspect", false);
        mFrom = getIntent().getIntExtra("from", 0);
        if (mFrom == 1) {
            useFilter = getIntent().getIntExtra("useFilter", 1);
            useEditer = getIntent().getIntExtra("useEditer", 1);
        }
        if (ParamInit.mParamImg != null) {
            mParam = ParamInit.mParamImg;
        } else {
            new ParamImgInit().execute();
        }

    }

    private void findView() {
        mTitle = (TextView) findViewById(R.id.mTitle);
        mTitle.setText(R.string.mEditTitleStr);
        mNextBtn = (Button) findViewById(R.id.mNextBtn);
        mNextBtn.setVisibility(View.VISIBLE);
        mNextBtn.setText(getString(R.string.mOverStr));
        mNextBtn.setOnClickListener(this);
        mBackBtn = (Button) findViewById(R.id.mBackBtn);
        mBackBtn.setOnClickListener(this);
        mImageView = (ImageView) findViewById(R.id.image_view);
        mEditTypeLayout = (LinearLayout) findViewById(R.id.mEditTypeLayout);
        mRotateButton = (Button) findViewById(R.id.rotate_btn);
        mCropButton = (Button) findViewById(R.id.crop_btn);
        Trace.i(TAG, "mAspect: " + mAspect);
        // Aspect mode skips the initial decode and opens ImageCrop at 1:1 with firstCrop set, so
        // the shown image comes only from that crop's result.
        if (mAspect) {
            mEditTypeLayout.setWeightSum(2);
            mCropButton.setVisibility(View.GONE);
            Intent mIntent = new Intent();
            mIntent.putExtra("mAspectX", 1);
            mIntent.putExtra("mAspectY", 1);
            mIntent.setClass(ImageEdit.this, ImageCrop.class);
            mIntent.putExtra("imagepath", imgPath);
            mIntent.putExtra("register", imgPath);
            mIntent.putExtra("firstCrop", true);
            startActivityForResult(mIntent, REQUEST_CROP);
        }

        // Only two pairs change the layout. Editor without filter keeps two weights, and filter
        // without editor shrinks to one and hides both edit buttons. Any other pair leaves the
        // inflated layout.
        if (mFrom == 1) {
            if (useFilter == 0 && useEditer == 1) {
                mEditTypeLayout.setWeightSum(2);
            } else if (useFilter == 1 && useEditer == 0) {
                mEditTypeLayout.setWeightSum(1);
                mRotateButton.setVisibility(View.GONE);
                mCropButton.setVisibility(View.GONE);
            }
        }
        // Defaults when upload settings are not loaded yet: at most 800x960 at JPEG-style
        // quality 90. The aspect mode's first crop reads them too.
        if (mParam == null) {
            // ParamImgInit also assigns mParam, so if it finishes later it replaces these defaults
            // for the decodes in onActivityResult.
            mParam = new ParamImg();
            mParam.minResolution = 160;
            mParam.width = 800;
            mParam.height = 960;
            mParam.quality = 90;
        }
        if (!mAspect) {
            imgPath = BitmapUtil.getImagePath(getApplicationContext(), imgPath);
            // The EXIF angle is read from the resolved path, not the raw extra, and compressImage
            // receives it together with the working path and mParam's limits.
            original = BitmapUtil.getExifAngle(imgPath);
            bitmap = BitmapUtil.compressImage(this, imgPath, BitmapUtil.getImgPath(), original, mParam.width,
                    mParam.height, mParam.quality);
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            } else {
                Toast.makeText(this, "该图片不存在", Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    protected void onDestroy() {
        recycleBitmap(bitmap);
        super.onDestroy();
    }

    /**
     * On RESULT_OK the old bitmap is recycled first. Then the "imagepath" extra is decoded, or the
     * working path when that extra is absent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            recycleBitmap(bitmap);
            String path = data.getStringExtra("imagepath");

            if (path == null) {
                path = BitmapUtil.getImgPath();
            }
            bitmap = BitmapUtil.decodeByFile(path, mParam.width, mParam.height);
            mImageView.setImageBitmap(bitmap);
        } else if (resultCode == RESULT_CANCELED && data != null) {
            // cancelling the first crop closes the editor
            if (data.getBooleanExtra("firstCrop", false)) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            gotoBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles rotate_btn and crop_btn, which findView gives no listener and onClick does not
     * cover. Both screens get the working path, not imgPath, plus a 1:1 aspect pair in aspect mode
     * and 0:0 otherwise. A fast double click is ignored.
     */
    public void performOnClick(View v) {
        if (!ClickHelper.isFastDoubleClick()) {
            Intent i = new Intent();
            if (getIntent().getBooleanExtra("aspect", false)) {
                i.putExtra("mAspectX", 1);
                i.putExtra("mAspectY", 1);
            } else {
                i.putExtra("mAspectX", 0);
                i.putExtra("mAspectY", 0);
            }
            switch (v.getId()) {
            case R.id.rotate_btn:
                i.setClass(ImageEdit.this, ImageRotate.class);
                i.putExtra(mPicPathKey, BitmapUtil.getImgPath());
                startActivityForResult(i, REQUEST_ROTATE);
                break;

            case R.id.crop_btn:
                i.setClass(ImageEdit.this, ImageCrop.class);
                i.putExtra(mPicPathKey, BitmapUtil.getImgPath());
                startActivityForResult(i, REQUEST_CROP);
                break;

            default:
                break;
            }
        }
    }

    /**
     * With from == 1 the cancel result is set explicitly. Otherwise the screen finishes without
     * setting one.
     */
    private void gotoBack() {

        if (mFrom == 1) {
            setResult(RESULT_CANCELED, null);
        }
        finish();

    }

    /**
     * Loads upload settings off the main thread into mParam. It has no onPostExecute, so an image
     * already compressed with the defaults is not redone.
     */
    class ParamImgInit extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mParam = ParamInit.getUploadImg(getApplicationContext());
            return null;
        }

    }

    /**
     * The view is cleared before recycle so it never draws a recycled bitmap. Null and already
     * recycled bitmaps are skipped.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            mImageView.setImageBitmap(null);
            bitmap.recycle();
        }
    }

    @Override
    public void onClick(View v) {
        if (!ClickHelper.isFastDoubleClick()) {
            switch (v.getId()) {
            case R.id.mBackBtn:
                gotoBack();
                break;
            // Next returns the URI parsed from UtilFolder.getUpImagePath() as the result data.
            case R.id.mNextBtn:
                String path = UtilFolder.getUpImagePath();
                Uri outuri = Uri.parse(path);
                Intent mIntent = new Intent();
                if (outuri != null) {
                    mIntent.setData(outuri);
                    setResult(RESULT_OK, mIntent);

                } else {
                    setResult(RESULT_CANCELED, null);
                }
                finish();
                break;
            default:
                break;
            }
        }
    }
}
