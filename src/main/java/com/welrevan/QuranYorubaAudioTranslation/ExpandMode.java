package com.welrevan.QuranYorubaAudioTranslation;

/**
 * How a playlist is expanded from its track resources; MANUAL waits for an explicit request.
 */
public enum ExpandMode {
	/**
	 * The only mode, so expansion never happens without being asked for.
	 */
	MANUAL
}
