/*
 * Track order a Playlist stores; a PlaylistExpander starts it at SEQUENTIAL.
 */
package com.welrevan.QuranYorubaAudioTranslation;

public enum PlaybackOrder {
	SEQUENTIAL, SHUFFLE
}
