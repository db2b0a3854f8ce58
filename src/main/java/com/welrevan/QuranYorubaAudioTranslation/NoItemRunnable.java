package com.welrevan.QuranYorubaAudioTranslation;

import android.widget.Toast;

/**
 * Closes the "getting track info" progress dialog when there is no item to show.
 */
public class NoItemRunnable implements Runnable {

    final Podcast17872 podcast;

    public NoItemRunnable(Podcast17872 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        // Must run on the UI thread, since it removes a dialog and shows a toast.
        podcast.removeDialog(Podcast17872.DLG_GETTING_TRACK_INFO);
        Toast.makeText(podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
