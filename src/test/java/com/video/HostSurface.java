package com.video;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** A SurfaceView whose holder has a surface once created, as on a device (Robolectric's has none). */
@Implements(SurfaceView.class)
public class HostSurface extends ShadowSurfaceView {

    private final Holder holder = new Holder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    /** The system creating the view's surface: a surface appears and the callbacks hear of it. */
    public void create() {
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
    }

    static class Holder extends FakeSurfaceHolder {
        private Surface surface;

        @Override
        public Surface getSurface() {
            if (surface == null) {
                // a live surface (Robolectric's has no native side, so it reads as released)
                surface = new Surface(new SurfaceTexture(0)) {
                    @Override
                    public boolean isValid() {
                        return true;
                    }
                };
            }
            return surface;
        }
    }
}
