package com.welrevan.QuranYorubaAudioTranslation;

import android.content.DialogInterface;

/**
 * OK button of the track info dialog: closes the dialog for good.
 */
public class PositiveListener implements DialogInterface.OnClickListener {

    // DLG_TRACK_INFO of Podcast17872 (private there).
    private static final int DLG_TRACK_INFO = 2;

    final Podcast17872 podcast;

    public PositiveListener(Podcast17872 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
        // The next dialog starts at the top.
        podcast.trackInfoScrollY = 0;
        podcast.removeDialog(DLG_TRACK_INFO);
    }
}
