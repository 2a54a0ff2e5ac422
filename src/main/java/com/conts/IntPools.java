package com.conts;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.caltatec.MyApp;
import com.caltatec.R;

/**
 * Numeric constants of the native client.
 */
public class IntPools {

    /** Build channel: 0 the normal package, 1 the QQ channel package (QQ logos and login layout). */
    public static int mChannelType = 0;

    /** UtilFolder.mFoldArray index of the folder pictures are saved to for the gallery ("MLY"). */
    public static int albumImgIndex = 6;

    /**
     * The click feedback animation (R.anim.alpha_action), a new instance per call so that views
     * animating at the same time do not share one.
     */
    public static Animation getAlphaAnim() {
        return AnimationUtils.loadAnimation(MyApp.gApp, R.anim.alpha_action);
    }
}
