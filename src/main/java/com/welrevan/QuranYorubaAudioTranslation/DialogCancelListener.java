package com.welrevan.QuranYorubaAudioTranslation;

import android.content.DialogInterface;

/**
 * Back key on the "getting track info" progress dialog: stops the loader, so no track info
 * dialog follows.
 */
public class DialogCancelListener implements DialogInterface.OnCancelListener {

    final Podcast17872 podcast;

    public DialogCancelListener(Podcast17872 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (podcast.pendingInfoTask != null) {
            // Both are cleared so that the next request starts without the cancelled one's state.
            podcast.pendingInfoTask.cancel(true);
            podcast.pendingInfoTask = null;
        }
        podcast.trackInfoItem = null;
    }
}
