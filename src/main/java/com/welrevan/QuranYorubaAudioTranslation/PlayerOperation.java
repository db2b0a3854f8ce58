package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Operations a player may or may not support for the source it holds.
 */
public enum PlayerOperation {
	/**
	 * Support depends on the source held, so the answer may change between tracks.
	 */
	PAUSE, SEEK_TO
}
