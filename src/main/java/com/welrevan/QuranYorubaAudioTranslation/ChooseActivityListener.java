package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Intent;

/**
 * Told by a {@link ShareHistoryModel} which share target was chosen.
 */
public interface ChooseActivityListener {

    /**
     * @param host   the model the target was chosen from
     * @param intent the intent for the chosen target
     * @return true when the listener has handled the intent, so the caller must not start it.
     */
    boolean onChooseActivity(ShareHistoryModel host, Intent intent);
}
