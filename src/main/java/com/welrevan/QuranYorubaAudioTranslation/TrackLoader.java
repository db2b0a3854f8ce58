package com.welrevan.QuranYorubaAudioTranslation;

import android.os.AsyncTask;

/**
 * Base of the loaders behind the track info dialog. The item is read in the background; the list
 * cancels a loader with cancel(true), and a cancelled loader reports nothing. The result is the
 * Shoutcast info (ShoutcastInfo.empty() for items that have none), or null when the item could
 * not be read.
 */
public abstract class TrackLoader<P> extends AsyncTask<P, Void, ShoutcastInfo> {

    @Override
    protected final void onPostExecute(ShoutcastInfo result) {
        // Null always means failure, so an item without stream data must return
        // ShoutcastInfo.empty() instead.
        if (result != null) {
            onLoaded(result);
        } else {
            onFailed();
        }
    }

    /**
     * Called on the main thread with the result of a successful load.
     */
    abstract void onLoaded(ShoutcastInfo info);

    /**
     * Called on the main thread when the item could not be read.
     */
    abstract void onFailed();
}
