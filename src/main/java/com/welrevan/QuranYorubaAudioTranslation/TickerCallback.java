package com.welrevan.QuranYorubaAudioTranslation;

import android.view.View;
import android.widget.TextView;

/**
 * Blinks the current-time view of the list or the episode screen, to show playback is paused.
 */
public class TickerCallback {

	private final Podcast17872 podcast;
	private final Podcast17872_Episode episode;

	public TickerCallback(Podcast17872 podcast) {
		this.podcast = podcast;
		this.episode = null;
	}

	public TickerCallback(Podcast17872_Episode episode) {
		this.podcast = null;
		this.episode = episode;
	}

	void tick() {
		// Exactly one of podcast and episode is set, depending on the constructor used, so the
		// null check picks the screen.
		TextView timeView = podcast != null ? podcast.timeCurrentView : episode.currentTimeText;
		if (timeView != null) {
			// One toggle per tick: with ProgressTicker's 500 ms, one full blink takes a second.
			timeView.setVisibility(timeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
