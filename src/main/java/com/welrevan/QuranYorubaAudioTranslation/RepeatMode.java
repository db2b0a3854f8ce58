/*
 * Repeat setting with three values; OFF is declared first, so it has ordinal zero.
 */
package com.welrevan.QuranYorubaAudioTranslation;

public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
