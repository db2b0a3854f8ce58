package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Why a playlist moves to another track: a user request, or the end of the current track.
 */
public enum AdvanceMode {
	MANUAL, AUTOMATIC
}
