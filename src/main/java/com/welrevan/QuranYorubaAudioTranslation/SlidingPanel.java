package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int animationDuration = 300;
	private boolean isOpen = false;
	private Animation fadeAnimation = null;
	Animation.AnimationListener animationListener = new PanelAnimationListener(this);

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Reads the custom duration attribute and falls back to 300 ms when it is absent.
		TypedArray a = context.obtainStyledAttributes(attrs,
				StyleableAttrs.SlidingPanel, 0, 0);

		animationDuration = a.getInt(0, 300);
		// A TypedArray must be recycled once it has been read.
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		
		String msg = "SlidingPanel construct isOpen: " + isOpen;
	}
}
