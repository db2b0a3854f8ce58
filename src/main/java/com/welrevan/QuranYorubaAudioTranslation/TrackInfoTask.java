package com.welrevan.QuranYorubaAudioTranslation;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs after the cache is loaded: items the cache lists as downloaded whose file is gone are set
 * back to not downloaded and READY, and the list is redrawn.
 */
public class TrackInfoTask extends AsyncTask<Void, Void, List<String>> {

    final Podcast17872 podcast;
    /**
     * Filled in onPreExecute and only read afterwards in doInBackground; AsyncTask orders the two,
     * so no lock is needed.
     */
    private final List<String> cachedUris = new ArrayList<String>();

    public TrackInfoTask(Podcast17872 podcast) {
        this.podcast = podcast;
    }

    @Override
    protected void onPreExecute() {
        // The playlist and cache are read here, on the main thread; only the file checks run in
        // the background.
        Playlist playlist = podcast.playlist;
        AudioCacheService cache = podcast.audioCacheService;
        if (playlist != null && cache != null) {
            for (AudioItem item : playlist.getTracks()) {
                String uri = item.getUri();
                if (uri != null && cache.isCached(uri)) {
                    cachedUris.add(uri);
                }
            }
        }
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        List<String> missing = new ArrayList<String>();
        for (String uri : cachedUris) {
            // A cancelled task never gets onPostExecute, so the uris found so far change nothing.
            if (isCancelled()) {
                break;
            }
            // Runs off the main thread, so isDownloaded must not touch views.
            if (!podcast.isDownloaded(uri)) {
                missing.add(uri);
            }
        }
        return missing;
    }

    @Override
    protected void onPostExecute(List<String> missing) {
        // Read again, since the cache service may have gone while the checks ran.
        AudioCacheService cache = podcast.audioCacheService;
        if (cache != null) {
            for (String uri : missing) {
                // Both the flag and the status are reset, so the cache no longer lists the missing
                // file as downloaded.
                cache.setDownloaded(uri, false);
                cache.setStatus(uri, ItemStatus.READY);
            }
        }
        // The list adapter must be a BaseAdapter; any other type throws ClassCastException here.
        BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
