package com.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.location.DeviceHost;
import com.caltatec.photo.AppPage;
import com.google.gson.JsonArray;

/** The video check a web page starts (vedio_cut). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostCamera.class, HostJpeg.class, HostSurface.class })
public class VideoTest {

    private final AppHost host = new AppHost();

    private static final String CHECK = "{\"beginTime\":\"1\",\"photoNum\":\"3\",\"totalTime\":\"4\",\"useBackCamera\":\"0\","
            + "\"intro\":\"请正对屏幕\",\"countdownText\":\"还剩%d秒\",\"url\":\"http://mapi.app.example/video/frame\","
            + "\"postData\":\"type=validate\",\"successFunc\":\"onFrames\",\"errorFunc\":\"onNoFrames\"}";

    @Before
    public void setUp() throws Exception {
        DeviceHost.freshTaps();
        HostCamera.twoCameras();
    }

    /** The page's video check: front camera, countdown, frames uploaded; the page gets their urls. */
    @Test
    public void videoCheckUploadsFramesToThePage() throws Exception {
        AppPage page = new AppPage(host, "1001");
        int stored = AppHost.backend().store.list("video_frames").size();
        page.bridge.cutVideoPhoto(CHECK);
        Activity check = host.follow(page.web);
        assertTrue(check instanceof ValidateImage);
        surfaceOf(check).create();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // the front one

        check.findViewById(R.id.mStartCapBtn).performClick();
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0x80);
        // the sensor streams a frame each 0.5 s; the check takes them from 1 s on, one a second
        for (int i = 0; i < 7; i++) {
            advance(500);
            assertTrue(HostCamera.frame(frame));
        }
        advance(2000); // the 4 s countdown ends, and a second later the screen
        assertTrue(check.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        shadowOf(page.web).receiveResult(check.getIntent(), shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        for (int i = 0; i < 50 && (page.lastJs() == null || !page.lastJs().contains("onFrames")); i++) {
            advance(100); // the last uploads finish
        }
        JsonArray frames = AppHost.backend().store.list("video_frames");
        assertEquals(stored + 3, frames.size());
        String js = page.lastJs();
        assertTrue(js, js.startsWith("javascript:onFrames("));
        assertTrue(js, js.contains("/frame/" + frames.size() + ".jpg"));
    }

    /** The user leaves during the countdown and comes back: the camera opened again still streams frames to the check. */
    @Test
    public void framesStillGoToTheCheckAfterTheScreenComesBack() throws Exception {
        AppPage page = new AppPage(host, "1001");
        page.bridge.cutVideoPhoto(CHECK);
        Activity check = host.follow(page.web);
        surfaceOf(check).create();
        check.findViewById(R.id.mStartCapBtn).performClick();
        advance(500);
        ((SurfaceHolder.Callback) check).surfaceDestroyed(null);
        surfaceOf(check).create();
        assertTrue(HostCamera.frame(new byte[640 * 480 * 3 / 2]));
    }

    public static HostSurface surfaceOf(Activity a) {
        return (HostSurface) Shadow.extract(a.findViewById(R.id.surface_validate_show));
    }

    /**
     * Lets ms pass, a tenth of a second at a time, on the main thread's clock and the wall clock
     * alike (the screen times its countdown by the one and its frames by the other, which on a
     * device go together); the background uploads run meanwhile.
     */
    public static void advance(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
