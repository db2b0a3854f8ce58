package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Default play mode for an uncached remote episode; the names are the preference values.
 */
public enum PlayMode {
	/**
	 * Renaming a constant breaks the stored preference values it must match.
	 */
	STREAM, DOWNLOAD
}
