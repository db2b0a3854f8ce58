/*
 * Reacts to audio-service broadcasts for the episode screen that registered it. STATE_CHANGED is
 * applied only for player type 2 and only when the playlist's current item is the displayed track;
 * any other state resets the screen to idle controls. POSITION_CHANGED moves the seek bar and
 * stores the position in the cache, TRACK_CHANGED loads the new track, ERROR shows the error
 * status, and NOW_PLAYING_TEXT_CHANGED is ignored.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17872_Episode_AudioServiceReceiver extends BroadcastReceiver

{
	final Podcast17872_Episode episode;
	public Podcast17872_Episode_AudioServiceReceiver(final Podcast17872_Episode episode)

	{
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.welrevan.QuranYorubaAudioTranslation.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent
					.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.STATE");
			int playerType = intent
					.getIntExtra("com.welrevan.QuranYorubaAudioTranslation.extra.PLAYER_TYPE", 0);
			AudioItem item = intent
					.getParcelableExtra("com.welrevan.QuranYorubaAudioTranslation.extra.CURRENT_ITEM");
			// Type 2 is what the episode passes when it starts or binds the service, so this
			// filters out other players' state reports.
			if (playerType == 2 && episode.playlist != null && item != null
					&& episode.playlist.getCurrentIndex() == episode.trackIndex
					&& item.isSameItem(episode.playlist.getCurrentItem())) {
				{
					// valueOf throws for a missing or unknown state name.
					PlayerState playerState = PlayerState.valueOf(state);
					episode.updatePlayButtons(playerState == PlayerState.Playing);
					if (playerState == PlayerState.Playing) {
						{
							episode.updateSeekBar();
							episode.stopProgressTicker();
							episode.updateStatus(episode.resolveStatus(episode.getCurrentUri(),
									ItemStatus.PLAYING));
						}} else if (playerState == PlayerState.Paused) {
						{
							episode.startProgressTicker();
							episode.updateStatus(ItemStatus.PAUSED);
						}} else if (playerState == PlayerState.Stopped) {
						{
							episode.resetProgress();
							episode.stopProgressTicker();
							episode.updateStatus(episode.resolveStatus(episode.getCurrentUri(),
									ItemStatus.STOPPED));
						}} else if (playerState == PlayerState.Preparing) {
						{
							episode.stopProgressTicker();
							if (episode.playlist != null) {
								{
									item = episode.playlist.getItem(episode.trackIndex);
									if (item != null
											&& item.isRemote()) {
										if (episode.cacheService == null
												|| !episode.cacheService
												.isCached(item
														.getUri())) {
											{
												episode.setStatusText(episode.getString(R.string.buffering));
											}
										}
									}
								}
							}}
					}
					// Playing is the only state that re-checks whether the goto-current-track item
					// should show.
					if (playerState == PlayerState.Playing) {
						{
							episode.updateGotoTrackItem();
						}}
				}} else {
				{
					// The broadcast concerns another player or track, so this screen shows a
					// stopped, playable state.
					episode.resetProgress();
					episode.updatePlayButtons(false);
					episode.stopProgressTicker();
				}}
		} else if ("com.welrevan.QuranYorubaAudioTranslation.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent
					.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILE");
			if (episode.isCurrentTrack(file)) {
				{
					// Position in milliseconds, defaulting to 0.
					int position = intent
							.getIntExtra("com.welrevan.QuranYorubaAudioTranslation.extra.SEEK_POSITION",
									0);
					if (episode.getSeekBar() != null) {
						{
							episode.seekBar.setProgress(position);
							episode.setCurrentTime(TimeFormatter.formatMillis(position));
						}}
					if (episode.cacheService != null) {
						{
							episode.cacheService.setItemProgress(file, position);
						}}
				}}
		} else if ("com.welrevan.QuranYorubaAudioTranslation.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
				action)) {

		} else if ("com.welrevan.QuranYorubaAudioTranslation.broadcast.TRACK_CHANGED".equals(action)) {
			int index = intent
					.getIntExtra("com.welrevan.QuranYorubaAudioTranslation.extra.TRACK_INDEX", -1);
			// A missing index (-1) reaches loadTrack, which ignores it because no item exists
			// there.
			if (index != episode.trackIndex) {
				{
					episode.loadTrack(index);
				}}

		} else if ("com.welrevan.QuranYorubaAudioTranslation.broadcast.ERROR".equals(action)) {
			if (episode.audioService != null) {
				{
					episode.updateStatus(ItemStatus.ERROR);
				}}
		}
	}
}
