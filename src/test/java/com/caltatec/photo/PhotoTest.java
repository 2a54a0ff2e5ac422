package com.caltatec.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.location.DeviceHost;
import com.caltatec.photo.series.ShowFragment;
import com.caltatec.photo.series.WebPhoto;
import com.caltatec.web.WebCommon;

/** The photo viewer a web page opens (show_img) over the server's pictures. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    private static final String PHOTOS = "http://img1.photos.example/photo/1002/";
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        DeviceHost.freshTaps();
    }

    @Test
    public void pageOpensPhotosToPageSaveAndFollow() throws Exception {
        AppPage page = new AppPage(host, "1001");
        page.bridge.open("{\"pageName\":\"show_img\",\"data\":{\"imgArr\":[{\"img\":\"" + PHOTOS + "1.png\"},"
                + "{\"img\":\"" + PHOTOS + "2.png\"},{\"img\":\"" + PHOTOS + "3.png\",\"jump_url\":"
                + "\"http://mapi.app.example/home/index?uid=1002\"}],\"index\":\"1\",\"allowSave\":\"1\"}}");
        Activity photos = host.follow(page.web);
        assertTrue(photos instanceof WebPhoto);
        AppHost.idle(800);
        assertEquals("2/3", text(photos, R.id.mTitle));
        assertEquals(120, shown(photos, 1).getIntrinsicWidth());
        assertEquals(160, shown(photos, 1).getIntrinsicHeight());

        ((ViewPager) photos.findViewById(R.id.pager)).setCurrentItem(2);
        AppHost.idle(800);
        assertEquals("3/3", text(photos, R.id.mTitle));
        assertEquals(140, shown(photos, 2).getIntrinsicWidth());

        // save: the shown picture goes to the phone's album
        photos.findViewById(R.id.mNextBtn).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        AppHost.idle(500);
        java.util.List<Intent> sent = shadowOf(AppHost.app()).getBroadcastIntents();
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(140, BitmapFactory.decodeFile(scan.getData().getPath()).getWidth());

        // the last picture links to a page
        View open = page(photos, 2).getView().findViewById(R.id.videoPlay);
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        Activity linked = host.follow(photos);
        assertTrue(linked instanceof WebCommon);
        assertEquals("http://mapi.app.example/home/index?uid=1002", linked.getIntent().getStringExtra("url"));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The pager's page showing picture i. */
    private static Fragment page(Activity a, int i) {
        String url = PHOTOS + (i + 1) + ".png";
        for (Fragment f : ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof ShowFragment && url.equals(f.getArguments().getString("extra_image_data"))) {
                return f;
            }
        }
        throw new AssertionError("no page for " + url);
    }

    private static BitmapDrawable shown(Activity a, int i) {
        return (BitmapDrawable) ((ImageView) page(a, i).getView().findViewById(R.id.imageView)).getDrawable();
    }
}
