/*
 * Activity that shows a picture, lays a crop frame over it, and writes the chosen part to
 * BitmapUtil.getImgPath(). initData reads the path and aspect extras and decodes a local picture
 * once the upload settings are known, taken from ParamInit or fetched by ParamImgInit. onResume
 * either schedules a KMessageRegion message or downloads an http picture whose callback schedules
 * the same message. MyHandler then builds the crop view over the screen area the picture fills.
 * Finish maps the crop to bitmap pixels, saves it and returns RESULT_OK; back returns
 * RESULT_CANCELED.
 */
package com.selnerel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.entity.ParamImg;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.net.callback.BitmapCallback;
import com.net.listener.OnRequestDialogListener;
import com.net.request.Request;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.obrora.ImageCropView;

import java.lang.ref.WeakReference;

public class ImageCrop extends AbstractActivity implements View.OnClickListener {
    private static final int KMessageRegion = 1;

    public static final String TAG = ImageCrop.class.getSimpleName();

    private String mImgPath;
    /**
     * The handler holds the activity weakly, so a pending message does not keep a finished
     * activity alive; handleMessage does nothing once it is gone.
     */
    public MyHandler mHandler = new MyHandler(ImageCrop.this);

    static class MyHandler extends Handler {
        WeakReference<ImageCrop> mActivity;

        MyHandler(ImageCrop activity) {
            mActivity = new WeakReference<ImageCrop>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ImageCrop mImgAct = mActivity.get();
            switch (msg.what) {
                case KMessageRegion: {
                    if (mImgAct != null) {
                        // mBitmap is still null when decoding failed, the download has not
                        // arrived, or settings are still loading; then no crop view is built.
                        if (mImgAct.mBitmap != null) {
                            mImgAct.initImageCropView();
                        }
                    }
                }
                    break;
            }
        }
    }

    private FrameLayout mSubCropLayout;
    private View mCropLayout;
    Button mBackBtn;
    Button mNextBtn;
    private TextView mTitle;
    private ParamImg mParam;
    private Bitmap mBitmap;
    private ImageCropView imageCropView;
    private ImageView imageView;
    /**
     * The EXIF angle read from the file, passed to compressImage.
     */
    private int original;
    /**
     * Set in initData and cleared by the first onResume or download callback, so picture set-up
     * runs once per creation rather than on every resume.
     */
    private boolean isCreate;

