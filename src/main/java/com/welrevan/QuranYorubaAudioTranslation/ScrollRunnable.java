package com.welrevan.QuranYorubaAudioTranslation;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog back to its saved position.
 */
public class ScrollRunnable implements Runnable {

    final Podcast17872 podcast;
    final ScrollView scroll;

    public ScrollRunnable(Podcast17872 podcast, ScrollView scroll) {
        this.podcast = podcast;
        this.scroll = scroll;
    }

    @Override
    public void run() {
        // Only the vertical offset is kept; x stays 0. PositiveListener resets the offset to 0
        // when OK closes the dialog.
        scroll.scrollTo(0, podcast.trackInfoScrollY);
    }
}
