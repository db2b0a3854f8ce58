package com.welrevan.QuranYorubaAudioTranslation;

import android.content.DialogInterface;

/**
 * OK button of the track info dialog: closes the dialog for good.
 */
public class PositiveListener implements DialogInterface.OnClickListener {

    final Podcast17872 podcast;

    public PositiveListener(Podcast17872 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
        // The next dialog starts at the top.
        podcast.trackInfoScrollY = 0;
        // removeDialog drops the managed dialog, so the next showDialog builds it anew for the
        // then current track.
        podcast.removeDialog(Podcast17872.DLG_TRACK_INFO);
    }
}
