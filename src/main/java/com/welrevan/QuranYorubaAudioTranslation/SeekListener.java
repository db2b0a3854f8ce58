package com.welrevan.QuranYorubaAudioTranslation;

import android.widget.SeekBar;

/**
 * Episode seek bar: shows the dragged time, then seeks the service when it holds the shown track,
 * or else stores the position as the track's saved progress.
 */
public class SeekListener implements SeekBar.OnSeekBarChangeListener {

	final Podcast17872_Episode episode;

	public SeekListener(Podcast17872_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the label follows the drag; the real seek waits for onStopTrackingTouch, so
		// playback is not moved at every step.
		if (fromUser) {
			episode.setCurrentTime(TimeFormatter.formatMillis(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int progress = seekBar.getProgress();
		AudioService service = episode.audioService;
		Playlist playlist = episode.playlist;
		if (playlist == null) {
			return;
		}
		// Seeking the service is valid only when it has prepared this same playlist and track;
		// otherwise the position would land in another track.
		if (service != null && service.isPrepared() && playlist.matches(service.getPlaylist())
				&& service.getTrackIndex() == episode.trackIndex) {
			service.seekTo(progress);
		} else if (episode.cacheService != null) {
			AudioItem item = playlist.getItem(episode.trackIndex);
			if (item != null) {
				// Progress is in milliseconds, the unit formatMillis reads above.
				episode.cacheService.setItemProgress(item.getUri(), progress);
			}
		}
	}
}
