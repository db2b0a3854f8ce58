package com.welrevan.QuranYorubaAudioTranslation;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the list screen to the cache service: asks for this podcast's cache file and hands the
 * service to the list adapter as its cache store.
 */
public class AudioCacheConnection implements ServiceConnection {

	final Podcast17872 podcast;

	public AudioCacheConnection(Podcast17872 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder wrapping an AudioCacheService, or this cast throws.
		podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		podcast.audioCacheBound = true;
		// The episode screen requests the same file name, so both screens share one cache file.
		podcast.audioCacheService.requestFile("Podcast17872_cache.dat");
		// Without a playlist there is nothing to list yet.
		if (podcast.playlist != null) {
			podcast.bindListAdapter(podcast.getListView());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		podcast.audioCacheService = null;
		podcast.audioCacheBound = false;
	}
}
