/*
 * Tests the track info dialog, sharing from the list's context menu and ShareActionProvider,
 * against a local HttpServer. The server counts requests per path, serves sevenHtml at /7.html and
 * "audio" everywhere else. Each test saves a playlist into the app's files, starts Podcast17872
 * through an ActivityController and runs AppHost. Dialogs, toasts and started intents are then
 * read back through Robolectric shadows.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.SubMenu;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Track info dialog, share from the list, ShareActionProvider. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoShareTest {
    /**
     * Publication date text that the share tests expect to see reformatted into a short month, day
     * and year.
     */
    private static final String DATE = "Sat, 03 Mar 2012 12:00:00 +0000";
    /**
     * Request count per path; a concurrent map because the server handler runs on server threads
     * while the asserts read it on the test thread.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
    /**
     * Comma-separated status served at /7.html, volatile because a test changes it before the
     * server thread reads it. The expected dialog maps 5 to listeners, 9 to peak, 100 to maximum,
     * 4 to unique and 128 to bitrate, and the 1 goes with "Stream is online". Everything after the
     * sixth comma, "Song, with comma", is the song title and keeps its comma.
     */
    private volatile String sevenHtml = "<html><body>5,1,9,100,4,128,Song, with comma</body></html>";
    private HttpServer server;
    private String base;
    private AppHost host;
    private ActivityController<Podcast17872> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counts the request before answering, so a hit is recorded even if writing the body
            // fails.
            hits.merge(path, 1, Integer::sum);
            byte[] body = (path.equals("/7.html") ? sevenHtml : "audio").getBytes("UTF-8");
            // The length is the exact byte count of the UTF-8 body, which is what is written next.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Stops at once, so the next test binds a fresh server.
        server.stop(0);
    }

    private AudioItem item(String path, String title, String description, TrackType type) {
        // A path starting with "/" becomes a URL on the local server; any other string is passed
        // unchanged and names an asset. Date, show and host are left empty.
        return new AudioItem(path.startsWith("/") ? base + path : path, title, description, "", "", "", 0, type);
    }

    /** Saves the playlist where the list loads it from, then starts the list. */
    private Podcast17872 startList(AudioItem... items) throws Exception {
        // The episode class name and the Podcast17872 folder must match what the list expects, or
        // it would not load these tracks.
        Playlist playlist = new PlaylistExpander("Podcast17872/podcast_playlist_560523_495624_17872",
                "podcast_playlist_560523_495624_17872").setTracks(Arrays.asList(items))
                .withEpisodeClass(Podcast17872_Episode.class.getName()).build();
        new PlaylistStore(playlist).save(host.app, "Podcast17872_playlist.json");
        // The controller is kept so tests can recreate or stop the activity later.
        controller = Robolectric.buildActivity(Podcast17872.class).setup();
        host.run(10000);
        return controller.get();
    }

    /**
     * The list tells context actions apart by group (6 for track info, 4 for share), and the item
     * id is the row index.
     */
    private static RoboMenuItem menuItem(int group, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        return item;
    }

    /** Track info from the list's context menu: the progress dialog, then whatever follows it. */
    private Dialog trackInfo(Podcast17872 list, int index) {
        list.onContextItemSelected(menuItem(6, index));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // After the loader finishes, the latest dialog is the info dialog, or still the progress
        // dialog when nothing followed it.
        host.run(10000);
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(list).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden views count as null, so assertNull checks that a section is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private int hits(String path) {
        Integer count = hits.get(path);
        // A path that was never requested counts as 0.
        return count == null ? 0 : count;
    }

    @Test
    public void trackInfoForFileAndLiveStream() throws Exception {
        Podcast17872 list = startList(item("/ep1.mp3", "Episode One", "About one", TrackType.FILE),
                item("/live", "Live", "", TrackType.LIVE_STREAM), item("tone.mp3", "Tone", "", TrackType.FILE));

        Dialog info = trackInfo(list, 0);
        // Exactly one request: track info for a file fetches the file once.
        assertEquals(1, hits("/ep1.mp3"));
        assertEquals("Episode One", text(info, R.id.title_text));
        assertEquals("About one", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(2000);
        // Both the dialog and the list's showingTrackInfo flag must be cleared by the positive
        // button.
        assertFalse(info.isShowing() || list.showingTrackInfo);

        info = trackInfo(list, 1);
        // For a live stream at base/live, the status is fetched from /7.html at the root of the
        // same server.
        assertEquals(1, hits("/7.html"));
        // The current song is appended to the title after a blank line.
        assertEquals("Live\n\nSong, with comma", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.description_text));
        info.cancel();
        host.run(2000);
        assertFalse(info.isShowing() || list.showingTrackInfo);
        info = trackInfo(list, 2); // an asset in the playlist's folder
        assertEquals("Tone", text(info, R.id.title_text));
        info.cancel();
        host.run(2000);

        // Cancelling the progress dialog cancels the loader: nothing is fetched, no dialog follows.
        list.onContextItemSelected(menuItem(6, 0));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.run(2000);
        // Still 1, so the cancelled loader made no second request.
        assertEquals(1, hits("/ep1.mp3"));
        // assertSame proves no new dialog was shown after the cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void trackInfoRules() throws Exception {
        String other = base + "/other";
        // No commas here, so the status cannot be parsed and the stream counts as bad.
        sevenHtml = "<html><body>not a status page</body></html>";
        Podcast17872 list = startList(item("/other", "Other", "", TrackType.LIVE_STREAM),
                item("missing.mp3", "Missing", "", TrackType.FILE));

        // A malformed 7.html: the uri is remembered and the dialog shows no Shoutcast part.
        Dialog info = trackInfo(list, 0);
        // The stream's own uri is remembered, not the /7.html address.
        assertEquals(other, list.lastBadStreamUri);
        assertEquals("Other", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        info.cancel();
        host.run(2000);
        // The failed uri is not fetched again, also after recreation.
        controller.recreate();
        host.run(10000);
        list = controller.get();
        assertEquals(other, list.lastBadStreamUri);
        info = trackInfo(list, 0);
        // Still one hit after recreation, so the bad uri survives through the activity's state.
        assertEquals(1, hits("/7.html"));
        assertEquals("Other", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        info.cancel();

        // An asset that cannot be opened, and no item: the progress dialog closes with a message.
        Dialog progress = trackInfo(list, 1);
        // The missing asset gives no info dialog; the latest dialog is still the progress dialog,
        // which trackInfo already saw removed.
        assertTrue(progress instanceof ProgressDialog);
        assertEquals("Could not get the track info for Missing", ShadowToast.getTextOfLatestToast());
        // Showing dialog 3 directly, with no row chosen, must remove it again and explain why in a
        // toast.
        list.showDialog(3);
        host.run(2000);
        assertNull(shadowOf(list).getDialogById(3));
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoTaskResetsMissingFilesAndIsCancelledOnStop() throws Exception {
        AudioItem gone = item("/gone.mp3", "Gone", "", TrackType.FILE);
        AudioCacheMap map = new AudioCacheMap();
        // Marks the entry as downloaded with a file path where no file was ever written.
        map.setPath(gone.getUri(), map.buildFilePath(gone.getUri()));
        map.setDownloaded(gone.getUri(), true);
        map.setStatus(gone.getUri(), ItemStatus.DOWNLOADED);
        // Mode 0 is MODE_PRIVATE; the file name is the one the list's cache reads on start.
        DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Podcast17872_cache.dat", 0));
        map.write(out);
        out.close();

        Podcast17872 list = startList(gone);
        AudioCacheService cache = host.get(AudioCacheService.class);
        // On load the cache finds the file missing and resets the entry to READY and uncached.
        assertFalse(cache.isCached(gone.getUri()));
        assertEquals(ItemStatus.READY, cache.getStatus(gone.getUri()));

        cache.broadcastLoaded("Podcast17872_cache.dat");
        // Idling the main looper delivers the broadcast, after which the list holds a
        // TrackInfoTask.
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfoTask task = list.trackInfoTask;
        // Stopping the activity must cancel the running task.
        controller.stop();
        assertTrue(task.isCancelled());
    }

    @Test
    public void shareFromContextMenu() throws Exception {
        Podcast17872 list = startList(new AudioItem(base + "/talk.mp3", "Talk", "", DATE, "Show", "Host", 0,
                TrackType.FILE));
        list.onContextItemSelected(menuItem(4, 0));
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // Expected text: "Listening to", then the title, then show, host and formatted date in
        // parentheses, then the uri.
        assertEquals("Listening to Talk (Show, Host, Mar 3, 2012) " + base + "/talk.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextLeavesOutWhatIsMissing() throws Exception {
        String uri = base + "/t.mp3";
        // Columns are title, show, host, date, then the expected text between "Listening to " and
        // the uri. Missing parts drop out with their commas, and an empty title drops the whole
        // middle.
        String[][] cases = {
                {"Talk", "Show", "", "", "Talk (Show) "},
                {"Talk", "Show", "", DATE, "Talk (Show, Mar 3, 2012) "},
                {"Talk", "", "Host", DATE, "Talk (Host, Mar 3, 2012) "},
                {"Talk", "", "Host", "", "Talk (Host) "},
                {"Talk", "", "", DATE, "Talk (Mar 3, 2012) "},
                {"Talk", "", "", "", "Talk "},
                {"", "Show", "Host", DATE, ""}};
        AudioItem[] items = new AudioItem[cases.length];
        for (int i = 0; i < cases.length; i++) {
            // The constructor takes the date before show and host, hence the column order here.
            items[i] = new AudioItem(uri, cases[i][0], "", cases[i][3], cases[i][1], cases[i][2], 0, TrackType.FILE);
        }
        Podcast17872 list = startList(items);
        for (int i = 0; i < cases.length; i++) {
            list.onContextItemSelected(menuItem(4, i));
            // getNextStartedActivity removes the intent it returns, so each pass reads the share
            // started by its own row.
            assertEquals("Listening to " + cases[i][4] + uri,
                    shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** A provider over a share intent that count targets resolve. */
    private ShareActionProvider provider(Podcast17872 list, String history, int count) {
        // Registers count resolvers for this exact intent, so the provider sees count share
        // targets named "Target 0" onward.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi");
        for (int i = 0; i < count; i++) {
            ResolveInfo target = new ResolveInfo();
            target.activityInfo = new ActivityInfo();
            target.activityInfo.applicationInfo = new ApplicationInfo();
            // Package name is set on both the activity and its application info to the same value.
            target.activityInfo.packageName = target.activityInfo.applicationInfo.packageName = "com.example.t" + i;
            target.activityInfo.name = "Share";
            target.nonLocalizedLabel = "Target " + i;
            shadowOf(list.getPackageManager()).addResolveInfoForIntent(send, target);
        }
        ShareActionProvider provider = new ShareActionProvider(list);
        // Each test uses its own history file so that choices recorded in one cannot reorder the
        // targets in another.
        provider.setShareHistoryFileName(history);
        provider.setShareIntent(send);
        return provider;
    }

    private static void assertStarts(Podcast17872 list, MenuItemImpl item, String targetPackage) {
        // invoke must report the item as handled, and the started intent must carry the share text
        // to the chosen package.
        assertTrue(item.invoke());
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(targetPackage, started.getComponent().getPackageName());
        assertEquals("hi", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareActionProvider() throws Exception {
        Podcast17872 list = startList(item("/a.mp3", "A", "", TrackType.FILE));
        ShareActionProvider provider = provider(list, "history_a.xml", 3);

        // Child 0 of the chooser view is the button; its drawable must come from the theme's
        // actionModeShareDrawable attribute.
        ImageButton button = (ImageButton) ((ActivityChooserView) provider.onCreateActionView()).getChildAt(0);
        TypedValue icon = new TypedValue();
        list.getTheme().resolveAttribute(R.attr.actionModeShareDrawable, icon, true);
        assertEquals(icon.resourceId, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertTrue(button.isEnabled());

        SubMenu menu = new MenuBuilder(list).addSubMenu("Share");
        provider.onPrepareSubMenu(menu);
        // With three targets every one is listed and there is no "See all" entry.
        assertEquals(3, menu.size());
        assertEquals("Target 2", menu.getItem(2).getTitle().toString());
        assertStarts(list, (MenuItemImpl) menu.getItem(1), "com.example.t1");
    }

    @Test
    public void moreThanFourShareTargets() throws Exception {
        Podcast17872 list = startList(item("/a.mp3", "A", "", TrackType.FILE));
        SubMenu menu = new MenuBuilder(list).addSubMenu("Share");
        provider(list, "history_b.xml", 6).onPrepareSubMenu(menu);
        // Six targets give four items plus "See all", which is 5; the "See all" submenu lists all
        // 6.
        assertEquals(5, menu.size());
        assertEquals("Target 3", menu.getItem(3).getTitle().toString());
        assertEquals("See all", menu.getItem(4).getTitle().toString());
        SubMenu all = menu.getItem(4).getSubMenu();
        assertEquals(6, all.size());
        assertStarts(list, (MenuItemImpl) all.getItem(5), "com.example.t5");
    }
}
