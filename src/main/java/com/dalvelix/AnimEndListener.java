package com.dalvelix;

import android.view.animation.Animation;

/**
 * Animation listener for callers that only react to the end of an animation; start and repeat
 * are ignored.
 */
public abstract class AnimEndListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public abstract void onAnimationEnd(Animation animation);
}
