package com.welrevan.QuranYorubaAudioTranslation;

import android.content.DialogInterface;

/**
 * Back key on the track info dialog: closes the dialog for good.
 */
public class CancelListener implements DialogInterface.OnCancelListener {

    // DLG_TRACK_INFO of Podcast17872 (private there).
    private static final int DLG_TRACK_INFO = 2;

    final Podcast17872 podcast;

    public CancelListener(Podcast17872 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
        // The next dialog starts at the top.
        podcast.trackInfoScrollY = 0;
        podcast.removeDialog(DLG_TRACK_INFO);
    }
}
