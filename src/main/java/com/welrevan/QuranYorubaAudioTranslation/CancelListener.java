package com.welrevan.QuranYorubaAudioTranslation;

import android.content.DialogInterface;

/**
 * Back key on the track info dialog: closes the dialog for good.
 */
public class CancelListener implements DialogInterface.OnCancelListener {

    final Podcast17872 podcast;

    public CancelListener(Podcast17872 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
        // The next dialog starts at the top.
        podcast.trackInfoScrollY = 0;
        // removeDialog drops the managed dialog, so the next show builds it anew.
        podcast.removeDialog(Podcast17872.DLG_TRACK_INFO);
    }
}
