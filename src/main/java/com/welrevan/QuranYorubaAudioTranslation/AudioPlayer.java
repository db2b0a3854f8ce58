package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Wraps one MediaPlayer for the audio service: it remembers whether its source is prepared and
 * passes the player's callbacks on to the service.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private final AudioService service;
	/**
	 * One player for the life of this wrapper; after release() it cannot be used again.
	 */
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private boolean prepared;

	AudioPlayer(AudioService service) {
		this.service = service;
		// Set before any data source, while the player is still idle.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
	}

	/**
	 * A file path or an http(s) URL.
	 */
	void setDataSource(String path) throws IOException {
		// MediaPlayer accepts a data source only while idle.
		mediaPlayer.setDataSource(path);
	}

	/**
	 * A file: or android.resource: uri.
	 */
	void setDataSource(Context context, Uri uri) throws IOException {
		mediaPlayer.setDataSource(context, uri);
	}

	/**
	 * An asset; the descriptor is closed once the player has taken it.
	 */
	void setDataSource(AssetFileDescriptor afd) throws IOException {
		try {
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			// The player needs no open descriptor after setDataSource returns. Closing in finally
			// also closes it when the call fails.
			afd.close();
		}
	}

	void prepareAsync() {
		// Cleared first, so isPrepared stays false until onPrepared runs.
		prepared = false;
		mediaPlayer.prepareAsync();
	}

	boolean isPrepared() {
		return prepared;
	}

	/**
	 * Pausing needs a prepared source; seeking also needs a known duration, which a live stream
	 * does not have.
	 */
	boolean supports(PlayerOperation operation) {
		switch (operation) {
		case PAUSE:
			return prepared;
		case SEEK_TO:
			// A live stream reports no positive duration, so it cannot seek.
			return prepared && mediaPlayer.getDuration() > 0;
		default:
			// Every other operation is unsupported.
			return false;
		}
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	void seekTo(int position) {
		mediaPlayer.seekTo(position);
	}

	void setVolume(float volume) {
		mediaPlayer.setVolume(volume, volume);
	}

	int getCurrentPosition() {
		// Milliseconds; 0 before preparation so the player is not queried in a state that forbids
		// it.
		return prepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	int getDuration() {
		return prepared ? mediaPlayer.getDuration() : 0;
	}

	void release() {
		prepared = false;
		mediaPlayer.release();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		service.onPrepared(mp);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		service.onCompletion(mp);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The service's answer is returned to MediaPlayer. False makes MediaPlayer call
		// onCompletion next.
		prepared = false;
		return service.onError(mp, what, extra);
	}
}
