/*
 * Holds an activity and an intent so that starting the activity can be handed to anything that
 * runs a Runnable.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run.
 */
public class LaunchRunnable implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public LaunchRunnable(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
