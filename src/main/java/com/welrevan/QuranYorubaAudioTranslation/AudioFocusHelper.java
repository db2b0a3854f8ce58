/*
 * The helper registers itself as the focus listener, so the same instance must be used to abandon
 * focus. Each system focus change becomes one of the three AudioFocus states.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus on behalf of the audio service and tells the service
 * when the focus changes.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioManager audioManager;
	private final AudioService service;

	AudioFocusHelper(Context context, AudioService service) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.service = service;
	}

	boolean requestFocus(int streamType) {
		// Only a granted request returns true; any other result counts as not getting focus.
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			service.onFocusChanged(AudioFocus.Focused);
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			service.onFocusChanged(AudioFocus.NoFocusCanDuck);
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
		// Permanent and transient losses both become NoFocusNoDuck; only a loss that allows
		// ducking becomes NoFocusCanDuck.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			service.onFocusChanged(AudioFocus.NoFocusNoDuck);
			break;
		// Any other change code is ignored, and the service is not told.
		default:
			break;
		}
	}
}
