package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Kind of a playlist track; the names are the values of the track type arrays.
 */
public enum TrackType {
	/**
	 * Renaming a constant would stop it matching the values in the track type arrays.
	 */
	FILE, LIVE_STREAM;

	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}
}
