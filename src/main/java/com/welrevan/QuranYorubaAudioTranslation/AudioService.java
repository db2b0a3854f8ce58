package com.welrevan.QuranYorubaAudioTranslation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist handed to it (or a single URL) with a MediaPlayer, keeps a
 * foreground notification while playing and reports its state, position and track through
 * broadcasts.
 */
public class AudioService extends Service {

	/**
	 * NEXT and SKIP both lead to skip(); PREVIOUS and REWIND differ, since rewind only seeks to 0
	 * in the current track.
	 */
	private static final String ACTION_PLAY = "com.welrevan.QuranYorubaAudioTranslation.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.welrevan.QuranYorubaAudioTranslation.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.welrevan.QuranYorubaAudioTranslation.audio.action.STOP";
	private static final String ACTION_NEXT = "com.welrevan.QuranYorubaAudioTranslation.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.welrevan.QuranYorubaAudioTranslation.audio.action.PREVIOUS";
	private static final String ACTION_SKIP = "com.welrevan.QuranYorubaAudioTranslation.audio.action.SKIP";
	private static final String ACTION_REWIND = "com.welrevan.QuranYorubaAudioTranslation.audio.action.REWIND";

	private static final String EXTRA_TRACK_INDEX = "com.welrevan.QuranYorubaAudioTranslation.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.welrevan.QuranYorubaAudioTranslation.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = "com.welrevan.QuranYorubaAudioTranslation.extra.SEEK_TO";
	private static final String EXTRA_URL = "com.welrevan.QuranYorubaAudioTranslation.extra.URL";
	private static final String EXTRA_STATE = "com.welrevan.QuranYorubaAudioTranslation.extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = "com.welrevan.QuranYorubaAudioTranslation.extra.CURRENT_ITEM";
	private static final String EXTRA_FILE = "com.welrevan.QuranYorubaAudioTranslation.extra.FILE";
	private static final String EXTRA_SEEK_POSITION = "com.welrevan.QuranYorubaAudioTranslation.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.welrevan.QuranYorubaAudioTranslation.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.welrevan.QuranYorubaAudioTranslation.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.welrevan.QuranYorubaAudioTranslation.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.welrevan.QuranYorubaAudioTranslation.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.welrevan.QuranYorubaAudioTranslation.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = "com.welrevan.QuranYorubaAudioTranslation.broadcast.ERROR";

	private static final String CHANNEL_ID = "com.welrevan.QuranYorubaAudioTranslation.audio.channel.PLAYBACK";

	/**
	 * Volume while another app holds the focus but lets this one play quietly.
	 */
	private static final float DUCK_VOLUME = 0.1f;

	/**
	 * Stands in for the current item before anything has been played; its uri is empty.
	 */
	private static final AudioItem NO_ITEM = new AudioItem("", "", "", "", "", "", 0, TrackType.FILE);

	/**
	 * Package-visible so that helpers in the package can read and change the playback and focus
	 * state.
	 */
	PlayerState playerState = PlayerState.Stopped;
	AudioPlayer player;
	AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
	AudioFocusHelper audioFocusHelper;

	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	/**
	 * Where the next start begins, in ms; used once and then reset to 0.
	 */
	private int startPosition;
	private int playerType;
	private boolean autoAdvance = true;
	private boolean autoStart = true;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String nowPlayingText = "";

