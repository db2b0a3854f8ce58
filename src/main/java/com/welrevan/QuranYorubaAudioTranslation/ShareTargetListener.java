package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Intent;

/**
 * Told by a {@link ShareActionProvider} which share target was selected.
 */
public interface ShareTargetListener {

    /**
     * @param source the provider the target was selected in
     * @param intent the intent for the selected target
     * @return true when the listener has started the intent itself.
     */
    boolean onShareTargetSelected(ShareActionProvider source, Intent intent);
}
