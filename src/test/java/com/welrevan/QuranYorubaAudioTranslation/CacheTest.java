/*
 * Drives the download cache end to end: a local HTTP server feeds the app, AppHost runs its
 * services, and each test works the list, the episode page or the cache service, then checks the
 * files on disk, cache statuses, row and page texts, toasts and broadcasts. The server records
 * each request's Accept header and picks its answer by path: HTML for .html, 404 for paths
 * starting with /404, otherwise a fixed audio body. When a stall is armed, it sends instead a
 * larger body that pauses halfway, so a test can cancel in the middle of a transfer. Tests that
 * need a strict order hand FileDownloader its start intents themselves instead of leaving them to
 * AppHost.run.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Download, cancel, delete and the saved cache map, run as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the app's action and extra names.
     */
    private static final String P = "com.welrevan.QuranYorubaAudioTranslation.";
    /**
     * Timeout in milliseconds for each host.run.
     */
    private static final long T = 20000;
    /**
     * Filled once from a fixed seed, so the same bytes are sent on every run and a downloaded file
     * can be compared with them byte for byte.
     */
    private static final byte[] BODY = new byte[40000];

    static {
        new Random(7).nextBytes(BODY);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server threads add to it while the test reads it; its size counts the requests that reached
     * the server.
     */
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Read and cleared by the first request that finds it set, so at most one transfer stalls per
     * stall call; volatile because the server thread reads it.
     */
    private volatile Runnable midway;
    /**
     * Optional gate that holds the stalled body back before its first half is written.
     */
    private volatile CountDownLatch bodyHeld;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            // The .html answer carries text/html, so the app receives a non-audio content type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            Runnable hook = midway;
            midway = null;
            // A stalled answer announces 131072 bytes, two halves of 65536; a normal one announces
            // the 40000 bytes of BODY.
            exchange.sendResponseHeaders(path.startsWith("/404") ? 404 : 200, hook != null ? 131072 : BODY.length);
            OutputStream out = exchange.getResponseBody();
            if (hook != null) {
                // Half the body, once bodyHeld (when set) is let go; the rest only once the test has sent the cancel.
                hold(bodyHeld);
                out.write(new byte[65536]);
                out.flush();
                // Blocks the server thread until the test counts the stall latch down, so the
                // second half is written only afterwards.
                hook.run();
                out.write(new byte[65536]);
            } else {
                out.write(BODY);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Playlist playlist(String... uris) {
        return new PlaylistExpander(app).withPlaylistPath("Podcast17872/podcast_playlist_560523_495624_17872")
                .withEpisodeClass(P + "Podcast17872_Episode").addTracks(uris, uris, null, null).build();
    }

    /** The list loads this file on start, as it loads the playlist it saved itself. */
    private void savePlaylist(String... uris) throws Exception {
        new PlaylistStore(playlist(uris)).save(app, "Podcast17872_playlist.json");
    }

    /**
     * As the calls below use it, the group id picks the list's entry and the item id picks the
     * row.
     */
    private static void menu(Podcast17872 list, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        list.onContextItemSelected(item);
    }

    private static String rowStatus(Podcast17872 list, int position) {
        ListView view = list.getListView();
        return ((TextView) view.getChildAt(position).findViewById(R.id.row_status)).getText().toString();
    }

    private static String status(Podcast17872_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    /** What the episode page shows right after it handled each broadcast with this action. */
    private List<String> watch(final Podcast17872_Episode episode, String action) {
        // The entries are filled on the main looper as broadcasts arrive, in the form "status
        // visibility max", where visibility is the View constant.
        final List<String> seen = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(action);
        // The filter adds the default category so that it still matches the broadcasts, which
        // carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
                seen.add(status(episode) + " " + bar.getVisibility() + " " + bar.getMax());
            }
        }, filter);
        return seen;
    }

    private void offline() {
        // The active network is reported as disconnected, so the app finds no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.DISCONNECTED));
    }

    private Podcast17872_Episode episode(int track) {
        // setup runs the activity through create, start and resume; TRACK_INDEX selects the
        // playlist track to show.
        return Robolectric.buildActivity(Podcast17872_Episode.class,
                new Intent(app, Podcast17872_Episode.class).putExtra("TRACK_INDEX", track)).setup().get();
    }

    private int sent(String action, String filename) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Objects.equals lets a null filename count the broadcasts that carry no filename
            // extra.
            if (action.equals(intent.getAction()) && Objects.equals(filename, intent.getStringExtra(P + "extra.FILENAME"))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void listDownloadsPlaysDeletesAndShowsTheDownloadAfterRestart() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        savePlaylist(a, b);
        AppHost host = new AppHost();
        ActivityController<Podcast17872> controller = Robolectric.buildActivity(Podcast17872.class).setup();
        Podcast17872 list = controller.get();
        // The first run lets the list load the saved playlist and bind to the services before any
        // menu is used.
        host.run(T);
        AudioCacheService cache = host.get(AudioCacheService.class);

        // Row 0 is downloaded through the server and then played from the file.
        menu(list, 11, 0); // Download and play
        host.run(T);
        menu(list, 12, 1); // Download
        host.run(T);
        File fileA = new File(cache.getFilePath(a));
        File fileB = new File(cache.getFilePath(b));
        assertArrayEquals(BODY, Files.readAllBytes(fileA.toPath()));
        assertTrue(fileB.exists() && cache.isCached(a) && cache.isCached(b));
        assertEquals(ItemStatus.DOWNLOADED, cache.getStatus(b));
        // Exactly two requests were made, both asking for audio.
        assertEquals("[audio/*, audio/*]", accepts.toString());
        assertEquals("Downloaded", rowStatus(list, 1));
        AudioService player = host.get(AudioService.class);
        assertTrue(player.isPlaying() && player.isPlayingLocal());
        assertEquals(a, player.getCurrentItem().getUri());

        // The second download of b makes no request: the count of requests stays at two and the
        // status goes back to READY.
        menu(list, 12, 1); // a second download of a cached file
        host.run(T);
        assertEquals(2, accepts.size());
        assertEquals(ItemStatus.READY, cache.getStatus(b));

        menu(list, 19, 1); // Delete
        host.run(T);
        assertFalse(fileB.exists() || cache.isCached(b));
        assertEquals(ItemStatus.READY, cache.getStatus(b));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

        // Stop the app; the next start finds the map the cache service saved.
        cache.setItemProgress(a, 3000);
        cache.setDownloaded(b, true); // the map still says downloaded, but the file is gone
        controller.pause().stop().destroy();
        // AppHost services do not stop when the activity is destroyed, so they are destroyed here;
        // the run after lets their pending work finish.
        player.onDestroy();
        cache.onDestroy();
        host.run(T);
        // A new host gives new service instances, which read the map that was stored before.
        host = new AppHost();
        list = Robolectric.buildActivity(Podcast17872.class).setup().get();
        host.run(T);
        assertEquals("Downloaded", rowStatus(list, 0));
        // Row 1 shows no status: the stored map still marks b as downloaded, but its file no
        // longer exists.
        assertEquals("", rowStatus(list, 1));
        assertFalse(host.get(AudioCacheService.class).isCached(b));
        menu(list, 15, 0); // Play resumes from the stored progress, from the file
        host.run(T);
        player = host.get(AudioService.class);
        assertTrue(player.isPlaying() && player.isPlayingLocal());
        // Playback starts at or after the stored 3000 ms, and no new request reaches the server,
        // so a plays from its file.
        assertTrue(player.getPosition() >= 3000);
        assertEquals(2, accepts.size());
    }

    @Test
    public void episodeDownloadShowsProgressCancelStopsItAndDeleteShowsDeleted() throws Exception {
        final String uri = url("/slow.mp3");
        // With DOWNLOAD as the default play mode, the play button downloads before it plays.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AppHost host = new AppHost();
        // The episode page gets its playlist from the manager directly; no list activity is
        // started here.
        Podcast17872_PlaylistManager.setPlaylist(playlist(uri));
        Podcast17872_Episode episode = episode(0);
        host.run(T);
        AudioCacheService cache = host.get(AudioCacheService.class);
        // Start intents for this downloader are handed over below by hand, so the test controls
        // when each one is handled.
        FileDownloader downloader = host.get(FileDownloader.class);
        List<String> progress = watch(episode, P + "FileDownloader.broadcast.PROGRESS");
        // The stall is armed before the click so that this first transfer is the one that stops
        // halfway, and bodyHeld holds back even its first half.
        CountDownLatch cancelSent = stall();
        bodyHeld = new CountDownLatch(1);

        episode.findViewById(R.id.play).performClick(); // default play mode DOWNLOAD
        // The item is queued as soon as the button is clicked, before the downloader has handled
        // the intent.
        assertEquals(ItemStatus.QUEUED, cache.getStatus(uri));
        // The worker thread runs the transfer; the server holds back the body until the page has
        // taken in its start, and the second half until the cancel is sent, while the main looper
        // handles the downloader's news.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Pumps the main looper until the cache reports DOWNLOADING, for at most ten seconds.
        for (long end = System.currentTimeMillis() + 10000; cache.getStatus(uri) != ItemStatus.DOWNLOADING
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more pass lets the page handle the start broadcast before the body is let through.
        shadowOf(Looper.getMainLooper()).idle();
        bodyHeld.countDown();
        for (long end = System.currentTimeMillis() + 10000; progress.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first progress broadcast shows the announced 131072 bytes as 131 kB, the bar visible
        // (0) with a maximum of 128, which is 131072 / 1024.
        assertTrue(progress.toString(), progress.get(0).matches("Downloading .* of 131 kB 0 128"));
        assertEquals(ItemStatus.DOWNLOADING, cache.getStatus(uri));
        // Item 13 is Cancel download; it starts the downloader again with the cancel intent,
        // handed over below as start 2 while the transfer is still blocked halfway.
        episode.onContextItemSelected(new RoboMenuItem(13)); // Cancel download
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        cancelSent.countDown();
        host.run(T);
        File file = new File(cache.getFilePath(uri));
        // After the cancel, neither the final file nor its .part file is left.
        assertFalse(file.exists() || new File(file + ".part").exists());
        assertEquals(ItemStatus.CANCELLED, cache.getStatus(uri));
        assertEquals("Cancelled", status(episode));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());

        // The stall has been used up, so this transfer gets the full body and playback follows
        // from the file.
        episode.findViewById(R.id.play).performClick(); // downloads, then plays from the file
        host.run(T);
        assertTrue(file.exists() && cache.isCached(uri));
        assertTrue(host.get(AudioService.class).isPlaying() && host.get(AudioService.class).isPlayingLocal());
        assertEquals("Playing", status(episode));
        // Delete from the options menu, offline: removing the file needs no network.
        MenuBuilder options = PlaylistTest.menu(episode);
        // Preparing the menu decides whether Delete is shown; it must be visible for a downloaded
        // item.
        episode.onPrepareOptionsMenu(options);
        MenuItem delete = options.findItem(R.id.delete);
        assertTrue(delete.isVisible());
        offline();
        episode.onOptionsItemSelected(delete);
        host.run(T);
        assertFalse(file.exists() || cache.isCached(uri));
        assertEquals("Deleted", status(episode));
        // The "Deleted" text is cleared once five seconds of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("", status(episode));
    }

    /** The next transfer sends half its body, then waits until the returned latch is counted down. */
    private CountDownLatch stall() {
        final CountDownLatch release = new CountDownLatch(1);
        midway = () -> hold(release);
        return release;
    }

    /** Waits at most ten seconds for the latch, when there is one. */
    private static void hold(CountDownLatch latch) {
        try {
            if (latch != null) {
                latch.await(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void queuedDownloadCancelledFromItsPageNeverStartsAndDownloadsLater() throws Exception {
        String first = url("/slow.mp3");
        String second = url("/b.mp3");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        savePlaylist(first, second);
        AppHost host = new AppHost();
        Podcast17872 list = Robolectric.buildActivity(Podcast17872.class).setup().get();
        host.run(T);
        Podcast17872_Episode firstPage = episode(0);
        Podcast17872_Episode page = episode(1);
        host.run(T);
        AudioCacheService cache = host.get(AudioCacheService.class);
        FileDownloader downloader = host.get(FileDownloader.class);
        // The first transfer stalls halfway, so the second download has to wait behind it.
        CountDownLatch release = stall();
        firstPage.onContextItemSelected(new RoboMenuItem(12)); // Download
        // Delivered by hand as start 1; the loop below waits until the first transfer has begun.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        for (long end = System.currentTimeMillis() + 10000; cache.getStatus(first) != ItemStatus.DOWNLOADING
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asked for while the first transfer is blocked, so the second item can only be queued.
        page.onContextItemSelected(new RoboMenuItem(12));
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Queued", status(page));
        MenuBuilder options = PlaylistTest.menu(page);
        page.onPrepareOptionsMenu(options);
        // Cancel from the options menu while the item is still queued; its intent is handed over
        // as start 3.
        page.onOptionsItemSelected(options.findItem(R.id.cancel_download));
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        // Letting the first transfer finish frees the downloader to reach the queued item, which
        // must now be skipped.
        release.countDown();
        host.run(T);
        File file = new File(cache.getFilePath(second));
        assertEquals(ItemStatus.DOWNLOADED + " " + ItemStatus.CANCELLED, cache.getStatus(first) + " " + cache.getStatus(second));
        assertFalse(file.exists() || new File(file + ".part").exists());
        assertEquals("Cancelled Cancelled", status(page) + " " + rowStatus(list, 1));
        // Only the first request reached the server, so the cancelled item was never fetched.
        assertEquals(1, accepts.size());

        // Downloading the same item again succeeds, so a cancel applies to one queued request
        // only.
        page.onContextItemSelected(new RoboMenuItem(12)); // the cancel was used up
        host.run(T);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals("Downloaded", status(page));
    }

    @Test
    public void htmlAnswerAndHttpErrorAreErrorsAndOfflineDownloadIsRefused() throws Exception {
        String html = url("/page.html");
        String missing = url("/404.mp3");
        savePlaylist(html, missing);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost host = new AppHost();
        Podcast17872 list = Robolectric.buildActivity(Podcast17872.class).setup().get();
        host.run(T);
        AudioCacheService cache = host.get(AudioCacheService.class);
        // Row 1 is the 404 URL: the download fails with a toast, the row shows Error and no file
        // is written.
        menu(list, 12, 1);
        host.run(T);
        assertEquals("Error", rowStatus(list, 1));
        assertEquals("The server answered 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cache.getFilePath(missing)).exists());

        Podcast17872_Episode episode = episode(0);
        host.run(T);
        // Records what the page shows at each ERROR broadcast.
        List<String> errors = watch(episode, P + "FileDownloader.broadcast.ERROR");
        episode.onContextItemSelected(new RoboMenuItem(12));
        host.run(T);
        // A single error broadcast, with the progress bar gone (8) and a maximum of 100.
        assertEquals("[Error: The server sent text/html instead of audio 8 100]", errors.toString());
        assertEquals(ItemStatus.ERROR, cache.getStatus(html));
        assertFalse(new File(cache.getFilePath(html)).exists());

        assertEquals("Error: The server sent text/html instead of audio", status(episode));

        // Offline, the play button in DOWNLOAD mode refuses to start; the status stays ERROR and
        // no third request is made.
        offline();
        episode.findViewById(R.id.play).performClick();
        host.run(T);
        assertEquals("Unable to start the download", ShadowToast.getTextOfLatestToast());
        assertEquals(ItemStatus.ERROR, cache.getStatus(html));
        assertEquals(2, accepts.size());
    }

    @Test
    public void cacheMapSurvivesFileSwitchesMissingFileIsEmptyAndStaleRepliesAreIgnored() throws Exception {
        AppHost host = new AppHost();
        AudioCacheService cache = host.get(AudioCacheService.class);
        // Makes one.dat the cache's current map file; the entries below are written to it.
        cache.requestFile("one.dat");
        host.run(T);
        cache.setPath("u1", "/gone/u1.mp3");
        cache.setDownloaded("u1", true);
        cache.setStatus("u1", ItemStatus.DOWNLOADED);
        cache.setItemProgress("u1", 1234);
        cache.setItemStatusAt("u2", 500, ItemStatus.PAUSED);
        cache.setStatus("u3", ItemStatus.ERROR);
        cache.setPath("u4", "/gone/u4.mp3");
        cache.setDownloaded("u4", true);
        // Delete when the file is already gone: the entry is reset, no DELETED broadcast.
        assertTrue(cache.deleteAudio("u4"));
        host.run(T);
        assertEquals(0, sent(P + "AudioCache.broadcast.DELETED", null));

        cache.requestFile("two.dat"); // saves one.dat first; two.dat is missing, so empty
        host.run(T);
        // u1 is absent because two.dat does not exist and gives an empty map.
        assertFalse(cache.contains("u1"));
        cache.requestFile("one.dat");
        host.run(T);
        // After switching back, every entry kept what was set: u1 all four fields, u2 no path with
        // PAUSED at 500, u3 ERROR with the default progress of -1, and u4 its path but, after the
        // delete, not cached, READY and -1.
        assertEquals("/gone/u1.mp3 true DOWNLOADED 1234,  false PAUSED 500,  false ERROR -1, /gone/u4.mp3 false READY -1",
                describe(cache, "u1") + describe(cache, "u2") + describe(cache, "u3") + describe(cache, "u4"));

        // Counted before the late replies, to show below that they add nothing.
        int saved = sent(P + "AudioCache.broadcast.SAVED", "two.dat");
        int loaded = sent(P + "AudioCache.broadcast.LOADED", "two.dat");
        // A loader reply and a saver reply for two.dat arrive after the cache has moved back to
        // one.dat; neither may replace the map or be passed on.
        app.sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILENAME", "two.dat").putExtra(P + "extra.AUDIO_CACHE", new AudioCacheMap()));
        app.sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILENAME", "two.dat"));
        host.run(T);
        assertTrue(cache.contains("u1"));
        assertEquals(saved, sent(P + "AudioCache.broadcast.SAVED", "two.dat"));
        assertEquals(loaded, sent(P + "AudioCache.broadcast.LOADED", "two.dat"));
    }

    private static String describe(AudioCacheService cache, String uri) {
        // Every entry but u1 is preceded by ", ", so the four results join into one
        // comma-separated line.
        return (uri.equals("u1") ? "" : ", ") + cache.getFilePath(uri) + " " + cache.isCached(uri) + " "
                + cache.getStatus(uri) + " " + cache.getProgress(uri);
    }
}
