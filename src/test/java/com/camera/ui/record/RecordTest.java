package com.camera.ui.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;

import android.app.Activity;
import android.media.CamcorderProfile;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.location.DeviceHost;
import com.caltatec.photo.AppPage;
import com.video.HostCamera;
import com.video.HostRecorder;
import com.video.HostSurface;
import com.video.VideoTest;

/** The recording screen a web page opens (vedio_upload) and its player (TabsTest: the upload). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostCamera.class, HostRecorder.class })
public class RecordTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        DeviceHost.freshTaps();
        HostCamera.twoCameras();
    }

    /** The page's recorder: a clip shorter than the minimum keeps recording; the clip plays. */
    @Test
    @Config(shadows = HostSurface.class) // not for the player's VideoView, a SurfaceView too
    public void aClipNeedsTheMinimumLengthAndPlays() throws Exception {
        AppPage page = new AppPage(host, "1001");
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                10, 2, 2, 1500000, 30, 720, 480, 3, 64000, 44100, 1, CamcorderProfile.QUALITY_480P));
        page.bridge.open("{\"pageName\":\"vedio_upload\",\"data\":{\"minTime\":\"3\",\"maxTime\":\"10\","
                + "\"url\":\"http://mapi.app.example/home/upload_video\",\"postData\":\"video_seconds=4\","
                + "\"video_filename\":\"video\"}}");
        Activity rec = host.follow(page.web);
        assertTrue(rec instanceof MediaRecorderActivity);
        VideoTest.surfaceOf(rec).create();
        View record = rec.findViewById(R.id.mStartCapBtn);
        record.performClick();
        VideoTest.advance(2000);
        record.performClick(); // too short: still recording
        assertEquals(View.GONE, rec.findViewById(R.id.mNextBtn).getVisibility());
        VideoTest.advance(2000);
        record.performClick();
        String shown = ((TextView) rec.findViewById(R.id.mRecordTime)).getText().toString();
        assertTrue(shown, shown.matches("4\\.\\d/10s"));
        rec.findViewById(R.id.videoPlay).performClick(); // watch it first
        android.content.Intent play = shadowOf(rec).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(HostRecorder.CLIP_BYTES, new java.io.File(play.getStringExtra("path")).length());
    }


    /** The player the recorder opens: the clip's file, shown once the media is ready. */
    @Test
    public void playerPlaysTheClip() throws Exception {
        java.io.File clip = new java.io.File(AppHost.app().getCacheDir(), "clip.mp4");
        new java.io.FileOutputStream(clip).close();
        android.content.Intent i = new android.content.Intent(AppHost.app(), VideoPlayerActivity.class);
        i.putExtra("path", clip.getAbsolutePath());
        Activity player = host.start(i);
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        assertEquals("file://" + clip.getAbsolutePath(), shadowOf(video).getVideoURIString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.progress).getVisibility());
        shadowOf(video).getOnPreparedListener().onPrepared(null); // the media is ready
        assertEquals(View.GONE, player.findViewById(R.id.progress).getVisibility());
        assertTrue(video.isPlaying());
    }
}
