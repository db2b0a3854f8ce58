package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Replaces the "getting track info" progress dialog with the track info dialog for the item.
 */
public class TrackInfoRunnable implements Runnable {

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
        // Set before showDialog, so the dialog shown below has this item and info.
        podcast.setTrackInfo(item, shoutcastInfo);
        // removeDialog does nothing when the dialog was never created.
        podcast.removeDialog(Podcast17872.DLG_GETTING_TRACK_INFO);
        // Raised before the dialog is shown; PositiveListener lowers it when OK closes the dialog.
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast17872.DLG_TRACK_INFO);
    }
}
