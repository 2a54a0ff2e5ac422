package com.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

/**
 * Small icon animations: the chat "+" button turning into a "×" and back, and a pop-in that
 * fades away.
 */
public class IconAnim {

    private static final int PLUS_DURATION = 200;
    private static final float PLUS_OPEN_DEGREES = 45f;

    /** Turns the plus 45° so it reads as a close mark, and keeps it there. */
    public static void showPlus(View view) {
        rotate(view, 0f, PLUS_OPEN_DEGREES);
    }

    /** Turns the plus back to its resting angle. */
    public static void hidePlus(View view) {
        rotate(view, PLUS_OPEN_DEGREES, 0f);
    }

    private static void rotate(View view, float from, float to) {
        if (view == null) {
            return;
        }
        RotateAnimation anim = new RotateAnimation(from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(PLUS_DURATION);
        anim.setFillAfter(true);
        view.clearAnimation();
        view.startAnimation(anim);
    }

    /**
     * Shows the view growing and fading in over durationMs, then fading out over the same time;
     * the view ends invisible.
     */
    public static void startAnimIn(final View view, final int durationMs) {
        if (view == null) {
            return;
        }
        AnimationSet in = new AnimationSet(false);
        ScaleAnimation scale = new ScaleAnimation(0.3f, 1f, 0.3f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setInterpolator(new OvershootInterpolator());
        in.addAnimation(scale);
        in.addAnimation(new AlphaAnimation(0f, 1f));
        in.setDuration(durationMs);
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation out = new AlphaAnimation(1f, 0f);
                out.setDuration(durationMs);
                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.INVISIBLE);
                    }
                });
                view.startAnimation(out);
            }
        });
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        view.startAnimation(in);
    }
}
