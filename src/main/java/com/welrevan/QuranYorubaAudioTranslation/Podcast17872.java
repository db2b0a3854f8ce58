/*
 * Shows the episode list of one podcast and drives its playback. It binds to AudioService for
 * playback and to AudioCacheService for downloads, and it controls both mostly by sending action
 * intents to them. It gets its Playlist from Podcast17872_PlaylistManager, either by asking that
 * service to load it or expand it, or by building it in memory when the expansion resources are
 * missing. Four broadcast receivers are registered in onStart and unregistered in onStop, and they
 * share this activity's package-visible fields, chiefly playlist, audioService, audioCacheService
 * and seekBar. A playlist that arrives later is passed through syncServicePlaylist and
 * bindListAdapter. The track info dialog is prepared in two steps: a progress dialog starts a
 * loader task, and the loader's callback fills the trackInfo fields that onPrepareDialog shows.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class Podcast17872 extends SherlockListActivity
        implements View.OnClickListener {
    /**
     * Holds -1 until onCreate resolves the theme through ActionBarHelper. It is then used to theme
     * the action bar and to look up the station name that share text falls back to.
     */
    int themeId = -1;
    /**
     * Private and not reassigned in this class, so the download and download-and-play entries of
     * the context menu depend only on the cache status checks.
     */
    private static boolean showDownloadOption = true;

    /**
     * Shared by every instance because it is static; it only supplies the action bar's use-logo
     * setting in onCreate.
     */
    private static ActivityHelper sherlockHelper = new ActivityHelper();

    private ImageView backgroundImage;

    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise. While it
     * is null, showRefreshProgress records the request in progressPending instead of showing the
     * spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, so it
     * can be saved in instance state and shown again after the activity is recreated.
     */
    private String statusText;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    /**
     * Package-visible so the receivers can drive playback. It is null until the player connection
     * binds and again after onDestroy, so callers test it before use.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    private Toast toast = null;
    Playlist playlist;
    /**
     * The list view's own saved state. onRestoreInstanceState stores it and onResume applies it
     * once, then drops it.
     */
    private Parcelable listState;
    private TextView trackTitleView;
    SeekBar seekBar;
    CacheStore adapterListener;

    /**
     * Bound flags are cleared together with the matching binding flags in onStop, right after
     * unbindService.
     */
    boolean serviceBound = false;
    boolean audioCacheBound;

    /**
     * Set when bindService is called, so bindAudioService and playTrack do not start a second bind
     * while one is still pending.
     */
    private boolean serviceBinding = false;
    private boolean audioCacheBinding;
    /**
     * Whether the refresh item stays in the options menu. It is true when the expansion resources
     * exist, and it survives recreation through instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh spinner that came before the options menu existed.
     * onCreateOptionsMenu honours it, and hideRefreshProgress clears it.
     */
    private boolean progressPending;
    /**
     * Set to true in onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * When true, bindListAdapter may start track 0 once the playlist and service are both
     * available, and then clears the flag so this happens only once.
     */
    boolean needsStartupSync;

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareProviderEnabled = false;

    /**
     * True when the track type and track file arrays both exist. It decides between loading and
     * saving the playlist through the manager service and building it directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Added to adapter positions to get playlist indices. It is not assigned in this class, so it
     * stays 0 and list positions equal playlist indices.
     */
    private int playlistOffset;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    TextView timeCurrentView;
    /**
     * URI of a live stream whose status lookup failed. isNewStreamUri compares against it so that
     * this stream is answered with empty Shoutcast info instead of a new StreamLoader. It is saved
     * and restored under LAST_BAD_7_HTML.
     */
    volatile String lastBadStreamUri;

    private Podcast17872_AudioServiceReceiver audioServiceReceiver;
    private Podcast17872_AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast17872_SetRingtoneReceiver setRingtoneReceiver;
    private Podcast17872_PlaylistManagerReceiver playlistManagerReceiver;

    boolean handlingTrackInfo = false;

    /* TrackInfo - start */

    boolean showingTrackInfo;

    /**
     * Inflated once in onCreateDialog for DLG_TRACK_INFO, then filled on every onPrepareDialog and
     * read again when saving the dialog's scroll offset.
     */
    private View trackInfoView;

    /**
     * Created with the thread that builds the activity, so runnables posted by fetchTrackInfo and
     * onPrepareDialog run later on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Started by the cache receiver when the podcast's cache file finishes loading, and cancelled
     * in onStop.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The loader currently gathering track info for the dialog. It is cancelled in onDestroy and
     * cleared by fetchTrackInfo or by a failed asset open.
     */
    TrackLoader pendingInfoTask;

    /**
     * The item whose info is being fetched. It is saved in instance state, and when present after
     * a restore onCreate treats the state as processed.
     */
    AudioItem trackInfoItem;
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, saved only while the dialog is showing.
     */
    int trackInfoScrollY;

    /**
     * Instance-state keys written in onSaveInstanceState and read back in onCreate; the key names
     * are only storage labels.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SCROLL_Y = "TrackInfoScrollY";
    private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String EXPANDABLE = "PlaylistIsExpandable";

    private static final String TITLE = "TrackInfoTitle";
    private static final String ALBUM = "TrackInfoAlbum";
    private static final String ARTIST = "TrackInfoArtist";
    private static final String YEAR = "TrackInfoYear";
    private static final String SHOUTCAST = "TrackInfoShoutcast";
    private static final String DESCRIPTION = "TrackInfoDescription";

    /* TrackInfo - end */

    ////// Dialog IDs

    private static final int DLG_ABOUT = 0;
    /**
     * IDs for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DLG_TRACK_INFO = 2;
    static final int DLG_GETTING_TRACK_INFO = 3;
    /* end Dialog IDs */

    ///// menu IDs and groups

    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Context menu group IDs. onContextItemSelected dispatches on the group, while each menu
     * item's ID carries the list position of the clicked row.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE_P = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /* end menu IDs and groups */

    private ServiceConnection playerConnection = new PlayerConnection(this);

    /**
     * Connection for the cache service, bound in onStart and unbound in onStop.
     */
    private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

    private ProgressTicker progressUpdater = new ProgressTicker(new TickerCallback(this));

    Runnable updateRunnable = new UpdateRunnable(this);

    /**
     * Builds the share text for one item: the title, then any of album, artist and formatted date
     * in parentheses, then the URI. For title "Ep 1", album "A", artist "B" and no date, the text
     * is "Ep 1 (A, B) " followed by the URI. An item without a title gives the URI alone, and a
     * null item gives an empty string. The result is passed through the listening_to format
     * string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            listeningTo = item.getTitle();
            if (listeningTo != null && listeningTo.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String date = item.getDate();
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                if (hasAlbum || hasArtist || hasDate) {
                    listeningTo += " (";
                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasArtist) {
                            listeningTo += ", " + artist;
                        }
                        if (hasDate) {
                            // The raw date string goes through DateParser and is shown as an
                            // abbreviated date, without the time.
                            listeningTo += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        listeningTo += artist;
                        if (hasDate) {
                            listeningTo += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        listeningTo += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    listeningTo += ")";
                }
                // The title is non-empty on this path, so a space always separates it from the
                // URI.
                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }
                listeningTo += item.getUri();
            } else {
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    listeningTo = item.getUri();
                } else {
                    listeningTo = "";
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream, and, for the ringtone type only, the device has a phone
     * radio. Each failed check shows its own toast. When all checks pass, SetRingtoneService
     * receives the item, the playlist folder and the type, and its result comes back as a
     * broadcast to Podcast17872_SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        String checkState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(checkState)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null, which leads to the could-not-get-item
                // toast rather than an exception.
                if (playlist.hasIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // PHONE_TYPE_NONE means no telephony radio; only the ringtone type is
                        // refused then, notification and alarm still go through.
                        boolean canTakeCalls = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (!canTakeCalls && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra(
                                    "com.welrevan.QuranYorubaAudioTranslation.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra(
                                    "com.welrevan.QuranYorubaAudioTranslation.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            serviceIntent.putExtra(
                                    "com.welrevan.QuranYorubaAudioTranslation.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for any type other than the three RingtoneManager
            // constants that onContextItemSelected passes.
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One file name shared by the load, expand and save requests, so all three refer to the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast17872_playlist.json";

    /**
     * Asks the playlist manager service to load the stored playlist, passing maxAgeMilliSecs as
     * its age limit. The answer arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver call expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent(
                "com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.action.LOAD", null,
                this, Podcast17872_PlaylistManager.class);
        loadIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Creates the adapter the first time; later calls hand the existing adapter the current
     * playlist and, when bound, the cache service. It then restores the scroll position saved by
     * savePlaybackState. Finally, at most once, it starts track 0 if the service is stopped, or if
     * it is paused on a different playlist.
     */
    void bindListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                // On the in-memory path onCreate reaches this before onStart binds the cache
                // service, so the adapter can start with a null cache store.
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // An unbound cache service leaves the adapter's current cache store in place;
                    // onStop is what clears it.
                    if (audioCacheService != null) {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }
            int scrollPosition = 0;
            int topOffset = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                scrollPosition = prefs.getInt("listIndex", 0);
                topOffset = prefs.getInt("listTop", 0);
                // Missing keys give index 0 and offset 0, so a first run shows the top of the
                // list.
                getListView().setSelectionFromTop(scrollPosition, topOffset);
            }
            if (needsStartupSync && playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                boolean serviceHasPlaylist = playlist.matches(existingPlaylist);
                // Example: when the service is paused on another podcast's playlist, matches
                // returns false and track 0 of this list starts. When it is paused on this list,
                // nothing starts.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(0);
                }
                needsStartupSync = false;
            }
        }
    }

    /**
     * Drops the pending loader and the item, then posts TrackInfoRunnable. The info is therefore
     * applied after the current callback returns, on the handler's thread.
     */
    void fetchTrackInfo(AudioItem item,
                                ShoutcastInfo shoutcastInfo) {
        pendingInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new TrackInfoRunnable(this, item, shoutcastInfo));
        }
    }

    /**
     * Fills the track info fields from the item and, if available, its Shoutcast metadata.
     */
    void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // Compares by reference with the shared empty instance. That instance is what
        // onPrepareDialog passes for a stream whose lookup failed before.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                // With song metadata the title reads as the item title, a blank line, then the
                // current song title.
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // A multi-line summary: online when the stream status is non-zero and offline
            // otherwise, followed by current and unique listeners, peak, maximum and bitrate, one
            // per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(shoutcastInfo.getStreamStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            shoutcastInfo.getCurrentListeners(),
                            shoutcastInfo.getUniqueListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.getPeakListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            shoutcastInfo.getMaxListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            shoutcastInfo.getBitrate())).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // These stay empty, so onPrepareDialog hides the artist, album and year rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Set the repeat mode.
     *
     * @param repeatMode The new repeat mode.
     * @param toastText  The text to display in a toast message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        // Applies the mode to the service and to the activity's playlist, then persists it. The
        // repeat toggle in onClick reads the stored name back, so it moves on from the last mode
        // chosen here.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.welrevan.QuranYorubaAudioTranslation.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next toggle reads the new value.
                prefsEdit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // One Toast is reused, so quick repeated toggles replace its text instead of
                // queueing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Whether the cached file for the given URI exists.
     */
    boolean isDownloaded(String uri) {
        // Needs a bound cache service and a non-empty URI; otherwise it returns false without
        // touching the file system.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Indicate whether the given stream URI differs from the last one whose status page failed.
     *
     * @param uri the live stream's URI
     * @return true if uri is non-null and differs from lastBadStreamUri.
     */
    private boolean isNewStreamUri(String uri) {
        // A null URI counts as not new.
        boolean newUri = false;
        if (uri != null && !uri.equals(lastBadStreamUri)) {
            newUri = true;
        }
        return newUri;
    }

    /**
     * Selects the position in the playlist, hands the playlist to the service and sends a play
     * intent for that index. The intent is also used to bind if the service is not yet bound.
     * Nothing happens while audioService is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.selectIndex(position);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(2);
                audioService.setAutoStart(true);
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.TRACK_INDEX", position);
                if (audioCacheService != null) {
                    int progress = audioCacheService.getProgress(item.getUri());
                    // Only a non-negative stored progress is sent as the seek target.
                    if (progress >= 0) {
                        playIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.SEEK_TO", progress);
                    }
                }
                startService(playIntent);
                // Dropping the cached view makes the next setTrackTitle look the title view up
                // again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current track selected.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Clears Playlist's cache before the playlists are compared.
                Playlist.clearCache();
                // When the service already holds this activity's playlist object, the selection is
                // left as is and only the repeat mode is copied.
                if (!servicePlaylist.isSame(playlist)) {
                    // When the service plays a playlist unrelated to the new one, it is left
                    // untouched and does not receive the new playlist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index only if it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by URI, and -1 means it was not found.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOf(currentItem.getUri());
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // hasIndex rejects -1, so an unknown current item leaves the new playlist's
                    // own selection unchanged.
                    if (newPlaylist.hasIndex(position)) {
                        newPlaylist.selectIndex(position);
                    }
                }
                // The new playlist takes on the service's repeat mode, overriding what the caller
                // set.
                newPlaylist.setRepeatMode(audioService.getRepeatMode());
            }
            // Also reached when the service had no playlist yet, which then simply receives the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(2);
        }
    }

    /**
     * Looks the title view up lazily and caches it; onStop and playTrack reset the cache to null.
     */
    void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the messages in setAsRingtone, and
     * throws IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Builds a new playlist from the podcast's asset path with manual expansion and repeat off,
     * and puts it in the manager's static slot. It then asks the manager service to expand it from
     * the four resource arrays and save the result. The refresh spinner stays up until a
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast17872_PlaylistManager.class);
        String playlistPath = "Podcast17872/podcast_playlist_560523_495624_17872";
        Playlist builtPlaylist = new PlaylistExpander(this)
                .withPlaylistPath(playlistPath)
                .withExpandMode(ExpandMode.MANUAL)
                .withPlaybackOrder(getPlaybackOrder())
                .withRepeatMode(RepeatMode.OFF)
                .withEpisodeClass("com.welrevan.QuranYorubaAudioTranslation.Podcast17872_Episode")
                .build();
        if (builtPlaylist != null) {
            // The EXPAND intent carries only resource IDs, the file name and flags, so the
            // playlist is placed in the static slot before the service is started.
            Podcast17872_PlaylistManager.setPlaylist(builtPlaylist);

            expandIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast17872_track_files);
            expandIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast17872_track_titles);
            expandIntent.putExtra(
                    "com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast17872_track_descriptions);
            expandIntent.putExtra(
                    "com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast17872_track_types);
            expandIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILENAME);
            expandIntent.putExtra(
                    "com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            showRefreshProgress();
        } else {
            // When building fails, the user is told and the list is rebound to the current
            // playlist so it still appears.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    /**
     * Yields SEQUENTIAL, the value the local starts with. expandPlaylist, onCreate and the
     * playlist manager receiver apply this result to the playlists they build or adopt.
     */
    final PlaybackOrder getPlaybackOrder() {
        PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.getPlaybackOrder();
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Stores the first visible row and its pixel offset for bindListAdapter to restore, using 0
     * when the list has no children. It also stores the playlist's player state and current index.
     * It runs in onPause and before a refresh, so a rebuilt adapter can return to the same place.
     */
    private void savePlaybackState() {
        int scrollPosition = getListView().getFirstVisiblePosition();
        View firstVisibleView = getListView().getChildAt(0);
        int topOffset = firstVisibleView == null ? 0 : firstVisibleView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putInt("listIndex", scrollPosition);
                prefsEdit.putInt("listTop", topOffset);
                if (playlist != null) {
                    prefsEdit.putString("playerState", playlist.getState().name());
                    prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEdit.commit();
            }
        }
    }

    /**
     * True when the bound service holds a playlist that matches this one, whatever the service's
     * playing state. Receivers and the prev and next buttons use it to decide whether the service
     * or the local playlist is in charge.
     */
    final boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (playlist.matches(audioServicePlaylist)) {
                playing = true;
            }
        }
        return playing;
    }

    /**
     * Text priority: the active service's now-playing text, skipped when it is the no_track
     * placeholder, followed by the current item's URI. Next comes the local playlist's current
     * item through buildListeningText, and last the station name. With no service and no
     * selection, the text is listening_to formatted with the station name.
     */
    private Intent buildShareIntent() {
        String listeningTo = "";
        if (audioService != null && audioService.isActive()) {
            String audioServiceText = audioService.getNowPlayingText();
            if (audioServiceText != null && audioServiceText.length() > 0) {
                if (!audioServiceText.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, audioServiceText);
                }
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }
                listeningTo += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            listeningTo = buildListeningText(playlist.getCurrentItem());
        }
        String shareText = listeningTo.length() == 0
                ? getString(R.string.listening_to, ActionBarHelper.getStationName(this, themeId)) : listeningTo;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return sendIntent;
    }

    /**
     * With no refresh item yet, the request is stored in progressPending and replayed from
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // Action bar not ready yet, this gets handled at onCreateOptionsMenu
            progressPending = true;
        }
    }

    /**
     * Clears progressPending as well, so a menu rebuilt later does not bring the spinner back.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Puts the playlist in the manager's static slot and asks the manager to write it to the
     * shared file. onStop and the PLAYLIST_LOADED handler call it.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.action.SAVE", null,
                this, Podcast17872_PlaylistManager.class);
        saveIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Podcast17872_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Binds at most once at a time, guarded by the bound and binding flags; the flags are reset in
     * onStop after unbinding.
     */
    final void bindAudioService() {
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.welrevan.QuranYorubaAudioTranslation.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * ActivityCleaner is told before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        ActivityCleaner.backPressed(this);
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play, pause and stop always go to the service. Prev and next go to the
     * service only when it plays this playlist; otherwise they move the local selection and redraw
     * the list without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(2);
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                String toastText;
                PlaybackOrder playbackOrder = getPlaybackOrder();
                if (playbackOrder == PlaybackOrder.SEQUENTIAL) {
                    playbackOrder = PlaybackOrder.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    playbackOrder = PlaybackOrder.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                String toastText;
                // Moves on from the repeat mode in force, the one setRepeatMode stores.
                RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(
                        "com.welrevan.QuranYorubaAudioTranslation.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each. The stored name is always written by setRepeatMode through name(), so
                // valueOf finds it.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastText);
                        break;
                }
            }
        }
    }

    /**
     * The menu item's ID is the list position, and playlistOffset turns it into a playlist index;
     * the group picks the action. Items with ID -1 and unknown groups fall through to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId != -1) {
            itemId += playlistOffset;
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case MENU_GROUP_SHARE_P:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String listeningTo = buildListeningText(audioItem);
                                String shareText = listeningTo.length() == 0
                                        ? getString(R.string.listening_to,
                                        ActionBarHelper.getStationName(this, themeId)) : listeningTo;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STREAM:
                    playTrack(itemId);
                    break;
                case MENU_GROUP_PLAY:
                    playTrack(itemId);
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause, stop and rewind act on the service only when the chosen row is the
                    // current item of the playlist the service holds.
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean isSelected = false;
                        if (playlist.matches(audioServicePlaylist)) {
                            isSelected = playlist.isCurrent(itemId);
                        }
                        if (isSelected) {
                            audioService.setPlayerType(2);
                            audioService.setAutoStart(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean isSelected = false;
                        if (playlist.matches(audioServicePlaylist)) {
                            isSelected = playlist.isCurrent(itemId);
                        }
                        if (isSelected) {
                            audioService.setPlayerType(2);
                            audioService.setAutoStart(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean isSelected = false;
                        if (playlist.matches(audioServicePlaylist)) {
                            isSelected = playlist.isCurrent(itemId);
                        }
                        // For the current item, rewinding seeks the service to 0 and resets the
                        // stored progress. For any other item only the stored progress is reset,
                        // and only when the cache service is bound. The list is redrawn so the
                        // progress display updates.
                        boolean rewound = false;
                        if (isSelected) {
                            audioService.setPlayerType(2);
                            audioService.setAutoStart(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemName(itemId), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemName(itemId), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Live streams are skipped. With the cache service bound the download is requested
                // directly; otherwise a DOWNLOAD intent with AUTOPLAY true is sent. The cache
                // receiver starts playback when a DOWNLOADED or ALREADY_IN_CACHE broadcast carries
                // AUTOPLAY true.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI",
                                            audioItem.getUri());
                                    downloadIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.AUTOPLAY",
                                            true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Same as download-and-play but with autoplay off, so the file is only cached.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false,
                                            false);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI",
                                            audioItem.getUri());
                                    downloadIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (!audioItem.getTrackType().isLiveStream()) {
                            }
                            // The item is stored first because showDialog leads to
                            // onPrepareDialog, which reads trackInfoItem to choose and start the
                            // loader.
                            trackInfoItem = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Deletes the cached audio, either through the bound cache service or by sending a
                // DELETE intent when it is not bound.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.getUri());
                            } else {
                                Intent intent = new Intent(
                                        "com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
            }
        } else {
            handled = false;
        }
        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * Sets up the action bar theme, the list, its context menu and the background. It then
     * restores the track info and menu state, and obtains the playlist in one of three ways: ask
     * the manager service to load it, build it directly, or wait for a load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        boolean processedInstanceState = false;
        // A theme that is already resolved is kept.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActionBarHelper.setupActionBar(ab, false, sherlockHelper.useLogo(this, "list"));
            ActionBarHelper.applyTheme(this, ab, themeId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageUtils.loadImage(backgroundImage, getResources(), R.drawable.podcast17872_background_image);
        }
        View imageFrosting = findViewById(R.id.background_frosting);
        if (imageFrosting != null) {
            imageFrosting.setBackgroundColor(2134061875);
        }

        /* TrackInfo - start */

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO);
            // processedInstanceState ends up true when the info dialog was showing or an item
            // lookup was pending.
            processedInstanceState = showingTrackInfo;
            lastBadStreamUri = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                processedInstanceState = true;
            }
            trackInfoTitle = savedInstanceState.getString(TITLE);
            trackInfoAlbum = savedInstanceState.getString(ALBUM);
            trackInfoArtist = savedInstanceState.getString(ARTIST);
            trackInfoYear = savedInstanceState.getString(YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        }

        /* TrackInfo - end */

        needsStartupSync = false;
        // A load already running in the manager is not started again.
        if (!Podcast17872_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.resourcesExist(this, R.array.Podcast17872_track_types,
                    R.array.Podcast17872_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // A restored dialog or pending lookup requests the load with a maximum age of 0;
                // otherwise one day is used.
                if (showingTrackInfo || processedInstanceState) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // Without expansion resources the playlist is built in memory from the resource
                // arrays and bound to the list at once, with no manager service involved.
                playlist = new PlaylistExpander(this)
                        .withPlaylistPath("Podcast17872/podcast_playlist_560523_495624_17872")
                        .withResources(this, R.array.Podcast17872_track_files,
                                R.array.Podcast17872_track_titles,
                                R.array.Podcast17872_track_descriptions,
                                R.array.Podcast17872_track_types)
                        .withExpandMode(ExpandMode.MANUAL)
                        .withPlaybackOrder(getPlaybackOrder())
                        .withRepeatMode(RepeatMode.OFF)
                        .withEpisodeClass("com.welrevan.QuranYorubaAudioTranslation.Podcast17872_Episode")
                        .build();
                bindListAdapter(listView);
            }
        } else {
            // On a fresh start while the manager is already busy, expandability is still worked
            // out so the refresh item is offered. A recreated activity keeps the values it
            // restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.resourcesExist(this, R.array.Podcast17872_track_types,
                        R.array.Podcast17872_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner again if an expansion started before this instance existed.
            if (Podcast17872_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        ActivityCleaner.attachLayout(this, contentLayout);
        ScreenHelper.apply(this);
        WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the per-row menu. One branch covers rows that can play as they are: a null item, an
     * item that cannot be downloaded, a local file, or an item already cached; these get play,
     * pause, stop, rewind and delete. The other branch covers remote items, which get download,
     * cancel, stream, pause, stop and rewind. Items are added with the raw list position as ID,
     * and onContextItemSelected adds the offset. Rows outside the playlist get no menu entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int lookupKey;
        lookupKey = info.position + playlistOffset;
        if (playlist != null && playlist.hasIndex(lookupKey)) {
            AudioItem clickedItem = playlist.getItem(lookupKey);
            if (clickedItem != null) {
                menu.setHeaderTitle(clickedItem.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (clickedItem == null || !clickedItem.isDownloadable() ||
                        clickedItem.isLocalFile() || audioCacheService.isCached(clickedItem.getUri())) {
                    boolean songPlaying = false;
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(audioServicePlaylist)) {
                            songPlaying = true;
                        }
                    }
                    boolean isSelected = false;
                    if (songPlaying) {
                        isSelected = playlist.isCurrent(lookupKey);
                    }
                    PlayerState playerState = playlist.getState();
                    // Play is offered unless this row is the service's current item and the
                    // playlist state is Playing.
                    if (!isSelected || playerState != PlayerState.Playing) {
                        menu.add(MENU_GROUP_PLAY, info.position, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isSelected) {
                        if (playerState == PlayerState.Playing
                                || playerState == PlayerState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, info.position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playerState != PlayerState.Stopped) {
                            menu.add(MENU_GROUP_STOP, info.position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For a row that is not current, rewind is offered when the cache records
                        // progress for it.
                        if (audioCacheService.getProgress(clickedItem.getUri()) > 0) {
                            menu.add(MENU_GROUP_REWIND, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    if (clickedItem != null && audioCacheService.isCached(clickedItem.getUri())) {
                        menu.add(MENU_GROUP_DELETE, info.position, 0,
                                R.string.audio_context_menu_delete);
                    }
                } else {
                    ItemStatus status;
                    String uri;
                    // Download is offered only when the item is not queued, downloading,
                    // downloaded or playing. Download-and-play is additionally hidden while the
                    // item is streaming.
                    if (showDownloadOption) {
                        uri = clickedItem.getUri();
                        boolean downloadable = false;
                        if (audioCacheService != null) {
                            status = audioCacheService.getStatus(uri);
                            downloadable = status != ItemStatus.QUEUED
                                    && status != ItemStatus.DOWNLOADING
                                    && status != ItemStatus.DOWNLOADED
                                    && status != ItemStatus.PLAYING;
                        }
                        if (downloadable) {
                            if (audioCacheService.getStatus(clickedItem.getUri()) != ItemStatus.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, info.position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, info.position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    uri = clickedItem.getUri();
                    boolean downloading = audioCacheService != null
                            && audioCacheService.getStatus(uri) == ItemStatus.DOWNLOADING;
                    if (downloading) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, info.position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    uri = clickedItem.getUri();
                    // Stream is offered only when the item is not already streaming, downloading,
                    // downloaded or playing.
                    boolean streamable = false;
                    if (audioCacheService != null) {
                        status = audioCacheService.getStatus(uri);
                        streamable = status != ItemStatus.STREAMING
                                && status != ItemStatus.DOWNLOADING
                                && status != ItemStatus.DOWNLOADED
                                && status != ItemStatus.PLAYING;
                    }
                    if (streamable) {
                        menu.add(MENU_GROUP_STREAM, info.position, 0,
                                R.string.audio_context_menu_stream);
                    }

                    boolean songPlaying = false;
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(audioServicePlaylist)) {
                            songPlaying = true;
                        }
                    }
                    boolean isSelected = false;
                    if (songPlaying) {
                        isSelected = playlist.isCurrent(lookupKey);
                    }
                    // This branch uses the service's own playing and paused flags, whereas the
                    // cached branch uses the playlist's state.
                    if (isSelected && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, info.position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isSelected && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, info.position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(clickedItem.getUri()) > 0) {
                            menu.add(MENU_GROUP_REWIND, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }
            // Track info is offered for every valid row; share only when shareMenuEnabled is set.
            menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE_P, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Managed dialogs are created once per ID. The track info layout is kept in trackInfoView so
     * onPrepareDialog can fill it each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_ABOUT:
                dialog = DialogFactory.createDialog(this);
                break;
            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new PositiveListener(this))
                        .setOnCancelListener(new CancelListener(this))
                        .create();
                break;
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Without the share provider the share item is removed. The refresh item is kept only when
     * needRefreshAction is set; it is then recorded so a pending spinner request can be applied
     * right away.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    String historyFileName = "share_history.xml";
                    actionProvider.setShareHistoryFileName(historyFileName);
                    Intent intent = buildShareIntent();
                    actionProvider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addCommonItems(inflater, menu, true);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running info loader and releases the service reference and the background
     * drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityCleaner.activityDestroyed(this);
        super.onDestroy();
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the clicked track, clearing any instances above it. The current
     * playlist goes through the manager's static slot, and the launch itself goes through
     * ActivityCleaner with a runnable. Negative positions open nothing.
     */
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        int clickPosition = position + playlistOffset;
        if (clickPosition >= 0) {
            Intent intent = new Intent(this, Podcast17872_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", clickPosition);
            Podcast17872_PlaylistManager.setPlaylist(playlist);
            Runnable launchedRunnable = new LaunchRunnable(this, intent);
            ActivityCleaner.launch(this, launchedRunnable);
        }
        super.onListItemClick(list, view, position, id);
    }

    /**
     * Refresh first saves the scroll position and then expands. Each repeat item applies its mode
     * with no toast, and only when a playlist exists. Go to current track opens the episode screen
     * for the selected index when the service plays this playlist. Anything not handled here goes
     * to ActionBarHelper and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                break;
            case R.id.shuffle_mode_on: {
                PlaybackOrder playbackOrder = PlaybackOrder.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean hasTrack = false;
                    boolean isSamePlaylist = playlist.matches(audioServicePlaylist);
                    int index = playlist.getCurrentIndex();
                    if (isSamePlaylist && index != -1) {
                        hasTrack = true;
                    }
                    if (hasTrack) {
                        Intent intent = new Intent(this, Podcast17872_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast17872_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                handled = false;
        }
        return handled ? true : ActionBarHelper.handleOptionsItem(this, item) ||
                super.onOptionsItemSelected(item);
    }

    /**
     * Scroll position and playback state are saved every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        ActivityCleaner.activityPaused(this);
        super.onPause();
        savePlaybackState();
        retainingConfiguration = false;
    }

    /**
     * DLG_TRACK_INFO fills the title, falling back to a no-title text, and shows each of the
     * artist, album, year, Shoutcast and description rows, with its heading and divider, only when
     * its text is non-empty. DLG_GETTING_TRACK_INFO starts the loader matching the item's kind,
     * and the loader's callback goes on to fill the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText;
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted to the scroll view so it runs after the new
                            // description text has been set.
                            scroll.post(new ScrollRunnable(this, scroll));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    // A stream whose lookup failed before is answered at once with empty Shoutcast
                    // info, without a network fetch.
                    if (isNewStreamUri(item.getUri())) {
                        trackInfoItem = item;
                        StreamLoader loader = new StreamLoader(new StreamCallback(this, item));
                        pendingInfoTask = loader;
                        loader.execute(new String[]{item.getUri()});
                    } else {
                        fetchTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    PlayCallback callback = new PlayCallback(this, item);
                    if (item.isAsset()) {
                        AssetLoader loader = new AssetLoader(callback);
                        pendingInfoTask = loader;
                        try {
                            String assetPath = item.getUri();
                            String folder = playlist.getFolder();
                            // Asset URIs are relative to the playlist folder when one is set, for
                            // example folder "f" and URI "a.mp3" give "f/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            loader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the lookup state and posts
                            // ErrorRunnable instead of starting a loader.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ErrorRunnable(this, item));
                            }
                        }
                    } else {
                        FileLoader loader = new FileLoader(callback);
                        pendingInfoTask = loader;
                        loader.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no item stored, NoItemRunnable is posted so the progress dialog is still
                // answered.
                if (handler != null) {
                    handler.post(new NoItemRunnable(this));
                }
            }
        }
    }

    /**
     * Go to current track is visible only under the same test that onOptionsItemSelected applies
     * when the item is chosen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean hasTrack = false;
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(audioServicePlaylist);
                int index = playlist.getCurrentIndex();
                if (isSamePlaylist && index != -1) {
                    hasTrack = true;
                }
            }
            gotoCurrent.setVisible(hasTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, returning to this screen repeats the last manager step: EXPANDED
     * status expands again, and SAVED status reloads with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityCleaner.restarted();
            PlaylistStatus playlistStatus = Podcast17872_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Only stored here; onResume applies it after the list exists.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * The saved list state is applied once and dropped, so a later resume does not jump back to
     * it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityCleaner.activityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list state, the lookup and dialog fields, and the menu flags that onCreate
     * restores. The dialog's scroll offset is saved only while the dialog is showing and its view
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadStreamUri);
        savedInstanceState.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TITLE, trackInfoTitle);
        savedInstanceState.putString(ALBUM, trackInfoAlbum);
        savedInstanceState.putString(ARTIST, trackInfoArtist);
        savedInstanceState.putString(YEAR, trackInfoYear);
        savedInstanceState.putString(SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(PROGRESS_PENDING, progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean(EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Each start binds both services, each only if not already bound or binding. Each of the four
     * receivers is registered only if its field is null; onStop unregisters them and clears the
     * fields, so each start registers a fresh set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityCleaner.activityStarted(this);
        ActionBarHelper.applyTheme(this, getSupportActionBar(), themeId);
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.DELETED");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.LOADED");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast17872_AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welrevan.QuranYorubaAudioTranslation.broadcast.STATE_CHANGED");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.broadcast.POSITION_CHANGED");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.broadcast.TRACK_CHANGED");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast17872_AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welrevan.QuranYorubaAudioTranslation.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Podcast17872_SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast17872_PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the info task and
     * unbinds both services. The adapter loses its cache store before the cache service is
     * unbound. All four receivers are then unregistered and the spinner is hidden, so no broadcast
     * reaches this activity while it is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Podcast17872_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityCleaner.activityStopped(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
