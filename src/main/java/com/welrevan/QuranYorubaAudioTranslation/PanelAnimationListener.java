package com.welrevan.QuranYorubaAudioTranslation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows the panel while its animation runs and clears the finished animation from it.
 */
public class PanelAnimationListener implements Animation.AnimationListener {

	private final SlidingPanel panel;

	public PanelAnimationListener(SlidingPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Made visible at the start so the panel shows while it slides.
		panel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Visibility is not reset here, so the panel stays visible once the animation ends.
		panel.clearAnimation();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// A repeat changes nothing in the panel.
	}
}
