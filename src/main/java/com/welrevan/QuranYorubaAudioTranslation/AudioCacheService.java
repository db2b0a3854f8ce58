/*
 * Keeps an in-memory map of audio items for an Android service, passes the CacheStore queries and
 * updates through to that map, and returns empty defaults while the map is null. Downloads, cache
 * saves and cache loads are handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader
 * services by intent. Their result broadcasts come back to three nested receivers, which update
 * item status and send matching AudioCache broadcasts. Switching cache files is ordered through
 * shared fields: requestFile records a pending file and saves the current one, and the saver
 * receiver loads the pending file once that save ends. onCreate registers the receivers; onDestroy
 * unregisters them, starts a save of the current file and drops the map.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
    /**
     * Name of the cache file whose map is loaded. Only the loader receiver sets it, on LOADED.
     * While it is empty, requestFile loads at once instead of saving first.
     */
    String cacheFile = "";
    /**
     * Name of the file a save is running for. saveCache skips a second request for the same name,
     * and the saver receiver ignores results for any other name. It is null until onCreate resets
     * it to an empty string.
     */
    String savingFile;
    /**
     * Name of the file a load is running for. It guards loadCache and the loader receiver the same
     * way savingFile guards saving.
     */
    String loadingFile;
    /**
     * File to load once the running save finishes. An empty string means nothing is waiting.
     */
    String pendingFile = "";

    /**
     * Both flags are set when a save or load is handed off and cleared when its result broadcast
     * arrives.
     */
    boolean saving;
    boolean loading;

    /**
     * The backing map. A LOADED broadcast replaces it and onDestroy sets it to null, so every
     * delegating method below checks for null first.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Listener stored by setCallback. The map itself gets a CacheChangeListener in onCreate.
     */
    CacheListener callback;

    private final Handler handler = new Handler();

    /**
     * A null receiver means it is not registered. onCreate registers each one only while it is
     * null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Returns CacheItem.empty() rather than null once onDestroy has cleared the map.
     */
    @Override
    public final CacheItem getItem(String uri)
    {
        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath()
    {
        return this.cache != null ? this.cache.getCacheDirPath() : "";
    }

    @Override
    public final boolean contains(String uri)
    {
        return this.cache != null ? this.cache.contains(uri) : false;
    }

    @Override
    public final boolean isCached(String uri)
    {
        return this.cache != null ? this.cache.isCached(uri) : false;
    }

    @Override
    public final ItemStatus getStatus(String uri)
    {
        return this.cache != null ? this.cache.getStatus(uri) : ItemStatus.NONE;
    }

    @Override
    public final int getProgress(String uri)
    {
        // -1 reports that no map exists, as distinct from any progress value the map returns.
        return this.cache != null ? this.cache.getProgress(uri) : -1;
    }

    @Override
    public final String getFilePath(String uri)
    {
        return this.cache != null ? this.cache.getFilePath(uri) : "";
    }

    @Override
    public final String getDisplayName(String uri)
    {
        return this.cache != null ? this.cache.getDisplayName(uri) : "";
    }

    @Override
    public final void setCallback(CacheListener listener) { this.callback = listener; }

    /**
     * Writes are silently dropped while the map is null, so callers get no sign that the update
     * was lost.
     */
    @Override
    public final void setItemProgress(String uri, int progress)
    {
        if (this.cache != null)
        {
            this.cache.setItemProgress(uri, progress);
        }
    }

    @Override
    public final void setItemStatusAt(String uri, int position, ItemStatus status)
    {
        if (this.cache != null)
        {
            this.cache.setItemStatusAt(uri, position, status);
        }
    }

    @Override
    public final void setStatus(String uri, ItemStatus status)
    {
        if (this.cache != null)
        {
            this.cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setPath(String uri, String filePath)
    {
        if (this.cache != null)
        {
            this.cache.setPath(uri, filePath);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded)
    {
        if (this.cache != null)
        {
            this.cache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final String buildFilePath(String uri)
    {
        return this.cache != null ? this.cache.buildFilePath(uri) : "";
    }

    /**
     * Sends a cancel to FileDownloader while the item is QUEUED or DOWNLOADING.
     */
    public final void cancelDownload(String fromUri)
    {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0)
        {
            return;
        }

        // Only QUEUED or DOWNLOADING items get a cancel intent. The CANCELLED status is set later
        // by FileDownloaderReceiver, when FileDownloader sends its CANCELLED broadcast.
        ItemStatus status = cache.getStatus(fromUri);
        if (status == ItemStatus.QUEUED || status == ItemStatus.DOWNLOADING)
        {
            // Explicit intent to FileDownloader with the CANCEL action. It carries the source URI
            // in FROM_URI, the same key used when the download was started.
            Intent cancelIntent = new Intent("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI", fromUri);

            this.startService(cancelIntent);
        }

        return;
    }

    /*
    Delete cached audio file from the file system
    */
    public final boolean deleteAudio(String fromUri)
    {
        // An empty URI or a missing map returns false without touching any state.
        if (this.cache == null || fromUri == null || fromUri.length() <= 0)
        {
            return false;
        }

        // Only items the map reports as cached are deleted. Anything else returns false.
        boolean cached = this.cache.isCached(fromUri);
        if(!cached)
        {
            return false;
        }

        String filePath = this.cache.getFilePath(fromUri);
        if(filePath != null && filePath.length() > 0)
        {
            File file = new File(filePath);
            if(file.exists())
            {
                // An existing file is deleted by a BackgroundTask wrapping DeleteFileTask, which
                // is given this service, the URI and the path. The item's state is not changed
                // here in this case.
                BackgroundTask bgdTask = new BackgroundTask(new DeleteFileTask(this, fromUri, filePath));
                bgdTask.execute(filePath);
            }
            else
            {
                // If the file is already gone from disk, only the entry is reset, to not
                // downloaded and READY, so a later download call fetches it again.
                this.cache.setDownloaded(fromUri, false);
                this.cache.setStatus(fromUri, ItemStatus.READY);
            }
        }

        // true means a cached entry was found, not that a file was removed. An entry with an empty
        // path returns true and changes nothing.
        return true;
    }

    /*
    Download audio given a url fromUri
    */
    public final boolean download(String fromUri, boolean overwrite, boolean playInstantly)
    {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0)
        {
            return false;
        }

        // Without overwrite, a cached item whose file still exists skips the network. Its status
        // becomes READY and ALREADY_IN_CACHE is broadcast with the path and the autoplay flag. If
        // the file is missing, the code falls through and downloads it again.
        if( !overwrite && this.cache.isCached(fromUri) )
        {
            String filePath = this.cache.getFilePath(fromUri);
            File file = new File(filePath);
            if(file.exists())
            {
                this.cache.setStatus(fromUri, ItemStatus.READY);

                Intent alreadyInCacheIntent = new Intent();
                alreadyInCacheIntent.setAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyInCacheIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI", fromUri);
                alreadyInCacheIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.TO_PATH", filePath);
                alreadyInCacheIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.AUTOPLAY", playInstantly);

                this.sendBroadcast(alreadyInCacheIntent);

                return true;
            }
        }

        /*
        Check for internet connection
        */
        if (!NetworkChecker.isConnected())
        {
            // Offline requests return false before any status change, so the item keeps whatever
            // status it had.
            return false;
        }

        // QUEUED is set before the downloader is started, so cancelDownload can act during the gap
        // before FileDownloader reports DOWNLOADING.
        this.cache.setStatus(fromUri, ItemStatus.QUEUED);

        File directory = new File(this.cache.getCacheDirPath());
        directory.mkdirs();

        // The map builds the target path from the URI and stores it. The next block reads it back
        // with getFilePath for the TO_PATH extra.
        String toPath = this.cache.buildFilePath(fromUri);
        this.cache.setPath(fromUri, toPath);

        /*
        Download in background with FileDownloader
        */
        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI", fromUri);
        downloaderIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.TO_PATH", this.cache.getFilePath(fromUri));
        downloaderIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.ACCEPT_HEADER", "audio/*");

        downloaderIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.AUTOPLAY", playInstantly);
        // The intent's OVERWRITE extra is the literal false whatever the caller passed. The
        // overwrite argument only decides whether the cache shortcut above is skipped.
        downloaderIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.OVERWRITE", false);

        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");

        downloaderIntent.putStringArrayListExtra("com.welrevan.QuranYorubaAudioTranslation.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        this.startService(downloaderIntent);

        // true means the request was handed off. The outcome arrives later as FileDownloader
        // broadcasts handled by FileDownloaderReceiver.
        return true;
    }

    /**
     * This and the broadcast helpers below send implicit intents tagged CATEGORY_DEFAULT, under
     * the AudioCache broadcast action names, for other parts of the app to receive.
     */
    final void broadcastCancelled(String filename)
    {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME", filename);

        this.sendBroadcast(cancelIntent);
    }

    /**
     * The status travels as the enum's name() string, which ItemStatus.valueOf turns back into the
     * constant. The URI goes under the FILE key, not FROM_URI.
     */
    final void broadcastStatusChange(String uri, ItemStatus status)
    {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.STATUS", status.name());
        statusIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILE", uri);

        this.sendBroadcast(statusIntent);
    }

    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent downloadingIntent =  new Intent();
        downloadingIntent.setAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.TO_PATH", toPath);

        this.sendBroadcast(downloadingIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean playInstantly)
    {
        Intent downloadedIntent =  new Intent();
        downloadedIntent.setAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.TO_PATH", toPath);
        downloadedIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.AUTOPLAY", playInstantly);

        this.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent deletedIntent =  new Intent();
        deletedIntent.setAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.TO_PATH", toPath);

        this.sendBroadcast(deletedIntent);
    }

    /**
     * Carries an empty FILE extra and no URI. It is sent for saver and loader errors and for
     * downloader errors that have no message.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILE", "");

        this.sendBroadcast(errorIntent);
    }

    /**
     * Uses the same ERROR action as broadcastError. Receivers tell the two apart by the
     * ERROR_MESSAGE and FROM_URI extras.
     */
    final void broadcastErrorMessage(String uri, String errorMessage)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI", uri);

        this.sendBroadcast(errorIntent);
    }

    final void broadcastSaved(String filename)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME", filename);

        this.sendBroadcast(savedIntent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME", filename);

        this.sendBroadcast(loadedIntent);
    }

    /**
     * Returns when the name is empty, the map is gone, or a save for this same name is running. A
     * save for a different name still starts while another is running.
     */
    final void saveCache(String filename)
    {
        if(filename == null || filename.length() <= 0 || this.cache == null || filename.equals(this.savingFile))
        {
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map is sent as a parcelable extra through a cast to AudioCacheMap, so a map of any
        // other CacheStore type would throw ClassCastException here.
        saverIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
        saverIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME", filename);

        // The flags are set before the saver starts, so when its result broadcast carries this
        // filename, the saver receiver's name check accepts it.
        this.saving = true;
        this.savingFile = filename;

        this.startService(saverIntent);
    }

    final void loadCache(String filename)
    {
        // Same guard as saveCache, keyed on loadingFile. A repeat request for a file already
        // loading is ignored.
        if(filename == null || filename.length() <= 0 || this.cache == null || filename.equals(this.loadingFile))
        {
            return;
        }

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME", filename);

        this.loading = true;
        this.loadingFile = filename;

        this.startService(loaderIntent);

        // If this load is the pending one, the pending name is cleared so no later save result
        // triggers it again.
        if(filename.equals(this.pendingFile))
        {
            this.pendingFile = "";
        }
    }

    // Saves the current cache first; the requested one is loaded once saving finishes
    public final void requestFile(String filename)
    {
        if(filename == null || filename.length() <= 0)
        {
            return;
        }

        // Example: with "a.dat" loaded, requesting "b.dat" sets pendingFile to "b.dat" and saves
        // "a.dat". A SAVED, CANCELLED or ERROR result for "a.dat" then calls loadCache("b.dat").
        // Requesting "a.dat" again only clears pendingFile.
        if(this.cacheFile != null && this.cacheFile.length() != 0)
        {
            if( !filename.equals(this.cacheFile) )
            {
                this.pendingFile = filename;
                saveCache(this.cacheFile);
            }
            else
            {
                this.pendingFile = "";
            }
        }
        else
        {
            // With no file loaded yet, the requested file loads at once and no save comes first.
            // cacheFile stays empty until LOADED arrives, so a second request in that gap also
            // loads directly.
            loadCache(filename);
        }
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 on, runtime receivers take an export flag. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out. Older versions use the two-argument call, which has no
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get a ServiceBinder built around this instance, giving them the public
        // methods above.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
        // Each start request is dispatched on its action string. The START and SET_ITEM branches
        // do nothing.
        String action = intent.getAction();

        if(action.equals("com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.START"))
        {

        }

        else if(action.equals("com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
            if(filename == null || filename.length() == 0)
            {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when the
                // FILENAME extra is missing or empty.
                filename = "com.welrevan.QuranYorubaAudioTranslation_cache.dat";
            }

            this.saveCache(filename);
        }

        else if(action.equals("com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
            if(filename == null || filename.length() == 0)
            {
                filename = "com.welrevan.QuranYorubaAudioTranslation_cache.dat";
            }

            this.loadCache(filename);
        }

        else if(action.equals("com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.SET_ITEM"))
        {

        }

        else if(action.equals("com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.welrevan.QuranYorubaAudioTranslation.extra.OVERWRITE", false);
            boolean playInstantly = intent.getBooleanExtra("com.welrevan.QuranYorubaAudioTranslation.extra.AUTOPLAY", false);
            // The DOWNLOAD and DELETE branches ignore the boolean results that the bound-client
            // path returns.
            this.download(fromUri, overwrite, playInstantly);
        }

        else if(action.equals("com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
            this.deleteAudio(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate()
    {
        // NetworkChecker gets the application context before any download can call isConnected.
        NetworkChecker.setContext(getApplicationContext());

        // A missing map, or the shared EMPTY_CACHE instance, is replaced with a fresh map, so
        // updates never land on the shared empty one.
        if(this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE)
        {
            this.cache = new AudioCacheMap();
        }

        // The change listener receives this service. The loader receiver later puts a
        // LoadedCacheListener on the map it installs in place of this one.
        this.cache.setCallback(new CacheChangeListener(this));

        if(this.downloaderReceiver == null)
        {
            // The filter takes FileDownloader's four result actions, matching the branches in
            // FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver(this);

            if(this.downloaderReceiver != null)
            {
                this.registerLocalReceiver(this.downloaderReceiver, filter);
            }
        }

        if(this.saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welrevan.QuranYorubaAudioTranslation.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver(this);

            if(this.saverReceiver != null)
            {
                this.registerLocalReceiver(this.saverReceiver, filter);

                // The in-progress save state is reset when the saver receiver is registered, so a
                // stale name cannot block a save or match a late result.
                this.saving = false;
                this.savingFile = "";
            }
        }

        if(this.loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welrevan.QuranYorubaAudioTranslation.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.welrevan.QuranYorubaAudioTranslation.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver(this);

            if(this.loaderReceiver != null)
            {
                this.registerLocalReceiver(this.loaderReceiver, filter);

                // Same reset for load state, done as the loader receiver is registered.
                this.loading = false;
                this.loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if(this.downloaderReceiver != null)
        {
            // Each receiver is unregistered and nulled so a later onCreate registers it again.
            // Save and load state are reset along with it.
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null)
        {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;

            this.saving = false;
            this.savingFile = "";
        }

        if(this.loaderReceiver != null)
        {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;

            this.loading = false;
            this.loadingFile = "";
        }

        // Starts a save of the current file after the saver receiver is gone, so this service does
        // not handle that save's result. The call returns at once when no file was ever loaded.
        this.saveCache(this.cacheFile);

        if(this.cache != null)
        {
            // The callback is detached before the map is dropped. After this, every CacheStore
            // method returns its default.
            this.cache.setCallback(null);
        }

        this.cache = null;
    }

    /**
     * Turns FileDownloader's broadcasts into status changes on the service's map and matching
     * AudioCache broadcasts. It is registered in onCreate and unregistered in onDestroy.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service)
        {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
                // A URI the loaded map does not contain is ignored, so results for entries outside
                // the current map change nothing.
                if(fromUri == null || fromUri.length() <= 0 || !this.service.cache.contains(fromUri))
                {
                    return;
                }

                String toPath = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.TO_PATH");

                this.service.cache.setStatus(fromUri, ItemStatus.DOWNLOADING);
                this.service.broadcastDownloading(fromUri, toPath);
            }

            // This check is a separate if rather than an else-if. The actions are distinct
            // strings, so at most one branch runs per broadcast.
            if("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0 || !this.service.cache.contains(fromUri))
                {
                    return;
                }

                String toPath = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.TO_PATH");

                // The downloaded flag and DOWNLOADED status are set before the AudioCache
                // DOWNLOADED broadcast, which passes on the autoplay flag from the download
                // request.
                this.service.cache.setDownloaded(fromUri, true);
                this.service.cache.setStatus(fromUri, ItemStatus.DOWNLOADED);
                boolean playInstantly = intent.getBooleanExtra("com.welrevan.QuranYorubaAudioTranslation.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(fromUri, toPath, playInstantly);
            }

            else if("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0 || !this.service.cache.contains(fromUri))
                {
                    return;
                }

                // A cancel only sets the item's status. No AudioCache broadcast is sent for it
                // here.
                this.service.cache.setStatus(fromUri, ItemStatus.CANCELLED);
            }

            else if("com.welrevan.QuranYorubaAudioTranslation.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0 || !this.service.cache.contains(fromUri))
                {
                    return;
                }

                // The item is marked ERROR first. Then a non-empty ERROR_MESSAGE goes out with the
                // URI, and otherwise the generic error broadcast is sent.
                this.service.cache.setStatus(fromUri, ItemStatus.ERROR);

                String errorMessage = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0)
                {
                    this.service.broadcastErrorMessage(fromUri, errorMessage);
                }
                else
                {
                    this.service.broadcastError();
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each of the three outcomes clears the save state and then
     * runs any pending load.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service)
        {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.welrevan.QuranYorubaAudioTranslation.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
                // Results for any file other than the one being saved are dropped, including
                // results for saves this service no longer tracks.
                if(filename == null || !filename.equals(this.service.savingFile) )
                {
                    return;
                }

                this.service.broadcastSaved(filename);

                this.service.saving = false;
                this.service.savingFile = "";

                // The pending load runs after a successful save. The CANCELLED and ERROR branches
                // repeat this step, so a file switch goes ahead even if the old file was not
                // written.
                if( this.service.pendingFile != null && this.service.pendingFile.length() > 0 )
                {
                    this.service.loadCache(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }

            else if("com.welrevan.QuranYorubaAudioTranslation.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
                if(filename == null || !filename.equals(service.savingFile) )
                {
                    return;
                }

                this.service.broadcastCancelled(filename);

                this.service.saving = false;
                this.service.savingFile = "";

                if( this.service.pendingFile != null && this.service.pendingFile.length() > 0 )
                {
                    this.service.loadCache(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }

            else if("com.welrevan.QuranYorubaAudioTranslation.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
                if(filename == null || !filename.equals(service.savingFile) )
                {
                    return;
                }

                this.service.broadcastError();

                this.service.saving = false;
                this.service.savingFile = "";

                if( this.service.pendingFile != null && this.service.pendingFile.length() > 0 )
                {
                    this.service.loadCache(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Only LOADED changes the service's map and cacheFile.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service)
        {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.welrevan.QuranYorubaAudioTranslation.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
                if(filename == null || !filename.equals(this.service.loadingFile) )
                {
                    return;
                }

                // LOADED swaps in the whole map parceled by the loader and records its name as the
                // current file. The CacheStore methods then answer from this new map.
                this.service.cacheFile = filename;
                this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.welrevan.QuranYorubaAudioTranslation.extra.AUDIO_CACHE");

                if(filename.equals(this.service.pendingFile))
                {
                    this.service.pendingFile = "";
                }

                // The new map's listener is a LoadedCacheListener built from this receiver, not
                // the CacheChangeListener attached in onCreate.
                this.service.cache.setCallback( new LoadedCacheListener(this) );

                this.service.broadcastLoaded(filename);

                // Load state is cleared last, after the new map and its listener are in place.
                service.loading = false;
                service.loadingFile = "";
            }

            else if("com.welrevan.QuranYorubaAudioTranslation.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
                if(filename == null || !filename.equals(service.loadingFile) )
                {
                    return;
                }

                // A cancelled or failed load keeps the previous map and cacheFile, clearing only
                // the load state after the broadcast.
                this.service.broadcastCancelled(filename);

                service.loading = false;
                service.loadingFile = "";
            }

            else if("com.welrevan.QuranYorubaAudioTranslation.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
                if(filename == null || !filename.equals(service.loadingFile) )
                {
                    return;
                }

                // A load error sends the generic ERROR broadcast, with no file name or message.
                this.service.broadcastError();

                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
