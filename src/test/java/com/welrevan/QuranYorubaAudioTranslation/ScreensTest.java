/*
 * Checks the screens around the playlists: action bar titles and the up flag, the About dialog and
 * menu routing, the play-mode preference that chooses between streaming and downloading, the
 * ringtone service, and the sliding panel's attribute and saved state. A local HTTP server counts
 * download requests. A small content provider registered under the media store authority records
 * the ringtone service's inserts. External storage is marked mounted before each test.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Action bar and About, preferences, ringtone service, widgets. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String FOLDER = "Podcast17872/podcast_playlist_560523_495624_17872";
    /**
     * Prefix shared by the ringtone service's extra names and broadcast actions.
     */
    private static final String RINGTONE = "com.welrevan.QuranYorubaAudioTranslation.SetRingtoneService.";
    private static final String ERROR_MESSAGE = "com.welrevan.QuranYorubaAudioTranslation.extra.ERROR_MESSAGE";
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // The ringtone tests write into the public notifications directory on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * One-track playlist under FOLDER whose episode page is the podcast episode activity.
     */
    private static Playlist playlist(String uri) {
        return new PlaylistExpander(FOLDER, "podcast_playlist_560523_495624_17872")
                .setTracks(Arrays.asList(new AudioItem(uri, "Episode", "", "", "", "", 0, TrackType.FILE)))
                .withEpisodeClass(Podcast17872_Episode.class.getName()).build();
    }

    private static void checkBar(ActionBar bar, String title, boolean up) {
        assertEquals(title, bar.getTitle());
        // The up flag is one bit of the display options; masking with DISPLAY_HOME_AS_UP and
        // testing for non-zero reads it whatever other options are set.
        assertEquals(up, (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void listActionBarAboutAndHelpers() throws Exception {
        // A playlist is saved before the start, so the list loads one row.
        new PlaylistStore(playlist("https://episodes.example.com/a.mp3")).save(host.app, "Podcast17872_playlist.json");
        ActivityController<Podcast17872> controller = Robolectric.buildActivity(Podcast17872.class).setup();
        host.run(10000);
        Podcast17872 list = controller.get();
        checkBar(list.getSupportActionBar(), "Podcast", false);

        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        // About is handled, returning true, and shows a dialog with the app title and the about
        // text.
        assertTrue(list.onOptionsItemSelected(menu.findItem(R.id.about)));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("Podcast", shadowOf(about).getTitle().toString());
        assertEquals(list.getString(R.string.about_text), shadowOf(about).getMessage().toString());
        // An item id the activity does not know returns false.
        assertFalse(list.onOptionsItemSelected(menu.add(0, 12345, 0, "other")));
        list.onOptionsItemSelected(menu.findItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // The ringtone menu flags are false: the ringtone group starts nothing.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        list.onContextItemSelected(ringtone);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // The list has a background drawable, an RGBA_8888 window, a focused track title and a
        // SlidingPanel content layout.
        assertNotNull(((ImageView) list.findViewById(R.id.background_image)).getDrawable());
        assertEquals(PixelFormat.RGBA_8888, list.getWindow().getAttributes().format);
        assertTrue(((ScrollingTextView) list.findViewById(R.id.track_title)).isFocused());
        assertTrue(list.findViewById(R.id.contentLayout) instanceof SlidingPanel);

        // A row opens the episode page through ActivityCleaner.launch.
        ListView rows = list.getListView();
        // Clicks position 0 with row id 0.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(Podcast17872_Episode.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Finishing releases the drawables of the attached layout.
        list.finish();
        controller.pause().stop().destroy();
        // After finish and destroy, the play button's background is null.
        assertNull(list.findViewById(R.id.play).getBackground());
    }

    @Test
    public void playModePreferenceDecidesEpisodePlay() throws Exception {
        // Counts requests reaching the server: streaming must leave it at 0, and a download raises
        // it to 1.
        AtomicInteger gets = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            gets.incrementAndGet();
            // 2048 zero bytes; the cached file must later have exactly this length.
            byte[] body = new byte[2048];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/ep.mp3";
            // Path where the cache would store this URI; both the remote URI and this path get
            // media info so ShadowMediaPlayer can play either.
            String cached = new AudioCacheMap().buildFilePath(uri);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(60000, 0));
            Podcast17872_PlaylistManager.setPlaylist(playlist(uri));
            ActivityController<Podcast17872_Episode> controller = Robolectric.buildActivity(
                    Podcast17872_Episode.class, new Intent().putExtra("TRACK_INDEX", 0)).setup();
            host.run(10000);
            Podcast17872_Episode episode = controller.get();
            checkBar(episode.getSupportActionBar(), "Podcast", true);

            episode.findViewById(R.id.play).performClick();
            host.run(5000);
            AudioService audio = host.get(AudioService.class);
            assertEquals(uri, audio.getCurrentItem().getUri());
            assertTrue(audio.isStreaming());
            // Streaming goes through the media player, which under Robolectric fetches nothing, so
            // no request has reached the server.
            assertEquals(0, gets.get());

            MenuBuilder menu = new MenuBuilder(episode);
            episode.onCreateOptionsMenu(menu);
            episode.onOptionsItemSelected(menu.findItem(R.id.preferences));
            // The episode page is paused and stopped while preferences are on top.
            controller.pause().stop();
            ActivityController<PodcastPreferences> prefs = Robolectric.buildActivity(PodcastPreferences.class,
                    shadowOf(episode).getNextStartedActivity()).setup();
            checkBar(prefs.get().getSupportActionBar(), "Podcast", true);
            ListPreference mode = (ListPreference) prefs.get().findPreference("DEFAULT_PLAY_MODE");
            // The summary follows the stored mode: "Stream" first, then "Download" once the value
            // is DOWNLOAD.
            assertEquals("Stream", mode.getSummary().toString());
            mode.setValue(PlayMode.DOWNLOAD.name());
            host.run(1000);
            assertEquals("Download", mode.getSummary().toString());
            // The home item sent through the options panel feature finishes the screen, which is
            // how Up is handled.
            prefs.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
            assertTrue(prefs.get().isFinishing()); // Up
            prefs.pause().stop().destroy();

            // The episode page comes back with the new preference in place before play is pressed
            // again.
            controller.restart().resume();
            host.run(2000);
            episode.findViewById(R.id.play).performClick();
            host.run(10000);
            // In download mode the play fetches the file once: one request, the URI is cached, and
            // the file holds all 2048 bytes.
            assertEquals(1, gets.get());
            assertTrue(host.get(AudioCacheService.class).isCached(uri));
            assertEquals(2048, new File(cached).length());
            episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
            assertTrue(episode.isFinishing());
        } finally {
            // stop(0) stops the server without waiting for exchanges still running.
            server.stop(0);
        }
    }

    @Test
    public void episodeTitleFromClassIndex() throws Exception {
        ComponentName listName = new ComponentName(host.app, Podcast17872.class);
        // The list activity's label is changed so that the episode bar shows "Station list".
        ActivityInfo info = host.app.getPackageManager().getActivityInfo(listName, 0);
        info.nonLocalizedLabel = "Station list";
        // With no label resource, the plain label string is the one used.
        info.labelRes = 0;
        shadowOf(host.app.getPackageManager()).addOrUpdateActivity(info);
        Podcast17872_PlaylistManager.setPlaylist(playlist("https://episodes.example.com/a.mp3"));
        Podcast17872_Episode episode = Robolectric.buildActivity(Podcast17872_Episode.class,
                new Intent().putExtra("TRACK_INDEX", 0)).setup().get();
        host.run(10000);
        checkBar(episode.getSupportActionBar(), "Station list", true);

        // A class index that is not found gives the app name.
        assertEquals("Podcast", ActionBarHelper.getActivityTitle(episode, 1));
        // Once the list activity is removed, index 0 also gives the app name.
        shadowOf(host.app.getPackageManager()).removeActivity(listName);
        assertEquals("Podcast", ActionBarHelper.getActivityTitle(episode, 0));
    }

    private Intent setRingtone(AudioItem item, int type) {
        // The item is added only when given, so null tests the missing-item case.
        Intent intent = new Intent(host.app, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_FOLDER", FOLDER)
                .putExtra(RINGTONE + "RINGTONE_TYPE", type);
        if (item != null) {
            intent.putExtra(RINGTONE + "AUDIO_ITEM", item);
        }
        host.app.startService(intent);
        host.run(5000);
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The last broadcast is the service's answer; if none was sent, get(-1) throws.
        Intent last = sent.get(sent.size() - 1);
        assertTrue(last.getAction().startsWith(RINGTONE));
        return last;
    }

    /** Stands in for the media store, whose Robolectric fake refuses a delete that matches nothing. */
    public static class Media extends ContentProvider {
        /**
         * Inserted values in order; the first insert gets id 1, the list size after adding it.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Queries return null, so no row can be read back through this provider.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Appends the row count as the id: the first insert into uri returns uri/1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            // Deletes report zero rows instead of failing.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void ringtoneFromAssetItem() throws Exception {
        // Registering Media under the media store authority makes the service's inserts land in
        // its rows.
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        AudioItem tone = new AudioItem("tone.mp3", "Tone", "", "", "", "", 0, TrackType.FILE);
        assertEquals(RINGTONE + "RINGTONE_SET",
                setRingtone(tone, RingtoneManager.TYPE_NOTIFICATION).getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone.mp3");
        // The copied file holds the text "tone".
        assertEquals("tone", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        ContentValues row = media.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
        // The notification type sets only the notification flag, not the ringtone flag.
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default notification sound is id 1 under the external audio content URI; 1 is the id
        // returned by Media's first insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void ringtoneRules() throws Exception {
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // A request with no item is answered with an ERROR broadcast and a message.
        Intent error = setRingtone(null, RingtoneManager.TYPE_RINGTONE);
        assertEquals(RINGTONE + "ERROR", error.getAction());
        assertEquals("No episode was given to set as the ringtone", error.getStringExtra(ERROR_MESSAGE));
        // An unknown type is refused: RINGTONE_SET would claim a default that RingtoneManager never set.
        error = setRingtone(new AudioItem("tone.mp3", "Tone", "", "", "", "", 0, TrackType.FILE), 8);
        assertEquals(RINGTONE + "ERROR", error.getAction());
        assertEquals("Unknown sound type 8", error.getStringExtra(ERROR_MESSAGE));
        // Neither refused request inserted a row.
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void slidingPanelAttributeAndSavedState() {
        SlidingPanel plain = new SlidingPanel(host.app, Robolectric.buildAttributeSet().build());
        // With no attribute, animationDuration is 300; it is read by reflection.
        assertEquals(300, (int) ReflectionHelpers.getField(plain, "animationDuration"));
        SlidingPanel set = new SlidingPanel(host.app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "120").build());
        assertEquals(120, (int) ReflectionHelpers.getField(set, "animationDuration"));
        assertTrue(ReflectionHelpers.getField(set, "fadeAnimation") instanceof AlphaAnimation);

        Parcel parcel = Parcel.obtain();
        // The parcel is laid out as the saved state reads it: the parent state first, then the
        // panel's int.
        new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
        parcel.writeInt(7);
        // Rewinds to the start before reading.
        parcel.setDataPosition(0);
        SlidingPanel.SavedState state = (SlidingPanel.SavedState) SlidingPanel.SavedState.CREATOR
                .createFromParcel(parcel);
        assertEquals(7, state.state);
        state.state = 3;
        Parcel out = Parcel.obtain();
        // writeParcelable writes the class name before the contents, so reading back needs a class
        // loader that can find SlidingPanel.SavedState.
        out.writeParcelable(state, 0);
        out.setDataPosition(0);
        assertEquals(3, ((SlidingPanel.SavedState) out.readParcelable(getClass().getClassLoader())).state);
    }
}
