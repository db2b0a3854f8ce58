/*
 * Plays a three-track playlist through the list activity, the episode page and the services that
 * AppHost runs, with Robolectric's MediaPlayer shadow given a 10-second duration for each track
 * URL. Playback time moves only as the test idles the main looper, so positions such as 0:03
 * follow from the idle calls. Each helper acts on a screen and then runs the host, so broadcasts
 * and service work settle before the asserts; page and row reduce each screen to one string. The
 * soundboard and time formatter tests use no AppHost, and for them idle only advances the looper.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback from the list and the episode page, transport controls, repeat and the soundboard
 * service. MediaPlayer is the host's shadow, told each URL's media info;
 * nothing connects to the 127.0.0.1 URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String P = "com.welrevan.QuranYorubaAudioTranslation.";
    /**
     * Each track adds its index to this URL, which gives every track its own data source in the
     * shadow.
     */
    private static final String URL = "http://127.0.0.1:9/track";

    /**
     * Set by start and shared by the helpers below.
     */
    private AppHost host;
    private Podcast17872 list;
    private Podcast17872_Episode episode;
    private AudioService service;

    /** Three 10 s tracks, "Track 0" to "Track 2", each known to the MediaPlayer host. */
    private static Playlist playlist() {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < 3; i++) {
            // The shadow is told 10000 ms of duration and no preparation delay for each track.
            items.add(new AudioItem(URL + i, "Track " + i, "", "", "", "", 10, TrackType.FILE));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i), new MediaInfo(10000, 0));
        }
        return new PlaylistExpander("Podcast17872/podcast_playlist_560523_495624_17872", "p")
                .setTracks(items).withEpisodeClass(P + "Podcast17872_Episode").build();
    }

    /** Saves the playlist where the list loads it, starts the list and opens the episode of a row. */
    private void start(int row) throws Exception {
        // Saved under the file name the list loads on start, so the list finds these three tracks.
        new PlaylistStore(playlist()).save(RuntimeEnvironment.getApplication(), "Podcast17872_playlist.json");
        host = new AppHost();
        // Taken before the list starts, so the list binds to this same instance.
        service = host.get(AudioService.class);
        list = Robolectric.buildActivity(Podcast17872.class).setup().get();
        host.run(10000);
        list.getListView().performItemClick(null, row, row);
        // Built from the intent the list started, so the track index comes from the clicked row.
        episode = Robolectric.buildActivity(Podcast17872_Episode.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        host.run(10000);
    }

    private void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.run(5000);
    }

    private void idle(int millis) {
        // Advancing the looper clock also advances the shadow player's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        if (host != null) {
            host.run(5000);
        }
    }

    private Menu rowMenu(int row) {
        Menu menu = new Menu(list);
        // Builds the list's context menu for a row as a long press would, with a menu info that
        // names the row.
        list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        return menu;
    }

    private void choose(Activity activity, Menu menu, String title) {
        activity.onContextItemSelected(menu.findMenuItem(title));
        host.run(5000);
    }

    private void option(int id) {
        // The wrapper turns the Robolectric item into the ActionBarSherlock item type that the
        // list's handler takes.
        list.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(id)));
        host.run(5000);
    }

    /** The episode page: the visible button, status text, "n of N" and the current time. */
    private String page() {
        // A visible play button means the player is not playing.
        return (episode.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play " : "pause ")
                + text(episode, R.id.status_text) + " " + text(episode, R.id.track_text) + " "
                + text(episode, R.id.time_current);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The list's state for a row: the player state when it is the current row, and its transport entries. */
    private String row(int row) {
        String state = ((TextView) list.getListView().getChildAt(row).findViewById(R.id.row_status)).getText().toString();
        // Drops the entries named in the pattern, so only the transport entries remain; a playing
        // row reads "Playing,Pause,Stop,Rewind," and a row with neither reads ",".
        return state + rowMenu(row).titles().replaceAll(",(Download and play|Download|Stream|Track info|Share)", "");
    }

    private void seek(int millis) {
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        bar.setProgress(millis);
        // setProgress alone does not seek; the page acts when tracking stops, so that call is made
        // by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        host.run(5000);
    }

    private void assertNotification(AudioService audio, String text, int track) {
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        assertEquals(text, shadowOf(notification).getContentText());
        // Tapping the notification must open the episode page at the given track.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Podcast17872_Episode", open.getComponent().getClassName());
        assertEquals(track, open.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void listPlayPauseNextShowOnBothScreens() throws Exception {
        start(0);
        tap(list, R.id.play);
        assertEquals("Playing,Pause,Stop,Rewind,", row(0));
        assertEquals("pause Playing 1 of 3 0:00", page());
        assertNotification(service, "Track 0 (playing)", 0);

        tap(list, R.id.pause);
        assertEquals("Paused,Stop,Rewind,", row(0));
        assertEquals("play Paused 1 of 3 0:00", page());

        tap(list, R.id.next);
        // After Next, row 0 loses both its status and its transport entries.
        assertEquals(",", row(0));
        assertEquals("Playing,Pause,Stop,Rewind,", row(1));
        assertEquals("pause Playing 2 of 3 0:00", page());
        assertNotification(service, "Track 1 (playing)", 1);
    }

    @Test
    public void episodePauseListRewindAndStop() throws Exception {
        start(1);
        tap(episode, R.id.play);
        // Three seconds of looper time give the 0:03 shown below.
        idle(3000);
        assertEquals("pause Playing 2 of 3 0:03", page());
        tap(episode, R.id.pause);
        assertEquals("play Paused 2 of 3 0:03", page());
        assertEquals("Paused,Stop,Rewind,", row(1));

        // Rewind from the list while paused moves the player to 0, and the page follows.
        choose(list, rowMenu(1), "Rewind");
        assertEquals(0, service.getPosition());
        assertEquals("play Paused 2 of 3 0:00", page());

        tap(episode, R.id.play);
        assertEquals("pause Playing 2 of 3 0:00", page());
        tap(list, R.id.stop);
        // Stopped: the play button is back, the status text is empty and the time reads 0:00.
        assertEquals("play  2 of 3 0:00", page());
        assertEquals(",", row(1));
    }

    @Test
    public void nextPreviousAndEpisodeContextMenu() throws Exception {
        start(0);
        choose(list, rowMenu(2), "Stream");
        assertEquals("pause Playing 3 of 3 0:00", page());
        tap(list, R.id.next);
        // Next on the last track leaves the index at 2.
        assertEquals(2, service.getTrackIndex());
        tap(list, R.id.prev);
        assertEquals("Playing,Pause,Stop,Rewind,", row(1));
        assertEquals("pause Playing 2 of 3 0:00", page());

        Menu menu = new Menu(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        // Pause is offered while playing and missing once paused, as checked below.
        assertTrue(menu.titles().contains(",Pause,Stop,"));
        choose(episode, menu, "Pause");
        assertEquals("play Paused 2 of 3 0:00", page());
        menu = new Menu(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        assertFalse(menu.titles().contains(",Pause,"));
        choose(episode, menu, "Stop");
        assertEquals("play  2 of 3 0:00", page());
        assertEquals(PlayerState.Stopped, service.getState());
    }

    @Test
    public void repeatModeIsStoredAndObeyedAtCompletion() throws Exception {
        start(0);
        option(R.id.repeat_mode_all);
        // Stored: a service created now reads it.
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        assertEquals(RepeatMode.ALL_TRACKS, fresh.getRepeatMode());
        choose(list, rowMenu(2), "Stream");
        // Ten seconds is one whole track, so the last track ends and play wraps to the first.
        idle(10000);
        assertEquals("pause Playing 1 of 3 0:00", page());

        // The Repeat button moves on from the mode in force: ALL_TRACKS, OFF, ONE_TRACK.
        tap(list, R.id.indicator_repeat_box);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(list, R.id.indicator_repeat_box);
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        // With one-track repeat, the track that ends plays again from index 0.
        idle(10000);
        assertEquals(0, service.getTrackIndex());
        assertEquals("Playing,Pause,Stop,Rewind,", row(0));
        tap(list, R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());

        option(R.id.repeat_mode_off);
        // With repeat off, completion still moves on, from track 1 to track 2.
        idle(10000);
        assertEquals("pause Playing 2 of 3 0:00", page());
        tap(list, R.id.next);
        // Finishing the last track with repeat off stops playback and keeps index 2.
        idle(10000);
        assertEquals("play  3 of 3 0:00", page());
        assertEquals(2, service.getTrackIndex());
        assertEquals(PlayerState.Stopped, list.playlist.getState());
    }

    @Test
    public void failingSourcesReportErrorsAndCachedCopyWins() throws Exception {
        start(0);
        // Setting the data source for track 1 now throws, so that stream fails before it starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + 1), new IOException("unreachable"));
        MediaInfo failsAfterOneSecond = new MediaInfo(10000, 0);
        // The error fires one second into track 2, after it has started playing.
        failsAfterOneSecond.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + 2), failsAfterOneSecond);

        choose(list, rowMenu(1), "Stream");
        assertEquals("Unable to play Track 1", text(list, R.id.track_title));
        assertEquals("play Error 2 of 3 0:00", page());
        // The failed row shows neither a status nor transport entries.
        assertEquals(",", row(1));

        choose(list, rowMenu(2), "Stream");
        assertEquals("pause Playing 3 of 3 0:00", page());
        assertEquals("Track 2", text(list, R.id.track_title));
        idle(1000);
        assertEquals("Unable to play Track 2", text(list, R.id.track_title));
        assertEquals(PlayerState.Stopped, list.playlist.getState());

        // Only the cached copy is playable: the URL now fails.
        File cached = new File(new AudioCacheMap().buildFilePath(URL + 0));
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + 0), new IOException("unreachable"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new MediaInfo(10000, 0));
        choose(list, rowMenu(0), "Stream");
        assertEquals("Playing,Pause,Stop,Rewind,", row(0));
        // The stream URL now fails, so playing means the cached copy was used.
        assertTrue(service.isPlayingLocal());
    }

    @Test
    public void seekBarAndTimesFollowThePlayer() throws Exception {
        start(0);
        tap(episode, R.id.play);
        idle(2000);
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The seek bar works in milliseconds, so its maximum is the 10000 ms duration.
        assertEquals(10000, bar.getMax());
        // Positions are compared to the nearest 100 ms below.
        assertEquals(2000, bar.getProgress() / 100 * 100);
        assertEquals("0:10", text(episode, R.id.time_total));
        seek(6000);
        assertEquals(6000, service.getPosition() / 100 * 100);
        assertEquals("pause Playing 1 of 3 0:06", page());

        tap(list, R.id.stop);
        assertEquals(0, bar.getProgress());
        // Seeking while stopped leaves the page at 0:00 but is kept: play starts from 4000 ms, and
        // a second later the page shows 0:05.
        seek(4000);
        assertEquals("play  1 of 3 0:00", page());
        tap(episode, R.id.play);
        assertEquals(4000, service.getPosition() / 100 * 100);
        idle(1000);
        assertEquals("pause Playing 1 of 3 0:05", page());
    }

    @Test
    public void soundboardAnswersItsActions() {
        // Built directly, without AppHost; its intents are handed to onStartCommand by hand.
        SoundboardService sound = Robolectric.buildService(SoundboardService.class).create().get();
        sound.setPlaylist(playlist());
        sound.onStartCommand(new Intent(P + "soundboard.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        idle(0);
        assertEquals(PlayerState.Playing, sound.getState());
        assertNotification(sound, "Track 0 (playing)", 0);
        idle(2000);
        // PLAY while playing starts the track again from the beginning.
        send(sound, "PLAY");
        assertTrue(sound.isPlaying() && sound.getPosition() < 100);
        send(sound, "PAUSE");
        assertTrue(sound.isPaused());
        // A second PAUSE resumes, so PAUSE toggles.
        send(sound, "PAUSE");
        assertTrue(sound.isPlaying());
        send(sound, "PAUSE_IF_PLAYING");
        assertTrue(sound.isPaused());
        send(sound, "PLAY_IF_PAUSED");
        assertTrue(sound.isPlaying());
        send(sound, "SKIP");
        assertEquals(1, sound.getTrackIndex());
        idle(3000);
        send(sound, "REWIND");
        assertTrue(sound.getPosition() < 100);
        idle(10000);
        // The empty completion hook does not advance.
        assertEquals(PlayerState.Stopped, sound.getState());
        assertEquals(1, sound.getTrackIndex());
        send(sound, "PLAY");
        send(sound, "STOP");
        assertTrue(sound.isStopped());
        // STOP leaves the service running; it does not stop itself.
        assertFalse(shadowOf(sound).isStoppedBySelf());
        assertEquals("No track", sound.getNowPlayingText());

        Intent url = new Intent(P + "soundboard.action.URL", Uri.parse(URL + 2));
        // The URL action plays the URI in the intent's data.
        sound.onStartCommand(url, 0, 1);
        idle(0);
        assertTrue(sound.isPlaying());
        assertEquals(URL + 2, sound.getCurrentItem().getUri());
        send(sound, "PAUSE");
        send(sound, "PLAY_IF_PAUSED");
        assertTrue(sound.isPlaying());
    }

    private void send(SoundboardService sound, String action) {
        // Every action is sent with start id 1; idle then lets the service act on it.
        sound.onStartCommand(new Intent(P + "soundboard.action." + action), 0, 1);
        idle(0);
    }

    @Test
    public void timeFormatterEdges() {
        // Negative times are shown as 0:00, and 999 ms rounds down to 0:00.
        assertEquals("0:00", TimeFormatter.formatMillis(-1500));
        assertEquals("0:00", TimeFormatter.formatMillis(999));
        assertEquals("0:59", TimeFormatter.formatMillis(59999));
        assertEquals("1:00", TimeFormatter.formatMillis(60000));
        assertEquals("59:59", TimeFormatter.formatSeconds(3599));
        // Hours appear from 3600 s on; 90061 s is 25 h, 1 min and 1 s, and the hours do not roll
        // over.
        assertEquals("1:00:00", TimeFormatter.formatSeconds(3600));
        assertEquals("25:01:01", TimeFormatter.formatSeconds(90061));
        // Values too large for an int are clamped to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, TimeFormatter.toProgressUnits(Long.MAX_VALUE));
        assertEquals(0, TimeFormatter.toProgressUnits(1023));
    }

    /** A context menu to hand the activities' onCreateContextMenu. */
    static class Menu extends RoboMenu implements ContextMenu {
        Menu(Context context) {
            super(context);
        }

        String titles() {
            // Starting and ending with a comma lets a check such as contains(",Pause,") match
            // whole titles only.
            StringBuilder titles = new StringBuilder(",");
            for (int i = 0; i < size(); i++) {
                titles.append(getItem(i).getTitle()).append(',');
            }
            return titles.toString();
        }

        public ContextMenu setHeaderTitle(int titleRes) {
            return this;
        }

        public ContextMenu setHeaderTitle(CharSequence title) {
            return this;
        }

        public ContextMenu setHeaderIcon(int iconRes) {
            return this;
        }

        public ContextMenu setHeaderIcon(Drawable icon) {
            return this;
        }

        public ContextMenu setHeaderView(View view) {
            return this;
        }

        public void clearHeader() {
        }
    }
}
