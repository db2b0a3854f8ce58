package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Reports the check of an asset or file track: readable items get the track info dialog, the
 * others an error toast.
 */
public class PlayCallback {

    final Podcast17872 podcast;
    final AudioItem item;

    public PlayCallback(Podcast17872 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    void onLoaded() {
        podcast.fetchTrackInfo(item, ShoutcastInfo.empty());
    }

    void onFailed() {
        // Cleared before the error shows, so nothing pending still points at the failed track.
        podcast.pendingInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.runOnUiThread(new ErrorRunnable(podcast, item));
    }
}
