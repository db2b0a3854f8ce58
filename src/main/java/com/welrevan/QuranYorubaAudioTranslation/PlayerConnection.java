package com.welrevan.QuranYorubaAudioTranslation;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the list screen to the audio service: hands the service its playlist and rebinds the
 * list adapter once connected.
 */
public class PlayerConnection implements ServiceConnection {

	final Podcast17872 podcast;

	public PlayerConnection(Podcast17872 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder; any other binder fails this cast.
		podcast.audioService = (AudioService) ((ServiceBinder) binder).getService();
		podcast.serviceBound = true;
		// With no playlist loaded yet, the service is bound but gets no playlist here.
		if (podcast.playlist != null) {
			podcast.syncServicePlaylist(podcast.playlist);
			podcast.bindListAdapter(podcast.getListView());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Called when the service dies, not on unbind; the stale reference is dropped.
		podcast.audioService = null;
		podcast.serviceBound = false;
	}
}
