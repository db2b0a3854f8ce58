/*
 * Mirrors file-downloader broadcasts on the episode screen, acting only when the broadcast's
 * FROM_URI equals the screen's current URI. PROGRESS writes a byte-count label and drives the
 * download progress bar; CANCELLED and ERROR set the status and hide the bar. Every handled
 * broadcast ends by refreshing the menu items so the download and cancel options follow the new
 * state.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast17872_Episode_FileDownloaderReceiver extends BroadcastReceiver 

{
	final Podcast17872_Episode episode;
	public Podcast17872_Episode_FileDownloaderReceiver(final Podcast17872_Episode episode)
	{
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if ("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.PROGRESS".equals(
				action)) {
			String uri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				{
					long progressBytes = intent.getLongExtra("com.welrevan.QuranYorubaAudioTranslation.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.welrevan.QuranYorubaAudioTranslation.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the bytes received are shown
					// and the bar is left untouched.
					if (totalBytes > 0) {
						episode.setStatusText(TimeFormatter.formatByteProgress(context, progressBytes,
								totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int max = TimeFormatter.toProgressUnits(totalBytes);
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar) episode
									.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setMax(max);
							episode.downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches max, for example on the
							// final progress broadcast.
							episode.downloadProgress.setVisibility(progress < max
									? View.VISIBLE : View.GONE);
						}
					} else {
						episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					episode.updateMenuItems();
				}			}
		} else if ("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.CANCELLED".equals(
				action)) {
			String uri = intent.getStringExtra(
					"com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				{
					episode.updateStatus(ItemStatus.CANCELLED);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode
								.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();
				}			}
		} else if ("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.ERROR".equals(
				action)) {
			String uri = intent.getStringExtra(
					"com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(
					episode.getCurrentUri())) {
				{
					String errorMessage = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.ERROR_MESSAGE");
					// A message from the downloader is shown in preference to the generic error
					// label.
					if (errorMessage != null && errorMessage.length() > 0) {
						{
							episode.setStatusText(context.getString(R.string.error_message,
									errorMessage));
						}} else {
						{
							episode.updateStatus(ItemStatus.ERROR);
						}}
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(
								R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();
				}			}
		}
	}
}
