/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, cancel,
 * rewind, stop or delete it. On each start it fetches the shared playlist, picks the track from
 * saved state or the "TRACK_INDEX" intent extra, binds the audio and cache services and registers
 * three broadcast receivers; onStop undoes all of this and saves the cache file. Commands reach
 * the audio service as intents or direct calls, while the cache service keeps a status and a saved
 * position for each URI. The receivers call back into loadTrack, updateStatus, updateSeekBar and
 * updateMenuItems, and all of them key off trackIndex through getCurrentUri.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

public class Podcast17872_Episode extends SherlockActivity {
	/**
	 * Shared by every instance; it is used only to pick the action-bar logo.
	 */
	private static ActivityHelper helper = new ActivityHelper();
	/**
	 * Position of this screen in the activity class array, or -1 until onCreate finds it; it
	 * selects the action-bar title.
	 */
	int classIndex = -1;
	/**
	 * Index into playlist of the displayed episode; -1 means none, and then getCurrentUri returns
	 * "" and no broadcast matches.
	 */
	int trackIndex = -1;
	private boolean shareEnabled = false;
	/**
	 * Starting mode only; onStart replaces it with the saved preference before any play click can
	 * use it.
	 */
	PlayMode playMode = PlayMode.STREAM;
	/**
	 * Lets the cache receiver post a delayed task after a delete.
	 */
	final Handler handler = new Handler();
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	ProgressBar downloadProgress;
	private PlayClickListener playClick = new PlayClickListener();
	private PauseClickListener pauseClick = new PauseClickListener();
	/**
	 * Results of the two bindings land in audioService/serviceBound and cacheService/cacheBound,
	 * which are package-visible for that reason.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	Playlist playlist;
	AudioService audioService;
	boolean serviceBound;
	/**
	 * Set before bindService so a second onStart cannot bind again while the first bind is still
	 * pending; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding;
	AudioCacheService cacheService;
	boolean cacheBound;
	private boolean cacheBinding;
	private Podcast17872_Episode_AudioServiceReceiver audioServiceReceiver;
	private Podcast17872_Episode_FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast17872_Episode_AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Started while the player is paused and stopped in every other state.
	 */
	private ProgressTicker progressTicker = new ProgressTicker(new TickerCallback(this));
	boolean cacheReady;
	/**
	 * Gates all download, cancel and delete menu items, in both the options menu and the context
	 * menu.
	 */
	private static boolean downloadsEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.podcast_episode_podcast17872);

		TextView textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			// Configure custom text color if possible
			try {
				// A parse failure is ignored and the layout's own text color stays.
				int color = Color.parseColor("#bebebe");
				textView.setTextColor(color);
			} catch (IllegalArgumentException ignored) {
			}

		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClick);
			// Registering the buttons lets a long press open onCreateContextMenu, which offers
			// every action for this episode.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// Finds this screen's position by comparing package-qualified names from the string array;
		// for example, with the array ["Home", "Podcast17872"] classIndex becomes 1. If no entry
		// matches it stays -1 and the app name becomes the title.
		if (classIndex == -1) {
			// Can't determine index from field, find it dynamically
			int classIndex = -1;
			final int[] lookups = {R.array.activity_000_classes};
			for (int i = 0, lookupsLength = lookups.length; i < lookupsLength; i++) {
				int lookup = lookups[i];
				String[] classes = getResources().getStringArray(lookup);
				String prefix = getPackageName() + ".";
				for (int j = 0, classesLength = classes.length; j < classesLength; j++) {
					String className = classes[j];
					if ((prefix + className)
							.equals("com.welrevan.QuranYorubaAudioTranslation.Podcast17872")) {
						classIndex = j;
						break;
					}
				}
			}
			this.classIndex = classIndex;
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, helper
					.useLogo(this, "list"));
			if (classIndex >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper
						.getActivityTitle(this, classIndex));
			} else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageUtils.loadImage(backgroundImage, getResources(),
					R.drawable.podcast17872_background_image);
		}
		View view = findViewById(R.id.background_frosting);
		if (view != null) {
			view.setBackgroundColor(2134061875);
		}
		// "Track" is written by onSaveInstanceState; the track itself is shown in onStart once the
		// playlist has been fetched.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast17872_PlaylistManager.getPlaylist();
				loadTrack(trackIndex);
			}
		}
		ActivityCleaner.activityCreated(this);

		// Volume keys then adjust media volume instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	}

	/**
	 * Looks the view up lazily because onStop clears the field; the view is found again the next
	 * time it is needed.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	@Override
    protected void onStart() {
        super.onStart();

		ActivityCleaner.activityStarted(this);

		// The playlist comes from the shared manager; a track index kept from saved state or an
		// earlier start takes priority over the intent extra.
		if (playlist == null) {
			playlist = Podcast17872_PlaylistManager.getPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		// Reread on every start so that a change made in the preferences screen takes effect on
		// return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Connect to audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.welrevan.QuranYorubaAudioTranslation.audio.action.START", null, getApplicationContext(),
					AudioService.class);
			// Player type 2 is the value the audio receiver uses to filter STATE_CHANGED
			// broadcasts down to this screen's player.
			intent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Connect to cache service
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent(
					"com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.START", null, getApplicationContext(),
					AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created only when null; onStop unregisters it and nulls it, so every
		// start registers exactly one instance of each.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.welrevan.QuranYorubaAudioTranslation.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.welrevan.QuranYorubaAudioTranslation.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction(
							"com.welrevan.QuranYorubaAudioTranslation.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
					"com.welrevan.QuranYorubaAudioTranslation.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
					"com.welrevan.QuranYorubaAudioTranslation.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast17872_Episode_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.DOWNLOADED");
			intentFilter
					.addAction(
							"com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.PROGRESS");
			intentFilter
					.addAction(
							"com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction(
					"com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast17872_Episode_FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.DOWNLOADED");
			intentFilter
					.addAction(
							"com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter
					.addAction(
							"com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter
					.addAction(
							"com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.DELETED");
			intentFilter
					.addAction(
							"com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.DOWNLOADING");
			intentFilter
					.addAction(
							"com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast17872_Episode_AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}
		// Binding completes asynchronously, so audioService is usually still null here and this
		// call does nothing; the seek bar is filled once later events call it again.
		updateSeekBar();
    }

	/**
	 * Local files and resources play at once. A remote item plays if it is cached, streams when
	 * the mode is STREAM, and otherwise is downloaded with autoplay, so playback starts when the
	 * cache receiver gets DOWNLOADED. Items that are neither local, resource nor remote, and
	 * remote assets, do nothing.
	 */
	private void playWithMode(PlayMode playMode) {
		if (playlist != null && playlist.hasIndex(trackIndex)) {
			if (audioService != null) {
				// The service is handed this playlist before PLAY so that TRACK_INDEX in the
				// intent refers to the same list.
				audioService.setPlaylist(playlist);
				audioService
						.setPlayerType(2);
				audioService.setAutoAdvance(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.isLocalFile() || audioItem.isResource()) {
					// Local file or resource: play it directly
					Intent intent = new Intent(
							"com.welrevan.QuranYorubaAudioTranslation.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra(
							"com.welrevan.QuranYorubaAudioTranslation.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra(
							"com.welrevan.QuranYorubaAudioTranslation.extra.PLAYER_TYPE",
							2);
					// The seek bar counts milliseconds (its max is duration * 1000 in loadTrack),
					// so SEEK_TO resumes from the position the user sees, for example 90000 for
					// 1:30.
					int position = getSeekProgress();
					intent.putExtra(
							"com.welrevan.QuranYorubaAudioTranslation.extra.SEEK_TO",
							position);
					if (cacheService != null) {
						cacheService.setItemProgress(audioItem.getUri(), position);
					}
					updateStatus(ItemStatus.PLAYING);
					startAudioService(intent);
				} else {
					if (!audioItem.isAsset() && audioItem.isRemote()) {
						// Remote file
						if (cacheService != null) {
							if (cacheService.isCached(audioItem.getUri())) {
								// File is in the cache
								Intent intent = new Intent(
										"com.welrevan.QuranYorubaAudioTranslation.audio.action.PLAY",
										null, getApplicationContext(), AudioService.class);
								intent.putExtra(
										"com.welrevan.QuranYorubaAudioTranslation.extra.TRACK_INDEX",
										trackIndex);
								intent.putExtra(
										"com.welrevan.QuranYorubaAudioTranslation.extra.PLAYER_TYPE",
										2);
								int position = getSeekProgress();
								intent.putExtra(
										"com.welrevan.QuranYorubaAudioTranslation.extra.SEEK_TO",
										position);
								cacheService.setItemProgress(audioItem.getUri(),
										position);
								// If the service already holds this track, its own streaming flag
								// decides the label; otherwise PLAYING is shown for a cached file.
								if (audioService != null
										&& isCurrentTrack(audioService.getCurrentItem()
										.getUri())) {
									if (audioService.isStreaming()) {
										updateStatus(ItemStatus.STREAMING);
									} else {
										updateStatus(ItemStatus.PLAYING);
									}
								} else {
									updateStatus(ItemStatus.PLAYING);
								}
								startAudioService(intent);
							} else {
								// Not cached and in stream mode: the service streams the remote
								// URI, and the label says STREAMING unless the service reports
								// local playback of this track.
								if (playMode == PlayMode.STREAM) {
									// Should stream the file
									Intent intent = new Intent(
											"com.welrevan.QuranYorubaAudioTranslation.audio.action.PLAY",
											null, getApplicationContext(), AudioService.class);
									intent.putExtra(
											"com.welrevan.QuranYorubaAudioTranslation.extra.TRACK_INDEX",
											trackIndex);
									intent.putExtra(
											"com.welrevan.QuranYorubaAudioTranslation.extra.PLAYER_TYPE",
											2);
									int position = getSeekProgress();
									intent.putExtra(
											"com.welrevan.QuranYorubaAudioTranslation.extra.SEEK_TO",
											position);
									cacheService.setItemProgress(audioItem.getUri(),
											position);
									if (audioService != null
											&& isCurrentTrack(audioService
											.getCurrentItem().getUri())) {
										if (audioService.isPlayingLocal()) {
											updateStatus(ItemStatus.PLAYING);
										} else {
											updateStatus(ItemStatus.STREAMING);
										}
									} else {
										updateStatus(ItemStatus.STREAMING);
									}
									startAudioService(intent);
								} else {
									// Should download the file
									if (isDownloadable(audioItem.getUri())) {
										String audioUri = audioItem.getUri();
										if (audioUri != null && audioUri.length() > 0) {
											if (NetworkChecker.isStorageAvailable()) {
												cacheService.setItemProgress(audioItem.getUri(), getSeekProgress());
												// Start a download and play on completion
												if (!cacheService.download(audioUri, false, true)) {
													Toast.makeText(this,
														R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											} else {
												// Can't download to external store
												Toast.makeText(
														this,
														R.string.error_external_storage_not_available,
														Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						} else {
							// Can't access cache
							Toast.makeText(this,
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Without a bound cache service nothing counts as downloadable; any status outside the four
	 * excluded ones (for example NONE, CANCELLED or ERROR) does.
	 */
	private boolean isDownloadable(String uri) {
		boolean downloadable = false;
		if (cacheService != null) {
			ItemStatus status = cacheService.getStatus(uri);
			if (status != ItemStatus.QUEUED && status != ItemStatus.DOWNLOADING
					&& status != ItemStatus.DOWNLOADED && status != ItemStatus.PLAYING) {
				downloadable = true;
			}
		}
		return downloadable;
	}

	/**
	 * True only when the service holds this playlist at the displayed index; it does not say
	 * whether audio is sounding, so callers also check isPlaying or isPaused.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
				&& audioService.getTrackIndex() == trackIndex;
	}

	/**
	 * Like isCurrentTrackPlaying but for any track of this playlist; rewind and stop use it.
	 */
	private boolean isPlayingFromPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * QUEUED and DOWNLOADING both count as pending, which is what the cancel items test for.
	 */
	private boolean isDownloadPending(String uri) {
		boolean downloadPending = false;
		if (cacheService != null) {
			ItemStatus status = cacheService.getStatus(uri);
			downloadPending = status == ItemStatus.QUEUED || status == ItemStatus.DOWNLOADING;
		}
		return downloadPending;
	}

	@Override
    protected void onResume() {
        super.onResume();

		ActivityCleaner.activityResumed(this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes the new extras visible to later getIntent calls, such as the one in
		// onStart.
		if (intent != null) {
			setIntent(intent);
			final Playlist playlist = Podcast17872_PlaylistManager.getPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so a recreated activity shows the same episode.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		ActivityCleaner.backPressed(this);

		// Finishes directly instead of calling super, after letting ActivityCleaner handle the
		// press.
		finish();
	}

	@Override
    protected void onStop() {
        super.onStop();
		// The file name must equal the one the cache receiver accepts in LOADED. When the service
		// is not bound, a SAVE_CACHE intent asks the service to save the file.
		if (cacheService != null) {
			cacheService.saveCache("Podcast17872_cache.dat");
		} else {
			Intent saveCache = new Intent(
					"com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.SAVE_CACHE",
					null, getApplicationContext(), AudioCacheService.class);
			saveCache.putExtra(
					"com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME",
					"Podcast17872_cache.dat");
			startService(saveCache);
		}
		// Flags are reset along with the unbind so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The lookup helpers find these views again after a restart.
		seekBar = null;
		statusText = null;

		ActivityCleaner.activityStopped(this);
    }

	@Override
	protected void onPause() {
		ActivityCleaner.activityPaused(this);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		ActivityCleaner.activityDestroyed(this);

        super.onDestroy();

		// Clears both drawables so the destroyed view no longer keeps the image it loaded.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// References are kept so that onPrepareOptionsMenu, updateGotoTrackItem and
		// updateMenuItems can toggle visibility later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When sharing is off the share item is removed from the menu entirely.
		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider share = (ShareActionProvider) shareMenuItem
						.getActionProvider();
				if (share != null) {
					share.setShareHistoryFileName("share_history.xml");
					// The text stays empty when the playlist has no item at trackIndex, and
					// becomes the activity title when there is no playlist.
					String itemTitle = "";
					String shareTitle = this.getTitle().toString();
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String trackTitle = item.getTitle();
							String artist = item.getArtist();
							String album = item.getAlbum();
							String pubDate = item.getDate();
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasDate = pubDate != null && pubDate.length() > 0;
							// Builds "title (artist, album, date) uri", skipping absent parts; for
							// example artist "A", no album and a parseable date give "T (A,
							// <date>) uri", and album "B" alone gives "T (B) uri".
							if (hasArtist || hasAlbum || hasDate) {
								trackTitle += " (";
								if (hasArtist) {
									trackTitle += artist;
									if (hasAlbum) {
										trackTitle += ", " + album;
									}
									if (hasDate) {
										Date date = DateParser.parse(pubDate);
										if (date != null) {
											String dateString = DateUtils
													.formatDateTime(
															this,
															date.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
											trackTitle += ", " + dateString;
										}
									}
								} else if (hasAlbum) {
									trackTitle += album;
									if (hasDate) {
										Date date = DateParser.parse(pubDate);
										if (date != null) {
											String dateString = DateUtils
													.formatDateTime(
															this,
															date.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
											trackTitle += ", " + dateString;
										}
									}
								}
								// The date alone, when neither artist nor album branch above added it.
								if (hasDate && !hasArtist && !hasAlbum) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										String dateString = DateUtils
												.formatDateTime(
														this,
														date.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
										trackTitle += dateString;
									}
								}
								trackTitle += ")";
							}
							trackTitle += " ";
							trackTitle += item.getUri();
							itemTitle = trackTitle;
						}
					} else {
						itemTitle = shareTitle;
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
							itemTitle));
					share.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Common items are added after the episode menu, so the items above come first.
		ActionBarHelper.addCommonItems(menuInflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected;
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			itemSelected = true;
			break;
		// Jumps the screen to whatever track the playlist marks as current, or shows a toast when
		// there is none or no playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					loadTrack(currentTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			itemSelected = true;
			break;
		case R.id.download:
			if (cacheService != null) {
				// Download without autoplay; when unbound, the same request goes to the service as
				// a DOWNLOAD intent.
				cacheService.download(getCurrentUri(), false, false);
			} else {
				Intent cacheDownload = new Intent(
						"com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				cacheDownload.putExtra(
						"com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI",
						getCurrentUri());
				cacheDownload
						.putExtra(
								"com.welrevan.QuranYorubaAudioTranslation.extra.AUTOPLAY",
								false);
				startService(cacheDownload);
			}
			itemSelected = true;
			break;
		case R.id.cancel_download:
			if (cacheService != null) {
				// Cancelling needs a bound cache service; otherwise the item does nothing.
				cacheService.cancelDownload(getCurrentUri());
			}
			itemSelected = true;
			break;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteAudio(getCurrentUri());
			} else {
				Intent cacheDelete = new Intent(
						"com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				cacheDelete
						.putExtra(
								"com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI",
								getCurrentUri());
				startService(cacheDelete);
			}
			itemSelected = true;
			break;
		// The saved progress cleared is that of the playlist's current item, which can differ from
		// the displayed track; the seek bar is reset only when the displayed track is the one in
		// the service.
		case R.id.rewind:
			if (isPlayingFromPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem activeItem = playlist.getCurrentItem();
					if (activeItem != null) {
						cacheService.setItemProgress(activeItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			itemSelected = true;
			break;
		case R.id.stop:
			if (isPlayingFromPlaylist()) {
				Intent stopIntent = new Intent(
						"com.welrevan.QuranYorubaAudioTranslation.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			itemSelected = true;
			break;
		default:
			if (!ActionBarHelper.handleOptionsItem(this, item)
					&& !super.onOptionsItemSelected(item)) {
				itemSelected = false;
			} else {
				itemSelected = true;
			}
			break;
		}
		return itemSelected;
	}

	/**
	 * Runs whenever the menu is shown or invalidated, and recomputes every dynamic item from the
	 * current state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			boolean showMenuItem = false;
			if (playlist != null && audioService != null) {
				// Goto is offered only while the service plays this playlist at a known index
				// other than the displayed one.
				showMenuItem = playlist.matches(audioService.getPlaylist())
						&& playlist.getCurrentIndex() != -1
						&& playlist.getCurrentIndex() != trackIndex;
			}
			gotoTrackItem.setVisible(showMenuItem);
		}
		// Every download-related item is hidden when downloads are disabled, or when no cache
		// service or playlist is available.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			boolean downloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Download and cancel require a remote item that is not cached; delete a cached one.
				downloadable = item.isRemote() && !cacheService.isCached(uri);
			}
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				// Here QUEUED also shows Cancel, while updateMenuItems shows it only for
				// DOWNLOADING.
				cancelDownloadItem.setVisible(downloadable && isDownloadPending(uri));
			}
			if (deleteItem != null) {
				boolean deletable = cacheService.isCached(getCurrentUri());
				deleteItem.setVisible(deletable);
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The menu is rebuilt from scratch on each long press; each entry uses one of the IDs 11 to 19
	 * that onContextItemSelected switches on.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// Remote items that are not cached get the download, cancel and stream options;
				// local or cached ones get play, pause and stop instead.
				if (item != null && item.isRemote() && !cacheService.isCached(getCurrentUri())) {
					if (downloadsEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, DOWNLOAD_AND_PLAY,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, DOWNLOAD,
								R.string.audio_context_menu_download);
					}
					if (isDownloadPending(getCurrentUri())) {
						addMenuItem(menu, CANCEL_DOWNLOAD,
								R.string.audio_context_menu_cancel_download);
					}
					String uri = getCurrentUri();
					boolean canStream = false;
					if (cacheService != null) {
						ItemStatus status = cacheService.getStatus(uri);
						// Stream is offered only when the cache reports none of these active or
						// finished states for the URI.
						canStream = status != ItemStatus.STREAMING
								&& status != ItemStatus.DOWNLOADING
								&& status != ItemStatus.DOWNLOADED
								&& status != ItemStatus.PLAYING
								&& status != ItemStatus.PAUSED;
					}
					if (canStream) {
						addMenuItem(menu, STREAM,
								R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, PAUSE,
								R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying()
							&& (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, STOP,
								R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackPlaying()
								|| !audioService.isPlaying()) {
							addMenuItem(menu, PLAY,
									R.string.audio_context_menu_play);
						}
						if (isCurrentTrackPlaying()
								&& audioService.isPlaying()) {
							addMenuItem(menu, PAUSE,
									R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackPlaying()
								&& (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, STOP,
									R.string.audio_context_menu_stop);
						}
					} else {
						if (!isCurrentTrackPlaying()
								|| !audioService.isPlaying()) {
							addMenuItem(menu, PLAY,
									R.string.audio_context_menu_play);
						}
					}
				}

				// Rewind is offered only once the bar has moved past 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, REWIND,
							R.string.audio_context_menu_rewind);
				}
				if (cacheService.isCached(getCurrentUri())) {
					addMenuItem(menu, DELETE,
							R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// PLAY follows the preferred mode, which may download first; STREAM forces streaming
		// whatever the preference is.
		case PLAY:
			playWithMode(playMode);
			handled = true;
			break;
		case STREAM:
			playWithMode(PlayMode.STREAM);
			handled = true;
			break;
		case DOWNLOAD:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			} else {
				Intent cacheDownload = new Intent(
						"com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				cacheDownload.putExtra(
						"com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI",
						getCurrentUri());
				cacheDownload.putExtra(
						"com.welrevan.QuranYorubaAudioTranslation.extra.AUTOPLAY",
						false);
				startService(cacheDownload);
			}
			handled = true;
			break;
		// Same as DOWNLOAD but with autoplay, so the cache receiver starts playback when the file
		// is complete.
		case DOWNLOAD_AND_PLAY:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, true);
			} else {
				Intent cacheDownload = new Intent(
						"com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				cacheDownload.putExtra(
						"com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI",
						getCurrentUri());
				cacheDownload.putExtra(
						"com.welrevan.QuranYorubaAudioTranslation.extra.AUTOPLAY",
						true);
				startService(cacheDownload);
			}
			handled = true;
			break;
		case CANCEL_DOWNLOAD:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			handled = true;
			break;
		case DELETE:
			if (cacheService != null) {
				cacheService.deleteAudio(getCurrentUri());
			} else {
				Intent cacheDelete = new Intent(
						"com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				cacheDelete.putExtra(
						"com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI",
						getCurrentUri());
				startService(cacheDelete);
			}
			handled = true;
			break;
		case REWIND:
			if (isPlayingFromPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem activeItem = playlist.getCurrentItem();
					if (activeItem != null) {
						cacheService.setItemProgress(activeItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			handled = true;
			break;
		case PAUSE:
			// Pausing is allowed only for the displayed track; pausePlayback checks this again
			// itself.
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			handled = true;
			break;
		case STOP:
			if (isPlayingFromPlaylist()) {
				Intent stopIntent = new Intent(
						"com.welrevan.QuranYorubaAudioTranslation.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog 0 is built by DialogFactory; any other id goes to the default handling.
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Does nothing when the index has no item (for example -1 from a missing extra), so trackIndex
	 * keeps its previous value.
	 */
	void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.getTitle();
				String description = item.getDescription();
				String date = "";
				String pubDate = item.getDate();
				if (pubDate != null && pubDate.length() > 0) {
					Date parsedDate = DateParser.parse(pubDate);
					Date now = new Date();
					if (parsedDate != null) {
						// Shows the publish date relative to now, in minute steps and with
						// abbreviated units; an unparseable date is shown as its raw text.
						date = DateUtils.getRelativeTimeSpanString(
								parsedDate.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_MONTH
										| DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						date = pubDate;
					}
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Displays a 1-based position; index 0 of a 12-item playlist shows as 1 of 12.
					String trackMsg = getString(R.string.x_of_y,
							trackIndex + 1, playlist.getCount());
					if (trackText != null) {
						trackText.setText(trackMsg);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				if (date != null && date.length() > 0) {
					TextView dateText = (TextView) findViewById(R.id.date_text);
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					TextView dateText = (TextView) findViewById(R.id.date_text);
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// Both need the cache service; together they restore the saved status label and
				// the last listened position for this URI.
				refreshStatus(item.getUri());
				updateCachedPosition(item.getUri());

				int duration = item.getDuration();
				if (duration > 0) {
					String totalTime = TimeFormatter.formatSeconds(duration);
					setTotalTime(totalTime);
					if (getSeekBar() != null) {
						// The item's duration is in seconds and the bar works in milliseconds, so
						// 90 s gives a max of 90000.
						seekBar.setMax(duration * 1000);
					}
				}
				updateGotoTrackItem();
				updateMenuItems();
				// Mirrors the current player state the same way the audio receiver handles
				// STATE_CHANGED, so a track loaded mid-playback shows the right controls.
				if (audioService != null) {
					updatePlayButtons(audioService.isPlaying());
					PlayerState state = audioService.getState();
					if (state == PlayerState.Playing) {
						updateSeekBar();
						stopProgressTicker();
						updateStatus(resolveStatus(getCurrentUri(),
								ItemStatus.PLAYING));
					} else if (state == PlayerState.Paused) {
						startProgressTicker();
						updateStatus(ItemStatus.PAUSED);
					} else if (state == PlayerState.Stopped) {
						resetProgress();
						stopProgressTicker();
						updateStatus(resolveStatus(getCurrentUri(),
								ItemStatus.STOPPED));
					} else if (state == PlayerState.Preparing) {
						stopProgressTicker();
						if (playlist != null) {
							AudioItem current = playlist
									.getItem(trackIndex);
							if (current != null
									&& current
											.isRemote()) {
								if (cacheService == null
										|| !cacheService
												.isCached(current
														.getUri())) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the surrounding area does the
	 * opposite of the current state.
	 */
	void updatePlayButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			if (isPlaying) {
				buttonsView.setOnClickListener(pauseClick);
			} else {
				buttonsView.setOnClickListener(playClick);
			}
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The cache's own status wins unless it is NONE, or the PAUSED that pausePlayback left there
	 * (nothing clears it when playback goes on); then the given fallback is used.
	 */
	final ItemStatus resolveStatus(String audioFile, ItemStatus status) {
		// For example, a cache status of DOWNLOADED with fallback PLAYING shows DOWNLOADED, while
		// NONE with fallback STOPPED shows STOPPED.
		ItemStatus cacheStatus = ItemStatus.NONE;
		if (cacheService != null) {
			cacheStatus = cacheService.getStatus(audioFile);
		}
		if (cacheStatus == ItemStatus.NONE || cacheStatus == ItemStatus.PAUSED) {
			return status;
		}
		return cacheStatus;
	}

	/**
	 * startService keeps the service running on its own; binding happens only when not yet bound,
	 * and an already bound service just has the seek bar refreshed.
	 */
	void startAudioService(Intent serviceIntent) {
		startService(serviceIntent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(serviceIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Skips an ID already in the menu, so no action can appear twice.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int stringId) {
		if (menu.findItem(menuId) == null) {
			menu.add(0, menuId, 0,
					stringId);
		}
	}

	/**
	 * A null or empty URI never matches, so broadcasts carry no effect while no track is loaded.
	 */
	final boolean isCurrentTrack(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	void updateStatus(ItemStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the label instead of showing text.
			if (status == ItemStatus.STOPPED || status == ItemStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * The cache status is set to PAUSED before the PAUSE intent; resolveStatus ignores that value
	 * so later labels fall back to the caller's choice.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist())
				&& audioService.getTrackIndex() == trackIndex) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUri(), ItemStatus.PAUSED);
			}
			Intent serviceIntent = new Intent(
					"com.welrevan.QuranYorubaAudioTranslation.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	final void setStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Returns milliseconds, or 0 when the seek bar cannot be found.
	 */
	private int getSeekProgress() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	final void refreshStatus(String audioFile) {
		if (cacheService != null) {
			ItemStatus status = cacheService.getStatus(audioFile);
			updateStatus(status);
		}
	}

	/**
	 * Empty when the playlist has no item at trackIndex, for instance while trackIndex is still -1.
	 */
	final String getCurrentUri() {
		return playlist != null && playlist.hasIndex(trackIndex) ? playlist.getItem(trackIndex).getUri()
				: "";
	}

	/**
	 * Only a positive saved position is applied; 0 leaves the bar as it was. For example, 65000
	 * moves the bar to 65000 and the label to that time.
	 */
	final void updateCachedPosition(String audioFile) {
		if (cacheService != null) {
			int position = cacheService.getProgress(audioFile);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
			}
		}
	}

	/**
	 * Visibility changes, and the menu rebuild they trigger, happen only when the computed value
	 * differs from the current one.
	 */
	final void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean inPlaylist = audioService != null
					&& trackIndex != -1
					&& isPlayingFromPlaylist();
			boolean onCurrentTrack = false;
			if (playlist != null) {
				onCurrentTrack = playlist
						.getCurrentIndex() == trackIndex;
			}
			boolean show = inPlaylist && !onCurrentTrack;
			if (wasVisible != show) {
				gotoTrackItem.setVisible(show);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Uses the same change detection as updateGotoTrackItem; without a cache service or playlist
	 * all three items are hidden.
	 */
	final void updateMenuItems() {
		if (cacheService != null && playlist != null) {
			boolean showItemsChanged = false;
			String uri = getCurrentUri();
			boolean downloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				downloadable = item.isRemote() && !cacheService.isCached(uri);
			}
			if (downloadItem != null) {
				boolean downloadWasVisible = downloadItem.isVisible();
				boolean showDownloadItem = downloadable && isDownloadable(uri);
				if (downloadWasVisible != showDownloadItem) {
					downloadItem.setVisible(showDownloadItem);
					showItemsChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean cancelDownloadWasVisible = cancelDownloadItem.isVisible();
				// Cancel here requires the DOWNLOADING status alone, while onPrepareOptionsMenu
				// also accepts QUEUED.
				boolean showCancelDownload = downloadable && cacheService != null
						&& cacheService.getStatus(uri) == ItemStatus.DOWNLOADING;
				if (cancelDownloadWasVisible != showCancelDownload) {
					cancelDownloadItem.setVisible(showCancelDownload);
					showItemsChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean deleteWasVisible = deleteItem.isVisible();
				boolean showDeleteItem = cacheService.isCached(getCurrentUri());
				if (deleteWasVisible != showDeleteItem) {
					deleteItem.setVisible(showDeleteItem);
					showItemsChanged = true;
				}
			}
			if (showItemsChanged) {
				invalidateOptionsMenu();
			}
		} else {
			boolean showItemsChanged = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				showItemsChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				showItemsChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				showItemsChanged = true;
			}
			if (showItemsChanged) {
				invalidateOptionsMenu();
			}
		}
	}

	final void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Zeroes both the bar and the time label, which is used when the player stops or reports
	 * another track.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	final void updateSeekBar() {
		// Always looks the bar up again instead of using the cached field, and does nothing until
		// the audio service is bound.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean currentTrack = playlist != null && playlist.matches(audioService.getPlaylist())
						&& audioService.getTrackIndex() == trackIndex;
			// While the service is prepared on this track, live duration and position (in
			// milliseconds) drive the bar; otherwise the cache's saved progress is shown.
			if (audioService.isPrepared() && currentTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					String totalTime = TimeFormatter.formatMillis(duration);
					setTotalTime(totalTime);
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Starts the one-second polling loop in progressUpdater.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (cacheService != null && audioItem != null) {
					int position = cacheService.getProgress(audioItem.getUri());
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A new listener is installed on every call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekListener(this));
			// The pause button shows only when the service is playing this exact track.
			updatePlayButtons(audioService.isPlaying() && currentTrack);
		}

	}

	final void startProgressTicker() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	final void stopProgressTicker() {
		// Stops only once the time label has been looked up, and makes that label visible again.
		if (progressTicker != null && currentTimeText != null) {
			progressTicker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops after the first run in
	 * which it is not. Each run also stores the position in the cache under the service's current
	 * item URI.
	 */
	Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					String totalTime = TimeFormatter.formatMillis(duration);
					setTotalTime(totalTime);
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
				if (cacheService != null) {
					cacheService.setItemProgress(audioService.getCurrentItem().getUri(),
							position);
				}
			}
		}
	};

	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playWithMode(playMode);
		}
	}
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * IDs for context menu items, added by onCreateContextMenu and matched in
	 * onContextItemSelected.
	 */
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int STREAM = 14;
	private static final int PLAY = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int REWIND = 18;
	private static final int DELETE = 19;

}
