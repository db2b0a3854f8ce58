/*
 * Drives the podcast list and episode activities and both playlist manager services under
 * Robolectric, then checks what they show and broadcast. Each test gets a fresh AppHost. The
 * helpers start services with prefixed action and extra names, let the host run, then read the
 * managers' broadcasts from the shadow application and clear them, so each events() call reports
 * only what happened since the one before. Saved playlists are JSON files in the app's files
 * directory, and the tests rewrite their "timestamp" field to make a playlist fresh or stale
 * against a maximum age. Menus are built directly through the activities' panel callbacks.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The list, refresh, episode page, current track and radio playlist manager, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Package prefix for service actions; X adds the manager's extra prefix, so "FILENAME" is sent
     * as P + "PlaylistManager.extra.FILENAME".
     */
    static final String P = "com.welrevan.QuranYorubaAudioTranslation.";
    static final String X = P + "PlaylistManager.extra.";
    static final String FILE = "Podcast17872_playlist.json";
    static final String ID = "Podcast17872/podcast_playlist_560523_495624_17872";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000, the maximum age the tests compare saved
     * playlists against.
     */
    static final long DAY = 86400000L;
    AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    ActivityController<Podcast17872> start() {
        // Broadcasts are cleared before the activity starts, so events() called after start()
        // reports only what this start caused.
        shadowOf(host.app).clearBroadcastIntents();
        ActivityController<Podcast17872> c = Robolectric.buildActivity(Podcast17872.class).setup();
        // The host runs for 20000 before returning, so the load or expansion begun during setup
        // has sent its broadcasts and filled the list by the time the test reads them.
        host.run(20000);
        return c;
    }

    /** The titles the list shows. */
    static String rows(Podcast17872 list) {
        // Only row views the list has laid out are read, since getChildCount counts child views
        // rather than adapter items; three rows give a string such as "[Episode 1, Episode 2,
        // Episode 3]".
        ListView view = list.getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < view.getChildCount(); i++) {
            rows.add(((TextView) view.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows.toString();
    }

    /** The playlist managers' broadcasts since the last clear, with their STATUS extra. */
    String events() {
        List<String> events = new ArrayList<String>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            // Only the playlist managers' broadcasts are kept; any other broadcast is dropped.
            if (i.getAction().contains("PlaylistManager.broadcast.")) {
                String s = i.getStringExtra(X + "STATUS");
                // The greedy pattern removes everything up to the last dot, so an action ending in
                // "broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND becomes
                // "PLAYLIST_NOT_LOADED NOT_FOUND"; with no STATUS only the last name is kept.
                events.add(i.getAction().replaceAll(".*\\.", "") + (s != null ? " " + s : ""));
            }
        }
        // Clearing after reading makes the next call report only later broadcasts; tests call
        // events() and ignore the result just to discard earlier ones.
        shadowOf(host.app).clearBroadcastIntents();
        return events.toString();
    }

    /** The options menu as ABS builds it, through the activity's own panel callbacks. */
    static MenuBuilder menu(Activity a) {
        MenuBuilder menu = new MenuBuilder(a);
        ((ActionBarSherlock.OnCreatePanelMenuListener) a).onCreatePanelMenu(0, menu);
        return menu;
    }

    /** Rewrites the saved playlist's timestamp. */
    void stamp(String name, long timestamp) throws Exception {
        File file = new File(host.app.getFilesDir(), name);
        String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Only the "timestamp" field changes, but the whole file is rewritten; a missing file
        // makes readAllBytes throw and fails the test.
        Files.write(file.toPath(), new JSONObject(json).put("timestamp", timestamp).toString().getBytes("UTF-8"));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Extras come as name/value pairs, for example ("FILENAME", FILE, "MAX_AGE_MILLISECS",
     * 86400000L), and each name gets the X prefix.
     */
    void manager(Class<?> service, String action, Object... extras) {
        Intent intent = new Intent(P + action, null, host.app, service);
        // An odd number of extras throws ArrayIndexOutOfBoundsException when the missing value is
        // read.
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            // The boxed type of the value picks the putExtra overload, so a maximum age must
            // arrive as a Long to become a long extra.
            if (v instanceof Long) {
                intent.putExtra(X + extras[i], (Long) v);
            } else if (v instanceof Integer) {
                intent.putExtra(X + extras[i], (Integer) v);
            } else if (v instanceof Boolean) {
                intent.putExtra(X + extras[i], (Boolean) v);
            } else {
                // Any value that is not a Long, Integer or Boolean is cast to String, so a value
                // of another class throws ClassCastException.
                intent.putExtra(X + extras[i], (String) v);
            }
        }
        // The action gets the package prefix and the intent names the service class explicitly.
        host.app.startService(intent);
        // Running the host lets the service handle the intent before the caller reads its status
        // or broadcasts.
        host.run(10000);
    }

    PlaylistStatus load(long maxAge) {
        // The broadcasts this LOAD sends are not cleared here; they stay for the next events()
        // call.
        manager(Podcast17872_PlaylistManager.class, "Podcast17872.PlaylistManager.action.LOAD",
                "FILENAME", FILE, "MAX_AGE_MILLISECS", maxAge);
        return Podcast17872_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void firstStartExpandsAndSavesLaterStartsLoadUntilStale() throws Exception {
        // This start does not go through start(), and no saved file exists yet, so the manager
        // reports NOT_FOUND and then expands and saves.
        ActivityController<Podcast17872> first = Robolectric.buildActivity(Podcast17872.class).setup();
        // The refresh item is taken before the host runs, so the later check shows its spinner
        // action view is gone once expansion has finished.
        MenuItem refresh = menu(first.get()).findItem(R.id.refresh);
        host.run(20000);
        assertEquals("[Episode 1, Episode 2, Episode 3]", rows(first.get()));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events());
        assertNull(refresh.getActionView());
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        first.pause().stop().destroy();
        host.run(10000);

        // Expanded a day less three seconds ago: loaded and re-saved, its age still counts from then.
        long expanded = System.currentTimeMillis() - DAY + 3000;
        stamp(FILE, expanded);
        ActivityController<Podcast17872> second = start();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", events());
        assertEquals("[Episode 1, Episode 2, Episode 3]", rows(second.get()));
        second.pause().stop().destroy();
        host.run(10000);

        // Sleeps until 100 ms past one day after the rewritten timestamp, about 3.1 seconds from
        // now. If the second start had reset the timestamp when it re-saved, the third start would
        // load a fresh file instead of reporting STALE. Math.max keeps the sleep non-negative if
        // that moment has already passed.
        Thread.sleep(Math.max(0, expanded + DAY + 100 - System.currentTimeMillis()));
        ActivityController<Podcast17872> third = start();
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events());
        assertEquals("[Episode 1, Episode 2, Episode 3]", rows(third.get()));
    }

    @Test
    public void refreshShowsSpinnerUntilExpanded() {
        Podcast17872 list = start().get();
        // Discards the broadcasts from the start, leaving only those from the refresh.
        events();
        MenuItem refresh = menu(list).findItem(R.id.refresh);
        list.onOptionsItemSelected(refresh);
        // While the expansion is pending, the refresh item carries an action view: the spinner.
        assertNotNull(refresh.getActionView());
        host.run(10000);
        assertNull(refresh.getActionView());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events());

        list.onOptionsItemSelected(refresh);
        Podcast17872_PlaylistManager.setPlaylist(null); // nothing to expand: ERROR_EXPANDING also ends the spinner
        host.run(10000);
        assertEquals("[ERROR ERROR_EXPANDING]", events());
        assertNull(refresh.getActionView());
    }

    @Test
    public void tappingRowOpensEpisodePage() throws Exception {
        // RFC 822 style with the US locale gives English day and month names; three days before
        // now, so the page shows "3 days ago".
        String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
                .format(new Date(System.currentTimeMillis() - 3 * DAY));
        AudioItem a = new AudioItem("a.mp3", "First", "", "", "", "", 0, TrackType.FILE);
        AudioItem b = new AudioItem("b.mp3", "Second", "About two", date, "", "", 95, TrackType.FILE);
        // Track a appears twice, so the list shows three rows and keeps the duplicate.
        Playlist saved = new PlaylistExpander(ID, "Podcast").setTracks(Arrays.asList(a, b, a)).build();
        new PlaylistStore(saved).save(host.app, FILE);
        Podcast17872 list = start().get();
        assertEquals("[First, Second, First]", rows(list));

        // Position 1 is the second row, track b.
        shadowOf(list.getListView()).performItemClick(1);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast17872_Episode.class.getName(), open.getComponent().getClassName());
        Podcast17872_Episode episode = Robolectric.buildActivity(Podcast17872_Episode.class, open).setup().get();
        host.run(10000);
        assertEquals("Second", text(episode, R.id.title_text));
        // Position 1 of 3 tracks is shown one-based: "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("3 days ago", text(episode, R.id.date_text));
        assertEquals("About two", text(episode, R.id.description_text));
        // The 95 given to b is shown as minutes and seconds: 95 = 1 × 60 + 35, so "1:35".
        assertEquals("1:35", text(episode, R.id.time_total));

        // A missing description stays missing through save and load.
        new PlaylistStore(new PlaylistExpander(ID, "Podcast").setTracks(Arrays.asList(
                new AudioItem("x.mp3", "Bare", null, "", "", "", 0, TrackType.FILE))).build()).save(host.app, FILE);
        // Loading puts the rewritten one-track playlist into the podcast manager, where the next
        // episode page reads it.
        load(DAY);
        // putExtra changes the same intent, which now points at track 0, the only track.
        episode = Robolectric.buildActivity(Podcast17872_Episode.class, open.putExtra("TRACK_INDEX", 0)).setup().get();
        assertEquals("No description", text(episode, R.id.description_text));

        // Opened with no track index while the cache service is bound: the menu has no episode to offer.
        episode = Robolectric.buildActivity(Podcast17872_Episode.class).setup().get();
        host.run(10000);
        MenuBuilder options = menu(episode);
        episode.onPrepareOptionsMenu(options);
        // Neither delete nor download may be visible.
        assertFalse(options.findItem(R.id.delete).isVisible() || options.findItem(R.id.download).isVisible());
    }

    @Test
    public void gotoCurrentTrackOnBothScreens() {
        // ShadowMediaPlayer needs media info registered for a data source before it can play it;
        // the first episode's URI gets a 60000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://episodes.example.com/podcast/episode-1.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        Podcast17872 list = start().get();
        MenuItem gotoList = menu(list).findItem(R.id.goto_current_track);
        // Row 2 opens the episode page on the third track, which is not the one that will be
        // played.
        shadowOf(list.getListView()).performItemClick(2);
        Podcast17872_Episode episode = Robolectric.buildActivity(Podcast17872_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        host.run(10000);
        MenuItem gotoEpisode = menu(episode).findItem(R.id.goto_current_track);

        list.onOptionsItemSelected(gotoList);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // Both screens show the same text, so resetting makes the next check depend on the episode
        // page's own toast.
        ShadowToast.reset();
        episode.onOptionsItemSelected(gotoEpisode);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Next with no current track starts track 0, the first episode.
        list.findViewById(R.id.next).performClick();
        host.run(10000);
        // The episode page, still showing the third track, switches in place to the playing track.
        episode.onOptionsItemSelected(gotoEpisode);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
        list.onOptionsItemSelected(gotoList);
        // The list instead starts the episode page with TRACK_INDEX 0; the -1 default would expose
        // a missing extra.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast17872_Episode.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void radioPlaylistManager() throws Exception {
        Class<?> radio = Radio160438_PlaylistManager.class;
        String a = "Radio160438.PlaylistManager.action.";
        // An empty playlist with id "Radio/station" is set first; the playlist that is expanded,
        // saved and reloaded keeps that id, as the later getId check shows.
        Radio160438_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("Radio/station", "Radio").build());
        manager(radio, a + "LOAD", "FILENAME", "radio.json");
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", events());
        // Resource ids of the podcast's string arrays are sent as Integer extras.
        manager(radio, a + "EXPAND", "FILES_RES_ID", R.array.Podcast17872_track_files,
                "TITLES_RES_ID", R.array.Podcast17872_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Podcast17872_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Podcast17872_track_types,
                "FILENAME", "radio.json", "SAVE_AFTER_EXPANDING", true);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events());
        // Clearing the current playlist means the playlist checked below can only come from the
        // LOAD.
        Radio160438_PlaylistManager.setCurrentPlaylist(null);
        manager(radio, a + "LOAD", "FILENAME", "radio.json");
        assertEquals("[PLAYLIST_LOADED]", events());
        assertEquals(PlaylistStatus.FRESH, Radio160438_PlaylistManager.getStatus(host.app));
        Playlist loaded = Radio160438_PlaylistManager.getCurrentPlaylist();
        assertEquals("Radio/station", loaded.getId());
        assertEquals("Episode 3", loaded.getItem(2).getTitle());
        manager(radio, a + "SAVE", "FILENAME", "copy.json");
        assertEquals("[PLAYLIST_SAVED]", events());
        assertTrue(new File(host.app.getFilesDir(), "copy.json").exists());
        // SAVE with no FILENAME fails.
        manager(radio, a + "SAVE");
        assertEquals("[ERROR ERROR_SAVING]", events());
        // A LOAD that gives no MAX_AGE_MILLISECS reports a file stamped two days ago as STALE.
        stamp("radio.json", System.currentTimeMillis() - 2 * DAY);
        manager(radio, a + "LOAD", "FILENAME", "radio.json");
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", events());

        // The CANCEL sent before the LOAD makes that LOAD end as CANCELLED_LOADING, even with a
        // maximum age of 0, which otherwise accepts any age.
        manager(radio, a + "CANCEL");
        manager(radio, a + "LOAD", "FILENAME", "radio.json", "MAX_AGE_MILLISECS", 0L);
        assertEquals("[ERROR CANCELLED_LOADING]", events());
        // LOAD with no FILENAME is ERROR_LOADING.
        manager(radio, a + "LOAD");
        assertEquals("[ERROR ERROR_LOADING]", events());
    }

    @Test
    public void loadAgeMissingOrCorruptFileCancelledExpandAndFailedSave() throws Exception {
        assertEquals(PlaylistStatus.NOT_FOUND, load(DAY));
        // The JSON stops after the opening bracket of "tracks", so parsing fails and the status is
        // ERROR_LOADING rather than NOT_FOUND.
        Files.write(new File(host.app.getFilesDir(), FILE).toPath(), "{\"id\": \"x\", \"tracks\": [".getBytes());
        assertEquals(PlaylistStatus.ERROR_LOADING, load(DAY));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED ERROR_LOADING]", events());

        // Titles, descriptions and types are null, yet a one-track playlist still builds and
        // saves.
        Playlist saved = new PlaylistExpander(ID, "Podcast").addTracks(new String[] {"a.mp3"}, null, null, null).build();
        new PlaylistStore(saved).save(host.app, FILE);
        assertEquals(PlaylistStatus.FRESH, load(DAY));
        // 25 hours is 90000000 ms, more than DAY (86400000), so the file is STALE under a one-day
        // limit and FRESH under two days.
        stamp(FILE, System.currentTimeMillis() - 25 * 3600000L);
        assertEquals(PlaylistStatus.STALE, load(DAY));
        assertEquals(PlaylistStatus.FRESH, load(2 * DAY));
        // A maximum age of 0 accepts any age, including the future timestamp below.
        assertEquals(PlaylistStatus.FRESH, load(0));
        // A timestamp a minute in the future counts as STALE under a one-day limit.
        stamp(FILE, System.currentTimeMillis() + 60000);
        assertEquals(PlaylistStatus.STALE, load(DAY));
        assertEquals(PlaylistStatus.FRESH, load(0));
        events();

        Class<?> pm = Podcast17872_PlaylistManager.class;
        // SAVE fails with no FILENAME, and again with a FILENAME but no current playlist, giving
        // two ERROR_SAVING broadcasts.
        manager(pm, "Podcast17872.PlaylistManager.action.SAVE");
        Podcast17872_PlaylistManager.setPlaylist(null);
        manager(pm, "Podcast17872.PlaylistManager.action.SAVE", "FILENAME", FILE);
        assertEquals("[ERROR ERROR_SAVING, ERROR ERROR_SAVING]", events());

        Podcast17872_PlaylistManager.setPlaylist(saved);
        // The CANCEL makes the following EXPAND end as cancelled; startsWith allows more
        // broadcasts after that one, and the current playlist stays the same object.
        manager(pm, "Podcast17872.PlaylistManager.action.CANCEL");
        manager(pm, "Podcast17872.PlaylistManager.action.EXPAND", "FILES_RES_ID", R.array.Podcast17872_track_files);
        assertTrue(events().startsWith("[ERROR CANCELLED_EXPANDING"));
        assertSame(saved, Podcast17872_PlaylistManager.getPlaylist());
        PlaylistExpander expander = new PlaylistExpander(ID, "Podcast");
        // A cancelled expander builds null instead of a playlist.
        expander.cancel();
        assertNull(expander.addTracks(new String[] {"a.mp3"}, null, null, null).build());
    }

    @Test
    public void playlistIdentityAndListPrevNextAtTheEnds() {
        Playlist other = new PlaylistExpander("Radio/other", "Other").build();
        // AudioService holds another playlist before the list starts; the assertSame below shows
        // that starting the list does not replace it.
        host.get(AudioService.class).setPlaylist(other);
        Podcast17872 list = start().get();
        Playlist playlist = Podcast17872_PlaylistManager.getPlaylist();
        assertSame(other, host.get(AudioService.class).getPlaylist());
        List<Integer> seen = new ArrayList<Integer>();
        // Without repeat, prev at -1 stays -1, next goes 0, 1, 2, next at the last track stays at
        // 2, and prev goes back to 1.
        for (int id : new int[] {R.id.prev, R.id.next, R.id.next, R.id.next, R.id.next, R.id.prev}) {
            list.findViewById(id).performClick();
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals("[-1, 0, 1, 2, 2, 1]", seen.toString());
        // With repeat all the ends wrap: from 1, next gives 2 and then wraps to 0, prev wraps back
        // to 2, then gives 1 and 0.
        list.onOptionsItemSelected(menu(list).findItem(R.id.repeat_mode_all));
        seen.clear();
        for (int id : new int[] {R.id.next, R.id.next, R.id.prev, R.id.prev, R.id.prev}) {
            list.findViewById(id).performClick();
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals("[2, 0, 2, 1, 0]", seen.toString());

        AudioItem a = new AudioItem("a.mp3", "A", "", "", "", "", 0, TrackType.FILE);
        AudioItem b = new AudioItem("b.mp3", "B", "", "", "", "", 0, TrackType.FILE);
        Playlist ab = new PlaylistExpander("same", "n").setTracks(Arrays.asList(a, b)).build();
        Playlist ba = new PlaylistExpander("same", "n").setTracks(Arrays.asList(b, a)).build();
        // Same id and name with the tracks in another order: matches is true but isSame is false,
        // and a playlist isSame as itself.
        assertTrue(ab.matches(ba) && !ab.isSame(ba) && ab.isSame(ab));
        assertFalse(ab.matches(other) || ab.matches(null));
        assertEquals(0, ab.indexOf("a.mp3"));
        assertEquals(1, ba.indexOf("a.mp3"));
        // Lookup by item finds a.mp3 even though the title differs.
        assertEquals(1, ba.indexOf(new AudioItem("a.mp3", "", "", "", "", "", 0, TrackType.FILE)));
        assertEquals(-1, ab.indexOf("c.mp3"));
        // An index past the end gives null rather than throwing.
        assertNull(ab.getItem(2));
        // An empty playlist can neither advance manually nor go back.
        assertFalse(other.advance(AdvanceMode.MANUAL) || other.previous());
    }
}
