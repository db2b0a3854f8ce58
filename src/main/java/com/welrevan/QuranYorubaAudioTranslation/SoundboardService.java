/*
 * Plays sounds through the AudioService base and is driven by action intents. onStartCommand maps
 * each action string to a base-class playback call, and the getters return the same strings, so
 * intents for this service can be built from them. A PLAY while a track is already playing
 * restarts it from the beginning. Audio focus is requested only when it is not already held, and
 * the playback-event hooks are left empty.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	private static final String ACTION_PLAY = "com.welrevan.QuranYorubaAudioTranslation.soundboard.action.PLAY";
	private static final String ACTION_PAUSE = "com.welrevan.QuranYorubaAudioTranslation.soundboard.action.PAUSE";
	private static final String ACTION_STOP = "com.welrevan.QuranYorubaAudioTranslation.soundboard.action.STOP";
	private static final String ACTION_SKIP = "com.welrevan.QuranYorubaAudioTranslation.soundboard.action.SKIP";
	private static final String ACTION_REWIND = "com.welrevan.QuranYorubaAudioTranslation.soundboard.action.REWIND";
	private static final String ACTION_URL = "com.welrevan.QuranYorubaAudioTranslation.soundboard.action.URL";
	private static final String ACTION_PAUSE_IF_PLAYING = "com.welrevan.QuranYorubaAudioTranslation.soundboard.action.PAUSE_IF_PLAYING";
	private static final String ACTION_PLAY_IF_PAUSED = "com.welrevan.QuranYorubaAudioTranslation.soundboard.action.PLAY_IF_PAUSED";
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder that wraps this service.
		return new ServiceBinder(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
    		String action = intent.getAction();

    		// Null intents and unknown actions fall through without any state change.
    		if(ACTION_PLAY.equals(action)) {
    			startPlayback(intent);
    		} else if (ACTION_PAUSE.equals(action)) {
    			pause(true);
    		} else if (ACTION_SKIP.equals(action)) {
    			skip();
    		} else if (ACTION_STOP.equals(action)) {
    			stop();
    		} else if (ACTION_REWIND.equals(action)) {
    			rewind();
    		} else if (ACTION_URL.equals(action)) {
    			playUrl(intent);
    		} else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
    			pauseIfPlaying();
    		} else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
    			playIfPaused(intent);
    		} 
    	}
		
		// START_NOT_STICKY: if the system kills the service, it is not recreated until another
		// intent is sent.
		return Service.START_NOT_STICKY;
	}

    @Override 
    final void startPlayback(Intent intent) {
    	// A play request during playback first seeks to 0, so the track restarts; a player that
    	// cannot seek goes straight to the base call.
    	if(playerState == PlayerState.Playing &&
    			player != null &&
    			player.supports(PlayerOperation.SEEK_TO)) {
    		player.seekTo(0);
    	}
    	
    	super.startPlayback(intent);
    }
    
	@Override
    public void onPrepared(MediaPlayer mp) {
        // The MediaPlayer has prepared the resource requested where local, or data source set where streamed;
    	//  now can call start, pause or other APIs here.
        setPlayerState(PlayerState.Playing);
    	
        // The notification line is the track title followed by the audio_notification_playing
        // string in brackets; it is shown before the player starts.
        String msg = getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        
    	updateNotification(msg);
    	
    	startMediaPlayer();
    }
	
	@Override
    final void requestFocus() {
    	// Skips the request when focus is already held; if the helper is missing or refuses,
    	// audioFocus keeps its previous value.
    	if(audioFocus != AudioFocus.Focused && 
    			audioFocusHelper != null && 
    			audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;	
    	} 
    }
        
	/**
	 * The base class's playback-event hooks do nothing in this service.
	 */
	@Override
    protected final void onPlaybackComplete() {}

	@Override
	protected final void onPlaybackStop() {}
	
	@Override
	protected final void onPlaybackPause() {}
	
	@Override
	protected final void onPlaybackResume() {}
	
	@Override
	protected final void onFileSelected(String mediaFileTitle) {}

	@Override
	protected final void onFileSelectedWithOffset(String mediaFileTitle, long offset) {}
	
	@Override
	final int getServiceKind() {
		return 1;
	}

    @Override
	final int getSourceType() {
    	return 2;
    }    
    
    /**
     * These getters return the same strings that onStartCommand matches, so intents built from
     * them reach the matching branch.
     */
    @Override
    public final String getPlayAction() {
    	return ACTION_PLAY;
    }
    
    @Override
    public final String getPauseAction() {
    	return ACTION_PAUSE;
    }
    
    @Override
    public final String getStopAction() {
    	return ACTION_STOP;
    }
    
    @Override
    public final String getSkipAction() {
    	return ACTION_SKIP;
    }
    
    @Override
    public final String getRewindAction() {
    	return ACTION_REWIND;
    }

    
}
