/*
 * Reflects playback broadcasts in the podcast activity, but only while the service plays this
 * activity's playlist; all other broadcasts are ignored. State changes redraw the list, position
 * changes move the seek bar and the elapsed time, and now-playing and error texts replace the
 * track title.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast17872_AudioServiceReceiver extends BroadcastReceiver {

    final Podcast17872 podcast;

    public Podcast17872_AudioServiceReceiver(Podcast17872 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (podcast.isPlaylistPlaying()) {
            if ("com.welrevan.QuranYorubaAudioTranslation.broadcast.STATE_CHANGED".equals(action)) {
                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welrevan.QuranYorubaAudioTranslation.broadcast.POSITION_CHANGED".equals(action)) {
                // With no seek bar the whole position update is skipped, including the time text.
                if (podcast.seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.welrevan.QuranYorubaAudioTranslation.extra.SEEK_POSITION", 0);
                    podcast.seekBar.setProgress(position);
                    String timeText = TimeFormatter.formatMillis(position);
                    // The time view is looked up lazily and cached on the activity.
                    if (podcast.timeCurrentView == null) {
                        podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
                    }
                    if (podcast.timeCurrentView != null) {
                        podcast.timeCurrentView.setText(timeText);
                    }
                }
            } else if ("com.welrevan.QuranYorubaAudioTranslation.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // isPlaylistPlaying already required a bound service, so audioService is non-null
                // here.
                podcast.setTrackTitle(podcast.audioService.getNowPlayingText());
            } else if ("com.welrevan.QuranYorubaAudioTranslation.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welrevan.QuranYorubaAudioTranslation.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.welrevan.QuranYorubaAudioTranslation.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    podcast.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
