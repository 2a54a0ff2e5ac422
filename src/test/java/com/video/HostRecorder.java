package com.video;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;

/**
 * The device's recorder for the tests: Robolectric's, which also writes the clip on stop and
 * gives it a first frame (what MediaMetadataRetriever reads back).
 */
@Implements(MediaRecorder.class)
public class HostRecorder extends ShadowMediaRecorder {

    /** Bytes of each clip written. */
    public static final int CLIP_BYTES = 4096;

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        try {
            FileOutputStream out = new FileOutputStream(getOutputPath());
            byte[] clip = new byte[CLIP_BYTES];
            // an MP4 starts with its "ftyp" box
            System.arraycopy(new byte[] { 0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' }, 0, clip, 0, 12);
            out.write(clip);
            out.close();
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(60, 120, 200));
            ShadowMediaMetadataRetriever.addFrame(getOutputPath(), 0, frame);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
