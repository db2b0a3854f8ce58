/*
 * Reacts to cache-service broadcasts for the episode screen that registered it in onStart. LOADED
 * refreshes the menu when the loaded cache file is the one the screen saves; every other action
 * applies only when its URI equals the screen's current URI. A finished download hides the
 * progress bar and then either starts playback (when AUTOPLAY was requested) or marks the item
 * downloaded, recording that status in the cache. Delete, cancel, error and status-change
 * broadcasts update the status label and the menu.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast17872_Episode_AudioCacheServiceReceiver extends BroadcastReceiver

{
	final Podcast17872_Episode episode;
	public Podcast17872_Episode_AudioCacheServiceReceiver(final Podcast17872_Episode episode)
	{
		this.episode = episode;
	}
	@Override
	public void onReceive(Context context,	Intent intent)
	{
		String action = intent.getAction();
		if ("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
			// The name must match the file that the episode saves in onStop.
			if (fileName != null && fileName.equals("Podcast17872_cache.dat")) {
				{
					episode.updateMenuItems();
				}			}
		}
		else if ("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String uri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				{
					episode.updateMenuItems();
				}			}
		}
		else if ("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.DOWNLOADED"
				.equals(action) || "com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.ALREADY_IN_CACHE"
				.equals(action)) {
			String uri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				{
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode
								.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();
					// AUTOPLAY is true for download-and-play requests, including a play click in
					// download mode.
					if (intent
							.getBooleanExtra("com.welrevan.QuranYorubaAudioTranslation.extra.AUTOPLAY",
									false)) {
						Intent audioIntent = new Intent(
								"com.welrevan.QuranYorubaAudioTranslation.audio.action.PLAY", null,
								episode.getApplicationContext(), AudioService.class);
						episode.updateStatus(ItemStatus.PLAYING);
						if (episode.cacheService != null && episode.playlist != null) {
							{
								// -1 stands for no bound audio service; the status is then stored
								// without a position.
								int currentPosition = -1;
								if (episode.audioService != null) {
									{
										currentPosition = episode.audioService.getPosition();
									}}
								if (currentPosition != -1) {
									{
										episode.cacheService.setItemStatusAt(uri, currentPosition,
												ItemStatus.PLAYING);
									}} else {
									{
										episode.cacheService.setStatus(uri, ItemStatus.PLAYING);
									}}
							}}
						audioIntent.putExtra(
								"com.welrevan.QuranYorubaAudioTranslation.extra.TRACK_INDEX",
								episode.trackIndex);
						audioIntent
								.putExtra(
										"com.welrevan.QuranYorubaAudioTranslation.extra.PLAYER_TYPE",
										2);
						episode.startAudioService(audioIntent);
					} else {
						{
							episode.updateStatus(ItemStatus.DOWNLOADED);
							if (episode.cacheService != null && episode.playlist != null) {
								{
									int currentPosition = -1;
									if (episode.audioService != null) {
										{
											currentPosition = episode.audioService.getPosition();
										}}
									if (currentPosition != -1) {
										{
											episode.cacheService.setItemStatusAt(uri, currentPosition,
													ItemStatus.DOWNLOADED);
										}} else {
										{
											episode.cacheService.setStatus(uri, ItemStatus.DOWNLOADED);
										}}
								}}
						}}
				}			}
		}
		else if ("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				{
					episode.setStatusText(context.getString(R.string.status_deleted));
					if (episode.handler != null) {
						episode.handler.postDelayed(new StatusClearRunnable(this), 4500);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}			}
		}
		else if ("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				{
					episode.updateStatus(ItemStatus.CANCELLED);
					episode.updateMenuItems();
				}			}
		}
		else if ("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				{
					// A message from the service is shown in preference to the generic error
					// label.
					String errorMessage = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						{
							episode.setStatusText(context.getString(R.string.error_message, errorMessage));
						}} else {
						{
							episode.updateStatus(ItemStatus.ERROR);
						}}
					episode.updateMenuItems();
				}			}
		}
		else if ("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// This broadcast names its file in the FILE extra, not FROM_URI.
			String file = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILE");
			if (file != null && file.length() > 0 && file.equals(episode.getCurrentUri())) {
				{
					String statusName = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.STATUS");
					if (statusName != null) {
						{
							// valueOf throws IllegalArgumentException for a name that is not an
							// ItemStatus constant.
							ItemStatus status = ItemStatus.valueOf(statusName);
							episode.updateStatus(status);
							episode.updateMenuItems();
						}}}
			}		}
	}
}
