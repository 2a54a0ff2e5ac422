/*
 * Activity listing photo albums. onCreate wires the title, the back button and a ListView backed
 * by an adapter over albumList, then starts AlbumFolderTask to fill that list. Tapping an album
 * opens CustomPhotoList with that album's bucket id, using request code 3. An OK result is handed
 * straight back to this activity's caller with the same data, and this activity finishes.
 */
package com.selnerel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.entity.AlbumListEntity;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class AlbumFolders extends AbstractActivity {

    /**
     * Created at construction so findView can hand this exact instance to the adapter; the task
     * later refills it in place.
     */
    public List<AlbumListEntity> albumList = new ArrayList<AlbumListEntity>();
    public AlbumFolderAdapter mAdapter;
    public ListView mList;
    boolean flag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_album);
        // findView creates mAdapter, which AlbumFolderTask.onPostExecute calls when loading
        // completes.
        findView();
        getAlbumFolders();

    }

    public void getAlbumFolders() {
        new AlbumFolderTask(this).execute();
    }

    private void findView() {
        // 设置功能键不可用
        this.findViewById(R.id.mNextBtn).setVisibility(View.GONE);

        // 标题
        TextView title = (TextView) this.findViewById(R.id.mTitle);
        title.setText(R.string.mCustomAlbumTitleStr);
        title.setVisibility(View.VISIBLE);

        Button mBackBtn = (Button) findViewById(R.id.mBackBtn);
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 列表
        mList = (ListView) findViewById(R.id.albumList);
        mAdapter = new AlbumFolderAdapter(this, albumList);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                enterTopAlbum(position);
            }
        });

    }

    /**
     * 根据相册ID，跳入相册里面的图片列表
     * 
     * @param mPos 点击列表的位置
     */
    public void enterTopAlbum(int mPos) {
        // Taps on an empty list are ignored; otherwise mPos is used as an index into the list the
        // adapter shows.
        if (albumList != null && albumList.size() > 0) {
            Intent intent = new Intent(this, CustomPhotoList.class);
            // The id is sent as a String because CustomPhotoList reads "bucketId" with
            // getStringExtra.
            intent.putExtra("bucketId", String.valueOf(albumList.get(mPos).getBucket_id()));
            startActivityForResult(intent, 3);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is forwarded, carrying the chosen photo's "path" extra. A cancelled photo
        // list leaves this album list open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
