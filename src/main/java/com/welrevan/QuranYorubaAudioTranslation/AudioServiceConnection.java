package com.welrevan.QuranYorubaAudioTranslation;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the episode screen to the audio service, then brings the seek bar and the shown track
 * in line with it.
 */
public class AudioServiceConnection implements ServiceConnection {

	final Podcast17872_Episode episode;

	public AudioServiceConnection(Podcast17872_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// This works only with the binder returned by AudioService.onBind.
		episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
		episode.serviceBound = true;
		episode.updateSeekBar();
		// -1 means no track was chosen, so nothing is loaded.
		if (episode.trackIndex != -1) {
			episode.loadTrack(episode.trackIndex);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Called when the service is lost, not on unbind.
		episode.audioService = null;
		episode.serviceBound = false;
	}
}