	/**
	 * Created together with the service, so positionUpdater runs on the service's main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Broadcasts the position about once a second while playing.
	 */
	private final Runnable positionUpdater = new Runnable() {
		public void run() {
			// The chain posts itself again only while Playing, so any other state ends it by the
			// next tick.
			if (playerState == PlayerState.Playing) {
				broadcastPosition(getPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
		// The default type comes from getSourceType, so a subclass that overrides it reports its
		// own type.
		playerType = getSourceType();
		// The list screen stores the repeat mode here when the user picks one.
		SharedPreferences prefs = getSharedPreferences(
				"com.welrevan.QuranYorubaAudioTranslation.SoundBoardActivity", MODE_PRIVATE);
		// The stored value must be the name of a RepeatMode constant, or valueOf throws and
		// onCreate fails.
		repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system may hand over a null intent, which is then ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				startPlayback(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause(false);
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_NEXT.equals(action) || ACTION_SKIP.equals(action)) {
				skip();
			} else if (ACTION_PREVIOUS.equals(action)) {
				previous();
			} else if (ACTION_REWIND.equals(action)) {
				rewind();
			}
		}
		// The system does not recreate the service after killing it, so the playlist and position
		// are lost.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Removed first so that no queued tick reads the position while the player is released.
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		abandonFocus();
		if (playlist != null) {
			playlist.setState(PlayerState.Stopped);
		}
		super.onDestroy();
	}

	/**
	 * Plays the playlist item named by TRACK_INDEX (the current one when absent, the first when
	 * none is current), from SEEK_TO when given. When that item is already loaded and playing or
	 * paused, it just goes on.
	 */
	void startPlayback(Intent intent) {
		setPlayerType(intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType));
		// This is decided before anything changes the state or the selection.
		boolean goesOn = isPrepared() && (playerState == PlayerState.Playing || playerState == PlayerState.Paused);
		if (playlist == null) {
			// No playlist: the item playUrl loaded goes on.
			if (goesOn) {
				resume();
			}
			return;
		}
		// Without TRACK_INDEX the current selection is used.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		if (index == -1) {
			// Nothing selected yet, as on a fresh list: Play starts the first track.
			index = 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		if (goesOn && item.isSameItem(currentItem)) {
			playlist.selectIndex(index);
			resume();
		} else {
			// A new track starts at SEEK_TO, or at 0 when it is absent.
			playItem(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
		}
	}

	/**
	 * Pauses while playing; with toggle set a paused player resumes instead.
	 */
	void pause(boolean toggle) {
		// A player without PAUSE support keeps playing, and the state stays Playing.
		if (playerState == PlayerState.Playing && player != null
				&& player.supports(PlayerOperation.PAUSE)) {
			player.pause();
			setPlayerState(PlayerState.Paused);
			onPlaybackPause();
		} else if (toggle && playerState == PlayerState.Paused) {
			resume();
		}
	}

	void pauseIfPlaying() {
		if (playerState == PlayerState.Playing) {
			pause(false);
		}
	}

	void playIfPaused(Intent intent) {
		if (playerState == PlayerState.Paused) {
			startPlayback(intent);
		}
	}

	void skip() {
		// advance returns false when there is nowhere to go, and playback is then left as it is.
		if (playlist != null && playlist.advance(AdvanceMode.MANUAL)) {
			playItem(playlist.getCurrentIndex(), 0);
		}
	}

	void previous() {
		if (playlist != null && playlist.previous()) {
			playItem(playlist.getCurrentIndex(), 0);
		}
	}

	void rewind() {
		seekTo(0);
	}

	/**
	 * Releases the player and the focus, removes the notification and reports Stopped.
	 */
	void stop() {
		releasePlayer();
		abandonFocus();
		// true also removes the notification.
		stopForeground(true);
		setPlayerState(PlayerState.Stopped);
		// After Stopped is broadcast, the service asks to stop itself.
		onPlaybackStop();
	}

	/**
	 * Plays the URL in the intent's data, or else in its URL extra, outside any playlist.
	 */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		if (url == null) {
			url = intent.getStringExtra(EXTRA_URL);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		setPlayerType(intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType));
		// The playlist is no longer what is playing.
		if (playlist != null) {
			playlist.setState(PlayerState.Stopped);
			playlist = null;
		}
		// The item has no title, so getTrackTitle shows the URL.
		play(new AudioItem(url, "", "", "", "", "", 0, TrackType.FILE), 0);
	}

	public void onPrepared(MediaPlayer mp) {
		if (autoStart) {
			setPlayerState(PlayerState.Playing);
			// updateNotification calls startForeground, so the service is foreground before the
			// audio starts.
			updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			startMediaPlayer();
		} else {
			// Prepared but left paused until asked to play.
			setPlayerState(PlayerState.Paused);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		// playItem replaces player with a new object, so comparing references shows whether
		// onPlaybackComplete started another track.
		AudioPlayer finished = player;
		onPlaybackComplete();
		// Nothing new was started, so playback ends here.
		if (player == finished) {
			stop();
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		failPlayback();
		return true;
	}

	/**
	 * Sets the state on the service and its playlist and broadcasts it; position updates run
	 * only while Playing.
	 */
	void setPlayerState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			playlist.setState(state);
		}
		// Removing any pending tick first keeps exactly one update chain running.
		handler.removeCallbacks(positionUpdater);
		if (state == PlayerState.Playing) {
			handler.postDelayed(positionUpdater, 1000);
		}
		Intent stateIntent = new Intent(BROADCAST_STATE_CHANGED);
		stateIntent.putExtra(EXTRA_STATE, state.name());
		stateIntent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		stateIntent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		sendAudioBroadcast(stateIntent);
	}

	/**
	 * The current item's title, or its uri when it has none.
	 */
	String getTrackTitle() {
		AudioItem item = getCurrentItem();
		String title = item.getTitle();
		if (title == null || title.length() == 0) {
			title = item.getUri();
		}
		return title;
	}

	/**
	 * Shows the text in the foreground notification; a tap opens the playlist's episode screen on
	 * the current track.
	 */
	void updateNotification(String text) {
		Notification.Builder builder;
		// Channels are needed from O on; creating the same id again does not add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true);
		String episodeClass = playlist != null ? playlist.getEpisodeClass() : null;
		if (episodeClass != null && episodeClass.length() > 0) {
			Intent episodeIntent = new Intent();
			episodeIntent.setClassName(this, episodeClass);
			// The index goes under the plain key TRACK_INDEX, not under EXTRA_TRACK_INDEX.
			episodeIntent.putExtra("TRACK_INDEX", getTrackIndex());
			// An open episode screen is reused and gets the intent instead of a new copy being
			// stacked.
			episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// FLAG_IMMUTABLE exists from M on; apps targeting Android 12 must state
				// mutability.
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its
			// extras to the latest index.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, episodeIntent, flags));
		}
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.build();
		} else {
			notification = builder.getNotification();
		}
		// A foreground notification id must not be 0, so kind 0 uses id 1.
		startForeground(getServiceKind() + 1, notification);
	}

