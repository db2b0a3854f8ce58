package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Player states; the names travel in the STATE extra of STATE_CHANGED broadcasts.
 */
public enum PlayerState {
	/**
	 * Names go out in broadcasts; renaming one breaks receivers of the STATE extra.
	 */
	Stopped, Preparing, Playing, Paused
}
