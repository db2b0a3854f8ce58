package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Posted after a temporary notice in the episode's status line; puts the shown item's cache status
 * back, or clears the line when there is no cache service.
 */
public class StatusClearRunnable implements Runnable {

	final Podcast17872_Episode_AudioCacheServiceReceiver receiver;

	public StatusClearRunnable(Podcast17872_Episode_AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		Podcast17872_Episode episode = receiver.episode;
		// With a trackIndex of -1 there is no uri to refresh, so the line is cleared as when the
		// cache service is gone.
		if (episode.cacheService != null && episode.trackIndex != -1) {
			episode.refreshStatus(episode.getCurrentUri());
		} else {
			episode.setStatusText("");
		}
	}
}
