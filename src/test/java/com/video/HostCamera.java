package com.video;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import android.hardware.Camera;

/**
 * The device's camera for the tests: Robolectric's, which also tells which camera is streaming
 * preview frames to a callback, so a test can hand it frames as the sensor would.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {

    private static HostCamera streaming;

    @Override
    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        streaming = cb == null ? null : this;
    }

    /** One preview frame (NV21) to whoever listens; false when no one does. */
    public static boolean frame(byte[] nv21) {
        if (streaming == null) {
            return false;
        }
        streaming.invokePreviewCallback(nv21);
        return true;
    }

    /** A back and a front camera, as most phones have. */
    public static void twoCameras() {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        streaming = null;
    }
}
