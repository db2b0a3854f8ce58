/*
 * Audio focus states, from none to full, that the audio service receives.
 */
package com.welrevan.QuranYorubaAudioTranslation;

public enum AudioFocus {
	NoFocusNoDuck, NoFocusCanDuck, Focused
}
