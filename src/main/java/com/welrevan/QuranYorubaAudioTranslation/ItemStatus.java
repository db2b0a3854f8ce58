/*
 * Lists the statuses an item can have, each tied to a string resource id that getLabel turns into
 * the text shown for that status.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Context;

/**
 * Cache and playback status of one item, with the label shown for it.
 */
public enum ItemStatus {
	NONE(R.string.status_none), READY(R.string.status_ready), QUEUED(R.string.status_queued),
	DOWNLOADING(R.string.status_downloading), DOWNLOADED(R.string.status_downloaded),
	CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error), STREAMING(R.string.status_streaming),
	PLAYING(R.string.status_playing), PAUSED(R.string.status_paused), STOPPED(R.string.status_stopped);

	private final int labelId;

	ItemStatus(int labelId) {
		this.labelId = labelId;
	}

	/**
	 * The text is resolved through the context passed in, so it follows that context's resources
	 * and locale.
	 */
	public String getLabel(Context context) {
		return context.getString(labelId);
	}
}
