/*
 * Posts itself to a main-looper Handler and reposts after each tick, so the callback runs every
 * INTERVAL ms until stop clears the flag and removes the pending post.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.os.Handler;
import android.os.Looper;

/**
 * While started, calls its callback every 500 ms on the main thread.
 */
public class ProgressTicker implements Runnable {

	private static final int INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final TickerCallback callback;
	private boolean running;

	public ProgressTicker(TickerCallback callback) {
		this.callback = callback;
	}

	public void start() {
		// The flag keeps a second start from queueing a second chain of posts.
		if (!running) {
			running = true;
			handler.postDelayed(this, INTERVAL);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		if (running) {
			callback.tick();
			handler.postDelayed(this, INTERVAL);
		}
	}
}
