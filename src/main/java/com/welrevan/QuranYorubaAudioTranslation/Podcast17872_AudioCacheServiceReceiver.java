/*
 * Turns cache service broadcasts into list updates and messages for the podcast activity. A status
 * change redraws the list. A finished or already-cached download of an item in this playlist
 * starts playback when the broadcast asks for autoplay. Deletions and errors show toasts, and
 * loading this podcast's cache file starts a TrackInfoTask and redraws the list.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast17872_AudioCacheServiceReceiver extends BroadcastReceiver {

    final Podcast17872 podcast;

    public Podcast17872_AudioCacheServiceReceiver(Podcast17872 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String fromUri;
        if ("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            fromUri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                int index = -1;
                if (podcast.playlist != null) {
                    index = podcast.playlist.indexOf(fromUri);
                }
                // URIs that are not in this activity's playlist are ignored, so downloads for
                // other podcasts never start playback here.
                boolean isInPlaylist = index != -1;
                if (isInPlaylist) {
                    boolean autoPlay = intent.getBooleanExtra(
                            "com.welrevan.QuranYorubaAudioTranslation.extra.AUTOPLAY", false);
                    // Before the play intent is sent, the bound service receives this playlist, so
                    // the index refers to the right list.
                    if (autoPlay) {
                        if (podcast.audioService != null) {
                            podcast.audioService.setPlaylist(podcast.playlist);
                            podcast.audioService.setPlayerType(2);
                            podcast.audioService.setAutoStart(true);
                        }
                        Intent audioServiceIntent = new Intent(
                                "com.welrevan.QuranYorubaAudioTranslation.audio.action.PLAY", null,
                                podcast, AudioService.class);
                        audioServiceIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.TRACK_INDEX",
                                index);
                        audioServiceIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.PLAYER_TYPE",
                                2);
                        podcast.startService(audioServiceIntent);
                        // Binds only when not bound or already binding, so the activity gets a
                        // service reference after starting it.
                        podcast.bindAudioService();
                    }
                }
            }
        } else if ("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.DELETED".equals(action)) {
            fromUri = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                boolean isInPlaylist = podcast.playlist != null &&
                        podcast.playlist.indexOf(fromUri) != -1;
                if (isInPlaylist) {
                    Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.extra.FILENAME");
            // Only this podcast's cache file triggers the track info task.
            if (filename != null && filename.equals("Podcast17872_cache.dat")) {
                podcast.trackInfoTask = new TrackInfoTask(podcast);
                if (podcast.trackInfoTask != null) {
                    podcast.trackInfoTask.execute(new Void[0]);
                }
                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if ("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.CANCELLED".equals(action)) {
        } else if ("com.welrevan.QuranYorubaAudioTranslation.AudioCache.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra(
                    "com.welrevan.QuranYorubaAudioTranslation.extra.ERROR_MESSAGE");
            // Empty or missing messages are dropped silently.
            if (message != null && message.length() > 0) {
                Toast.makeText(podcast, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
