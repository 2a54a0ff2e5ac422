package com.selnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.location.DeviceHost;

/**
 * The image tools (rotate, crop) on the picked picture, as the chat opens the editor; their
 * rules checked on the pixels written (NATIVE graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageToolsTest {

    private final AppHost host = new AppHost();
    private static final long NOW = 1700000000L;

    @Before
    public void setUp() throws Exception {
        // Real pixels read files through a path Robolectric reaches only with --add-opens
        // java.base/java.io=ALL-UNNAMED; without it the read throws in a background task and the
        // app's crash handler ends the test JVM. Checked before anything else runs.
        Assume.assumeTrue("surefire argLine lacks --add-opens java.base/java.io=ALL-UNNAMED",
                Object.class.getModule().isOpen("java.io", ImageToolsTest.class.getModule()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreHost.install();
        DeviceHost.freshTaps();
    }

    /** Rotation rule: a right turn stands a wide picture up, its left side on top. */
    @Test
    public void editorTurnsThePictureRight() throws Exception {
        String path = MediaStoreHost.addPicture("Camera", "wide.png", 120, 60, MediaStoreHost.RED, MediaStoreHost.BLUE, NOW);
        Activity edit = openEditor(path);
        edit.findViewById(R.id.rotate_btn).performClick();
        Activity rotate = host.follow(edit);
        assertTrue(rotate instanceof ImageRotate);
        AppHost.idle(700);
        rotate.findViewById(R.id.right_rotate_btn).performClick();
        AppHost.idle(700);
        rotate.findViewById(R.id.mNextBtn).performClick();
        returnResult(rotate, edit);

        Bitmap turned = BitmapFactory.decodeFile(BitmapUtil.getImgPath());
        assertEquals(60, turned.getWidth());
        assertEquals(120, turned.getHeight());
        assertColour(MediaStoreHost.RED, turned.getPixel(30, 10));
        assertColour(MediaStoreHost.BLUE, turned.getPixel(30, 110));
        // done: the edited picture goes back to the chat
        AppHost.idle(700);
        edit.findViewById(R.id.mNextBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(BitmapUtil.getImgPath(), shadowOf(edit).getResultIntent().getData().toString());
    }

    /** Crop bounds: the untouched frame keeps the whole picture, a tall one centred on the screen too. */
    @Test
    public void cropKeepsTheWholeFramedPicture() throws Exception {
        String path = MediaStoreHost.addPicture("Camera", "tall.png", 60, 120, MediaStoreHost.RED, MediaStoreHost.BLUE, NOW);
        Activity edit = openEditor(path);
        edit.findViewById(R.id.crop_btn).performClick();
        Activity crop = host.follow(edit);
        assertTrue(crop instanceof ImageCrop);
        AppHost.idle(700);
        crop.findViewById(R.id.mNextBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        returnResult(crop, edit);

        Bitmap cropped = BitmapFactory.decodeFile(BitmapUtil.getImgPath());
        assertEquals(60, cropped.getWidth());
        assertEquals(120, cropped.getHeight());
        assertColour(MediaStoreHost.RED, cropped.getPixel(2, 60));
        assertColour(MediaStoreHost.BLUE, cropped.getPixel(57, 60));
    }

    /** Aspect mode: the editor opens a square crop at once, and the picture comes back square. */
    @Test
    public void aspectModeCropsASquare() throws Exception {
        String path = MediaStoreHost.addPicture("Camera", "tall.png", 60, 120, MediaStoreHost.RED, MediaStoreHost.BLUE, NOW);
        Intent i = new Intent(AppHost.app(), ImageEdit.class);
        i.putExtra(ImageEdit.mPicPathKey, path);
        i.putExtra("aspect", true);
        Activity edit = host.start(i);
        AppHost.idle(700);
        Activity crop = host.follow(edit);
        assertTrue(crop instanceof ImageCrop);
        AppHost.idle(700);
        crop.findViewById(R.id.mNextBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        returnResult(crop, edit);

        Bitmap cropped = BitmapFactory.decodeFile(BitmapUtil.getImgPath());
        assertEquals(cropped.getWidth(), cropped.getHeight());
    }

    /** ImageEdit as the chat opens it with the picked picture's path. */
    private Activity openEditor(String path) throws Exception {
        Intent i = new Intent(AppHost.app(), ImageEdit.class);
        i.putExtra(ImageEdit.mPicPathKey, path);
        Activity edit = host.start(i);
        AppHost.idle(700);
        return edit;
    }

    private static void returnResult(Activity child, Activity parent) {
        AlbumTest.returnResult(child, parent);
    }

    /** Within JPEG's loss of the colour expected. */
    private static void assertColour(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