	/**
	 * Starts the prepared player at the pending start position, quietly while ducking.
	 */
	void startMediaPlayer() {
		if (player == null) {
			return;
		}
		// The volume is set before start, so playback that begins while ducked starts quietly.
		player.setVolume(audioFocus == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1.0f);
		if (startPosition > 0 && player.supports(PlayerOperation.SEEK_TO)) {
			player.seekTo(startPosition);
		}
		// Cleared so that a later resume goes on from the paused point instead of seeking back.
		startPosition = 0;
		player.start();
	}

	void requestFocus() {
		// Playback goes ahead even when the request is refused; audioFocus then keeps its earlier
		// value.
		if (audioFocus != AudioFocus.Focused &&
				audioFocusHelper != null &&
				audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			audioFocus = AudioFocus.Focused;
		}
	}

	/**
	 * Called by the focus helper: loss pauses, ducking lowers the volume, regaining restores it.
	 */
	void onFocusChanged(AudioFocus focus) {
		audioFocus = focus;
		if (player != null && playerState == PlayerState.Playing) {
			if (focus == AudioFocus.NoFocusNoDuck) {
				pause(false);
			} else {
				player.setVolume(focus == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1.0f);
			}
		}
	}

	/**
	 * A track ended: with auto-advance on, the playlist moves on as its repeat mode says and the
	 * next track plays.
	 */
	protected void onPlaybackComplete() {
		// advance applies the repeat mode and returns false at the end; onCompletion then stops.
		if (autoAdvance && playlist != null && playlist.advance(AdvanceMode.AUTOMATIC)) {
			playItem(playlist.getCurrentIndex(), 0);
		}
	}

	/**
	 * Playback stopped: the service stops itself once no client is bound.
	 */
	protected void onPlaybackStop() {
		stopSelf();
	}

	/**
	 * Playback paused: the notification says so and the service leaves the foreground.
	 */
	protected void onPlaybackPause() {
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
		// Must come after updateNotification, whose startForeground would otherwise bring the
		// service back to the foreground; false keeps the paused notification shown.
		stopForeground(false);
	}

	/**
	 * Playback resumed: back in the foreground with the playing notification.
	 */
	protected void onPlaybackResume() {
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
	}

	/**
	 * A file was picked to play: its title becomes the now-playing text.
	 */
	protected void onFileSelected(String mediaFileTitle) {
		nowPlayingText = mediaFileTitle;
		sendAudioBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
	}

	/**
	 * As onFileSelected, and listeners are told the position playback starts from.
	 */
	protected void onFileSelectedWithOffset(String mediaFileTitle, long offset) {
		onFileSelected(mediaFileTitle);
		// The offset is in ms and is narrowed to int, which holds about 24 days.
		broadcastPosition((int) offset);
	}

	/**
	 * Used for the notification id, so each kind of service keeps its own notification.
	 */
	int getServiceKind() {
		return 0;
	}

	/**
	 * The player type reported until a caller sets another; 2 is the playlist player.
	 */
	int getSourceType() {
		return 2;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getSkipAction() {
		return ACTION_SKIP;
	}

	public String getRewindAction() {
		return ACTION_REWIND;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/**
	 * Never null: before anything has played it is an item with an empty uri.
	 */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : NO_ITEM;
	}

	public int getDuration() {
		return player != null ? player.getDuration() : 0;
	}

	public String getNowPlayingText() {
		return nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.no_track);
	}

