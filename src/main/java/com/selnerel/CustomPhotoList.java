/*
 * Activity showing one album's photos in a grid and returning the tapped photo's file path.
 * onCreate wires the views and starts PhotoInitTask. That task reads the "bucketId" extra, loads
 * that album's photos through MediaUtil off the main thread, and refills the static mPhotos list
 * the adapter shows. Tapping a photo sets RESULT_OK with the path in the "path" extra and
 * finishes. The back button or back key clears mPhotos and finishes without setting a result.
 */
package com.selnerel;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.entity.LocalPhoto;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.solnevel.framework.util.Trace;

import java.util.LinkedList;
import java.util.List;

public class CustomPhotoList extends AbstractActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public static final String TAG = CustomPhotoList.class.getSimpleName();

    /**
     * Static and shared by reference with CustomPhotoAdapter, so it outlives this activity; it is
     * cleared on back and replaced wholesale on each load.
     */
    public static List<LocalPhoto> mPhotos = new LinkedList<LocalPhoto>();
    private CustomPhotoAdapter mAdapter;
    private GridView mGrid;
    private String bucketId;

    private Button mNextBtn;
    public Button mPreviewBtn;
    public Button mCPOver;
    public TextView mCPNum;
    int mFrom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_photo_list);
        findView();
        new PhotoInitTask().execute();
    }

    private void findView() {
        // 标题
        TextView mTitleTxt = (TextView) findViewById(R.id.mTitle);
        mTitleTxt.setText(R.string.mCustomPLTitleStr);
        mTitleTxt.setVisibility(View.VISIBLE);

        Button mBackBtn = (Button) findViewById(R.id.mBackBtn);
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setOnClickListener(this);

        // 列表数据加载适配
        mGrid = (GridView) this.findViewById(R.id.mPhotoGrid);
        mAdapter = new CustomPhotoAdapter(CustomPhotoList.this, mPhotos);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(CustomPhotoList.this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The list is emptied before finishing, then the key still goes to the default handling
        // through super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mPhotos.clear();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBackBtn:
                mPhotos.clear();
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, final int mPos, long arg3) {
        Intent data = new Intent();
        // The path is read before finish; finish does not end this method, so the log line below
        // still runs.
        data.putExtra("path", mPhotos.get(mPos).mFilePath);
        setResult(RESULT_OK, data);
        finish();
        Trace.i(TAG, "CustomPhotoList.mPhotos.get(mPos): " + mPhotos.get(mPos).mFilePath);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 3 only redraws the grid from the current list.
            case 3:
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }

    }

    class ImgHandleTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // mProDialog is shown before the background step starts.
            mProDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    class PhotoInitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the main thread before doInBackground uses it; a missing extra leaves
            // bucketId null for the MediaUtil query.
            bucketId = getIntent().getStringExtra("bucketId");
        }

        /**
         * Written on the background thread and read in onPostExecute after doInBackground returns.
         */
        List<LocalPhoto> datas;

        @Override
        protected Void doInBackground(Void... params) {
            datas = MediaUtil.getPhotosByAlbumId(CustomPhotoList.this, bucketId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The shared list is cleared and refilled on the main thread just before notifying, so
            // the adapter's count and items change together.
            mPhotos.clear();
            mPhotos.addAll(datas);
            mAdapter.notifyDataSetChanged();
        }
    }

}
