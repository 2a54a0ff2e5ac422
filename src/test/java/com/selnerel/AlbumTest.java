package com.selnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.location.DeviceHost;
import com.obrora.ImageViewTouch;

/** The album picker and the picture viewer, opened as the chat opens them. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    private final AppHost host = new AppHost();
    private static final long NOW = 1700000000L;

    @Before
    public void setUp() throws Exception {
        AppHost.backend();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreHost.install();
        DeviceHost.freshTaps();
    }

    /** The chat's picture button: albums (Camera first), one album's photos, the tapped one goes back. */
    @Test
    public void albumPickerReturnsTheTappedPhoto() throws Exception {
        MediaStoreHost.addPicture("WeiXin", "w1.png", 40, 30, MediaStoreHost.RED, MediaStoreHost.BLUE, NOW);
        MediaStoreHost.addPicture("Camera", "c1.png", 40, 30, MediaStoreHost.RED, MediaStoreHost.BLUE, NOW + 10);
        String newest = MediaStoreHost.addPicture("Camera", "c2.png", 40, 30, MediaStoreHost.BLUE, MediaStoreHost.RED, NOW + 20);
        Activity albums = host.start(new Intent(AppHost.app(), AlbumFolders.class));
        AppHost.idle(300);
        AbsListView list = (AbsListView) albums.findViewById(R.id.albumList);
        assertEquals(2, list.getAdapter().getCount());
        android.view.View first = list.getAdapter().getView(0, null, list);
        assertEquals("Camera", ((TextView) first.findViewById(R.id.mAlbumTitle)).getText().toString());
        assertEquals("(2)", ((TextView) first.findViewById(R.id.mAlbumToPhotoCount)).getText().toString());

        tap(list, 0);
        Activity photos = host.follow(albums);
        assertTrue(photos instanceof CustomPhotoList);
        AppHost.idle(300);
        AbsListView grid = (AbsListView) photos.findViewById(R.id.mPhotoGrid);
        assertEquals(2, grid.getAdapter().getCount());
        tap(grid, 0); // newest first
        assertEquals(newest, shadowOf(photos).getResultIntent().getStringExtra("path"));

        returnResult(photos, albums);
        assertTrue(albums.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
        assertEquals(newest, shadowOf(albums).getResultIntent().getStringExtra("path"));
    }

    /** A picture message opened from the chat: the server's picture, shown and saved to the phone. */
    @Test
    public void chatPictureShowsAndSaves() throws Exception {
        Intent i = new Intent(AppHost.app(), ImageShow.class);
        i.putExtra("mPath", "http://img1.photos.example/photo/1002/1.png");
        Activity show = host.start(i);
        AppHost.idle(500);
        Bitmap b = ((ImageViewTouch) show.findViewById(R.id.imageView)).getBitmap();
        assertEquals(160, b.getWidth());
        assertEquals(120, b.getHeight());
        show.findViewById(R.id.mNextBtn).performClick();
        AppHost.idle(500);
        Intent scan = shadowOf(AppHost.app()).getBroadcastIntents().get(shadowOf(AppHost.app()).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(160, BitmapFactory.decodeFile(scan.getData().getPath()).getWidth());
    }

    /** The finished child's result reaches the screen that started it, as the system delivers it. */
    static void returnResult(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppHost.idle(200);
    }

    static void tap(AbsListView list, int position) {
        ListAdapter rows = list.getAdapter();
        list.performItemClick(rows.getView(position, null, list), position, rows.getItemId(position));
        AppHost.idle(200);
    }
}
