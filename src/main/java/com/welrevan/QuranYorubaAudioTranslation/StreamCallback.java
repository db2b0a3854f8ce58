package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Hands a live stream's Shoutcast info to the list. When the status page cannot be read, the
 * stream's uri is remembered in lastBadStreamUri, so it is not asked again, and the dialog shows the
 * item without stream data.
 */
public class StreamCallback {

    final Podcast17872 podcast;
    final AudioItem item;

    public StreamCallback(Podcast17872 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    void onLoaded(ShoutcastInfo info) {
        podcast.fetchTrackInfo(item, info);
    }

    void onFailed() {
        // Only one uri is kept, so a later failure of another stream replaces it.
        podcast.lastBadStreamUri = item.getUri();
        // The empty info, not null, so the dialog is still shown, only without stream data.
        podcast.fetchTrackInfo(item, ShoutcastInfo.empty());
    }
}
