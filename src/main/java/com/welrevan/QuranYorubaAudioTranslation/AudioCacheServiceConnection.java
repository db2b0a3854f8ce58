package com.welrevan.QuranYorubaAudioTranslation;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the episode screen to the cache service and redraws the shown track with its cache
 * status.
 */
public class AudioCacheServiceConnection implements ServiceConnection {

	final Podcast17872_Episode episode;

	public AudioCacheServiceConnection(Podcast17872_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder wrapping an AudioCacheService, or this cast throws.
		episode.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		episode.cacheBound = true;
		episode.cacheReady = true;
		// The episode saves this file on stop, so it must be the one in memory even when the
		// episode was opened without the list; a file already loaded or loading is left alone.
		episode.cacheService.requestFile("Podcast17872_cache.dat");
		// loadTrack also updates the menu items; with no track shown there is nothing to update.
		if (episode.trackIndex != -1) {
			episode.loadTrack(episode.trackIndex);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Called when the service's process dies, not on unbind; both flags drop together.
		episode.cacheService = null;
		episode.cacheBound = false;
		episode.cacheReady = false;
	}
}
