package com.welrevan.QuranYorubaAudioTranslation;

import android.widget.Toast;

/**
 * Closes the "getting track info" progress dialog and tells that the item could not be read.
 */
public class ErrorRunnable implements Runnable {

    final Podcast17872 podcast;
    final AudioItem item;

    public ErrorRunnable(Podcast17872 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void run() {
        podcast.removeDialog(Podcast17872.DLG_GETTING_TRACK_INFO);
        String name = item.getTitle();
        // Falls back to the uri, the same way AudioService.getTrackTitle does.
        if (name == null || name.length() == 0) {
            name = item.getUri();
        }
        Toast.makeText(podcast, podcast.getString(R.string.error_getting_track_info, name),
                Toast.LENGTH_LONG).show();
    }
}
