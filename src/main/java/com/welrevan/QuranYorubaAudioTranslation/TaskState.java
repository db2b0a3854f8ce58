package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Life cycle of a background playlist task (store load or save, expansion).
 */
public enum TaskState {
	/**
	 * PENDING and RUNNING come before the task ends in one of the other three.
	 */
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