    /**
     * Default to 0 when the extras are missing; passed unchanged to ImageCropView.setAspect.
     */
    private int mAspectX = 0;
    private int mAspectY = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop);

        // The views first: with the upload settings at hand initData shows the picture at once.
        findView();
        initData();

    }

    public void initData() {
        mImgPath = getIntent().getStringExtra(ImageEdit.mPicPathKey);
        mAspectX = getIntent().getIntExtra("mAspectX", 0);
        mAspectY = getIntent().getIntExtra("mAspectY", 0);

        isCreate = true;
        if (ParamInit.mParamImg != null) {
            mParam = ParamInit.mParamImg;
            // Only non-http paths are decoded here; http addresses are downloaded from onResume.
            if (mImgPath != null && !URLUtil.isHttpUrl(mImgPath)) {
                handleLocalImage();
            }
        } else {
            // Without cached settings, local decoding waits for ParamImgInit.onPostExecute.
            new ParamImgInit().execute();
        }
    }

    public void findView() {
        mTitle = (TextView) findViewById(R.id.mTitle);
        mTitle.setText(R.string.mCropTitle);

        mNextBtn = (Button) findViewById(R.id.mNextBtn);
        mNextBtn.setVisibility(View.VISIBLE);
        mNextBtn.setText(getString(R.string.mOverStr));
        mNextBtn.setOnClickListener(ImageCrop.this);

        mBackBtn = (Button) findViewById(R.id.mBackBtn);
        mBackBtn.setOnClickListener(ImageCrop.this);

        mCropLayout = findViewById(R.id.mCropLayout);
        mSubCropLayout = (FrameLayout) findViewById(R.id.mSubCropLayout);

        imageView = (ImageView) findViewById(R.id.imageview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isCreate) {
            // A local picture was already decoded by initData, so it only needs the crop view.
            // Posting it 20 ms later runs it after this resume, and reLayoutView returns an empty
            // rect while mCropLayout is still unmeasured.
            if (!URLUtil.isHttpUrl(mImgPath))
            {
                mHandler.sendEmptyMessageDelayed(KMessageRegion, 20);
                isCreate = false;
            } else {
                handleNetImage(mImgPath);
                isCreate = false;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void handleNetImage(String url) {
        Request mPost = new Request(url);
        mPost.setRequsetListener(new OnRequestDialogListener<>().setDialog(mProDialog));
        mPost.setCallback(new BitmapCallback() {
            @Override
            public void callback(Bitmap callback) {
                mBitmap = callback;
                // The downloaded bitmap is saved under a name from the url and cropped as
                // downloaded, without the upload width and height limits used for local files.
                BitmapUtil.save2ImgFolder(callback, url);
                ImageCrop.this.mHandler.sendEmptyMessageDelayed(KMessageRegion, 10);
                isCreate = false;
            }
        });
        mPost.setHttpType("get");
        mPost.execute(ImageCrop.this);
    }

    private void handleLocalImage() {
        try {
            String tmpPath = "";
            // On the first crop, the path is resolved and its EXIF rotation read. The picture is
            // then compressed into the working file at getImgPath with the upload width, height
            // and quality. Later crops decode the given path directly.
            if (getIntent().getBooleanExtra("firstCrop", false)) {
                mImgPath = BitmapUtil.getImagePath(mApp, mImgPath);
                original = BitmapUtil.getExifAngle(mImgPath);
                mBitmap = BitmapUtil.compressImage(mApp, mImgPath, BitmapUtil.getImgPath(),
                        original, mParam.width, mParam.height, mParam.quality);
                if (mBitmap != null) {
                    imageView.setImageBitmap(mBitmap);
                } else {
                    Trace.showShortToast(R.string.mPhotoExistedNo);
                }
                tmpPath = BitmapUtil.getImgPath();
            } else {
                tmpPath = mImgPath;
            }
            // In both branches mBitmap finally comes from decodeByFile within the upload width and
            // height, replacing the compressImage result.
            mBitmap = BitmapUtil.decodeByFile(tmpPath, mParam.width, mParam.height);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Trace.showShortToast(R.string.outofmemory_tip);
            this.finish();
        }
    }

    private void initImageCropView() {
        // The returned rect is the screen area the picture fills; gotoSave later maps crop
        // coordinates back through it.
        Rect rect = reLayoutView(imageView, mBitmap.getWidth(), mBitmap.getHeight());
        imageView.setImageBitmap(mBitmap);

        imageCropView = new ImageCropView(this);
        // The aspect first: setRegion lays out the starting crop by it.
        imageCropView.setAspect(mAspectX, mAspectY);
        imageCropView.setRegion(rect);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.CENTER;
        mSubCropLayout.addView(imageCropView, layoutParams);
    }

    /**
     * Scales the view to fit inside mCropLayout while keeping the picture's aspect ratio. It
     * returns that area in layout coordinates, or an empty Rect if the layout is unmeasured or the
     * view has no params. Example: a 1080x1500 layout and a 2000x4000 bitmap give 750x1500, left
     * 165, right 915.
     */
    private Rect reLayoutView(View view, int src_width, int src_height) {
        Rect rect = new Rect();
        if (mCropLayout.getWidth() == 0 || mCropLayout.getHeight() == 0) {
            return rect;
        }

        Rect rc = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rc);
        int statusBarHeight = rc.top;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return rect;
        }

        int parent_height = mCropLayout.getHeight();
        int parent_width = mCropLayout.getWidth();
        // Compares the two aspect ratios by cross-multiplying in integers. A relatively taller
        // picture is fitted to the height, otherwise to the width.
        if (src_width * parent_height < src_height * parent_width) {
            params.width = src_width * parent_height / src_height;
            params.height = parent_height;
        } else {
            params.width = parent_width;
            params.height = src_height * parent_width / src_width;
        }

        view.setLayoutParams(params);

        int left = (parent_width - params.width) / 2;
        int top;
        int bottom;

        // When the visible frame's top is under 38 px, top and bottom both move up by 19 px. For
        // example, a 1500 layout with a 1500 picture gives top -19 and bottom 1481.
        if (statusBarHeight < 38) {
            top = (parent_height - params.height - 38) / 2;
            bottom = (params.height + parent_height - 38) / 2;
        } else {
            bottom = (params.height + parent_height) / 2;
            top = (parent_height - params.height) / 2;
        }
        int right = (params.width + parent_width) / 2;

        rect = new Rect(left, top, right, bottom);

        return rect;
    }

    private void gotoImageEdit(boolean isBack) {
        Intent intent = new Intent();
        // Both outcomes return the working file path; only the cancel also echoes the incoming
        // firstCrop flag.
        intent.putExtra("imagepath", BitmapUtil.getImgPath());
        if (isBack) {
            intent.putExtra("firstCrop", getIntent().getBooleanExtra("firstCrop", false));
            setResult(RESULT_CANCELED, intent);
        } else {
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void gotoSave() {
        // Finish does nothing until the crop view exists.
        if (imageCropView != null) {
            Rect cropRect = imageCropView.getCropRect();
            Rect regionRect = imageCropView.getRegion();

            int left = (int) ((float) (cropRect.left - regionRect.left) / regionRect.width() * mBitmap.getWidth());
            // Maps the crop rectangle from the screen region to bitmap pixels, both axes measured
            // from the region's corner (a picture narrower than the screen starts right of 0). For
            // example, with a region of height 1500 and top 0 and a bitmap of height 2000, a crop
            // top of 300 becomes 300/1500*2000 = 400.
            int top = (int) ((float) (cropRect.top - regionRect.top) / regionRect.height() * mBitmap
                    .getHeight());
            int right = (int) ((float) (cropRect.right - regionRect.left) / regionRect.width() * mBitmap.getWidth());
            int bottom = (int) ((float) (cropRect.bottom - regionRect.top) / regionRect.height() * mBitmap
                    .getHeight());

            Trace.i(TAG, "left: " + left);
            Trace.i(TAG, "top:" + top);
            Trace.i(TAG, "right:" + right);
            Trace.i(TAG, "bottom:" + bottom);

            // Width and height come from the mapped corners; Bitmap.createBitmap throws if either
            // is zero or negative.
            Rect rect = new Rect(left, top, right, bottom);
            int width = right - left;
            int height = bottom - top;
            Bitmap croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(croppedImage);
            Rect dstRect = new Rect(0, 0, width, height);
            // Source and destination have the same size, so the region is copied pixel for pixel.
            canvas.drawBitmap(mBitmap, rect, dstRect, null);
            // Overwrites the working file at the upload quality before returning RESULT_OK.
            BitmapUtil.saveBitmap2Sdcard(croppedImage, BitmapUtil.getImgPath(), mParam.quality);
            gotoImageEdit(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns RESULT_CANCELED with the path, then the key still reaches the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            gotoImageEdit(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBackBtn:
                gotoImageEdit(true);
                break;
            case R.id.mNextBtn:
                gotoSave();
                break;
        }
    }

    /**
     * Loads the upload settings off the main thread when ParamInit has none cached, then decodes a
     * local picture.
     */
    class ParamImgInit extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            mParam = ParamInit.getUploadImg(getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mImgPath != null && !URLUtil.isHttpUrl(mImgPath)) {
                handleLocalImage();
                // Dropping any pending KMessageRegion before re-posting means the crop view is
                // built once, after the bitmap exists, even if onResume had already queued one.
                mHandler.removeMessages(KMessageRegion);
                mHandler.sendEmptyMessageDelayed(KMessageRegion, 20);
            }
        }
    }

}
