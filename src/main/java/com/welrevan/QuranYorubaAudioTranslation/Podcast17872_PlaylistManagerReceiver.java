/*
 * Applies playlist manager results to the podcast activity. On LOADED and EXPANDED it adopts the
 * playlist from the manager's static slot, sets repeat off and the activity's playback order, and
 * syncs it with the service. It then rebinds the list and rebuilds the options menu. LOADED also
 * saves the playlist, NOT_LOADED falls back to expanding, and EXPANDED or an ERROR_EXPANDING
 * status hides the refresh spinner.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast17872_PlaylistManagerReceiver extends BroadcastReceiver {

    final Podcast17872 podcast;

    public Podcast17872_PlaylistManagerReceiver(Podcast17872 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            // Worked out before the activity's playlist is replaced: true when the service has no
            // playlist or holds one matching the old list.
            boolean alreadyPlaying =
                    podcast.audioService != null &&
                            (podcast.audioService.getPlaylist() == null ||
                                    podcast.audioService.getPlaylist().matches(podcast.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaybackOrder playbackOrder = podcast.getPlaybackOrder();
            Playlist newPlaylist = Podcast17872_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                podcast.playlist = newPlaylist;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setPlaybackOrder(playbackOrder);
                podcast.syncServicePlaylist(podcast.playlist);
                podcast.bindListAdapter(podcast.getListView());
                podcast.savePlaylist();
                if (alreadyPlaying) {
                    // In that case the service is given the new playlist directly, even when
                    // syncServicePlaylist left it alone.
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.setPlayerType(2);
                }
                podcast.invalidateOptionsMenu();
            }
        } else if ("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            podcast.expandPlaylist();
        } else if ("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            boolean alreadyPlaying =
                    podcast.audioService != null &&
                            (podcast.audioService.getPlaylist() == null ||
                                    podcast.audioService.getPlaylist().matches(podcast.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaybackOrder playbackOrder = podcast.getPlaybackOrder();
            Playlist newPlaylist = Podcast17872_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                podcast.playlist = newPlaylist;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setPlaybackOrder(playbackOrder);
                podcast.syncServicePlaylist(podcast.playlist);
                podcast.bindListAdapter(podcast.getListView());
                if (alreadyPlaying) {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.setPlayerType(2);
                }
                podcast.invalidateOptionsMenu();
            }
            // The spinner is hidden even when the manager's slot is empty.
            podcast.hideRefreshProgress();
        } else if ("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
        } else if ("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            String statusName = intent.getStringExtra(
                    "com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // valueOf throws on a status name that is not in PlaylistStatus.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING:
                        podcast.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
