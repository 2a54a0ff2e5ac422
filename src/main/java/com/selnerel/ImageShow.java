/*
 * Viewer that loads the image named by the "mPath" extra into an ImageViewTouch through
 * UtilBase.INSTANCE.loadImg. Its Next button, labelled for saving locally, passes the displayed
 * bitmap to a BitmapSave task.
 */
package com.selnerel;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.task.BitmapSave;
import com.solnevel.framework.util.Trace;
import com.obrora.ImageViewTouch;

public class ImageShow extends AbstractActivity implements View.OnClickListener {
    public static final String TAG = "ImageShow";
    private TextView mTitle;
    private Button mNextBtn, mBackBtn;
    private String mPath;
    ImageViewTouch mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_show);
        mPath = getIntent().getStringExtra("mPath");
        Trace.i(TAG, "mPath:" + mPath);
        findView();
    }

    
    private void findView() {
        mTitle = (TextView) findViewById(R.id.mTitle);
        mTitle.setText(R.string.mEditTitleStr);
        mNextBtn = (Button) findViewById(R.id.mNextBtn);
        mNextBtn.setVisibility(View.VISIBLE);
        mNextBtn.setText(R.string.mSave2Local);
        mNextBtn.setOnClickListener(this);
        mBackBtn = (Button) findViewById(R.id.mBackBtn);
        mBackBtn.setOnClickListener(this);
        mView = (ImageViewTouch) findViewById(R.id.imageView);
        UtilBase.INSTANCE.loadImg(mPath, 4, mView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.mBackBtn:
            // Back simply closes the viewer and sets no result.
            finish();
            break;
        case R.id.mNextBtn:
            //调用保存方法
            new BitmapSave(this).execute(new Bitmap[] { mView.getBitmap() });
            break;
        default:
            break;
        }
    }

}
