package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Replaces the "getting track info" progress dialog with the track info dialog for the item.
 */
public class TrackInfoRunnable implements Runnable {

    // Dialog ids of Podcast17872 (private there): DLG_TRACK_INFO and DLG_GETTING_TRACK_INFO.
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    final Podcast17872 podcast;
    final AudioItem item;
    final ShoutcastInfo shoutcastInfo;

    public TrackInfoRunnable(Podcast17872 podcast, AudioItem item, ShoutcastInfo shoutcastInfo) {
        this.podcast = podcast;
        this.item = item;
        this.shoutcastInfo = shoutcastInfo;
    }

    @Override
    public void run() {
        podcast.setTrackInfo(item, shoutcastInfo);
        // removeDialog does nothing when the dialog was never created.
        podcast.removeDialog(DLG_GETTING_TRACK_INFO);
        podcast.showingTrackInfo = true;
        podcast.showDialog(DLG_TRACK_INFO);
    }
}