	public PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.getPlaybackOrder() : PlaybackOrder.SEQUENTIAL;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public int getPosition() {
		return player != null ? player.getCurrentPosition() : 0;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public PlayerState getState() {
		return playerState;
	}

	public int getTrackIndex() {
		return playlist != null ? playlist.getCurrentIndex() : -1;
	}

	public boolean isActive() {
		// Preparing counts as active, even though nothing is audible yet.
		return playerState == PlayerState.Playing || playerState == PlayerState.Paused
				|| playerState == PlayerState.Preparing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	/**
	 * The current source is a local, cached, asset or resource file.
	 */
	public boolean isPlayingLocal() {
		// Before anything is played, both this and isStreaming are false.
		return currentItem != null && !streaming;
	}

	public boolean isPrepared() {
		return player != null && player.isPrepared();
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	/**
	 * The current source is a remote URL.
	 */
	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	public void seekTo(int position) {
		if (player != null && player.supports(PlayerOperation.SEEK_TO)) {
			player.seekTo(position);
			// Sent at once so that listeners do not wait for the next one-second tick.
			broadcastPosition(position);
		}
	}

	public void setAutoAdvance(boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setPlayerType(int playerType) {
		this.playerType = playerType;
	}

	/**
	 * The playlist gets the service's repeat mode; a copy of the playlist being played also
	 * takes over its player state.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		// Passing the playlist already held changes nothing but the reference.
		if (newPlaylist != null && newPlaylist != playlist) {
			newPlaylist.setRepeatMode(repeatMode);
			if (newPlaylist.matches(playlist)) {
				newPlaylist.setState(playerState);
			}
		}
		playlist = newPlaylist;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	private void resume() {
		requestFocus();
		// When already Playing, only the focus is requested.
		if (playerState != PlayerState.Playing) {
			setPlayerState(PlayerState.Playing);
			startMediaPlayer();
			onPlaybackResume();
		}
	}

	/**
	 * Selects the playlist item, announces the track change and plays it.
	 */
	private void playItem(int index, int position) {
		// The item is selected before the broadcast, so listeners that ask getTrackIndex see the
		// new index.
		playlist.selectIndex(index);
		Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
		trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
		sendAudioBroadcast(trackIntent);
		play(playlist.getItem(index), position);
	}

	/**
	 * Loads the item into a new player and prepares it asynchronously; onPrepared starts it.
	 */
	private void play(AudioItem item, int position) {
		releasePlayer();
		currentItem = item;
		// A negative position counts as 0.
		startPosition = position > 0 ? position : 0;
		requestFocus();
		player = new AudioPlayer(this);
		try {
			setSource(player, item);
		} catch (IOException e) {
			failPlayback();
			return;
		} catch (IllegalArgumentException e) {
			failPlayback();
			return;
		}
		// Preparing is set only once the source is accepted; onPrepared moves to Playing or
		// Paused.
		setPlayerState(PlayerState.Preparing);
		if (startPosition > 0) {
			onFileSelectedWithOffset(getTrackTitle(), startPosition);
		} else {
			onFileSelected(getTrackTitle());
		}
		player.prepareAsync();
	}

	/**
	 * A downloaded copy wins; otherwise the remote uri, a local file or resource uri, or an asset
	 * inside the playlist's folder.
	 */
	private void setSource(AudioPlayer audioPlayer, AudioItem item) throws IOException {
		String uri = item.getUri();
		// The cached path is checked first even for remote uris, so a downloaded copy plays
		// without the network.
		File cached = new File(new AudioCacheMap().buildFilePath(uri));
		// Reset on every load; it is true only when a remote uri is played directly.
		streaming = false;
		if (cached.exists()) {
			audioPlayer.setDataSource(cached.getPath());
		} else if (item.isRemote()) {
			streaming = true;
			audioPlayer.setDataSource(uri);
		} else if (item.isLocalFile() || item.isResource()) {
			audioPlayer.setDataSource(this, Uri.parse(uri));
		} else {
			String folder = playlist != null ? playlist.getFolder() : null;
			// For example, folder "surahs" and uri "001.mp3" give the asset path "surahs/001.mp3".
			String assetPath = folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
			audioPlayer.setDataSource(getAssets().openFd(assetPath));
		}
	}

	/**
	 * Stops, then reports the error naming the track.
	 */
	private void failPlayback() {
		String message = getString(R.string.error_playing_track, getTrackTitle());
		// Listeners get the Stopped state before the ERROR broadcast.
		stop();
		Intent errorIntent = new Intent(BROADCAST_ERROR);
		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendAudioBroadcast(errorIntent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void abandonFocus() {
		// The focus flag is cleared only when the helper reports that the focus was given up.
		if (audioFocus == AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
			audioFocus = AudioFocus.NoFocusNoDuck;
		}
	}

	private void broadcastPosition(int position) {
		Intent positionIntent = new Intent(BROADCAST_POSITION_CHANGED);
		positionIntent.putExtra(EXTRA_FILE, getCurrentItem().getUri());
		positionIntent.putExtra(EXTRA_SEEK_POSITION, position);
		sendAudioBroadcast(positionIntent);
	}

	private void sendAudioBroadcast(Intent intent) {
		// A receiver's filter must list every category the intent carries, so receivers must
		// declare DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
