package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Intent;

/**
 * Registered with the share history model once the provider has a share target listener: the
 * listener is told of the chosen target and, unless it starts the intent itself, the intent is
 * started here.
 */
public class ShareChoosePolicy implements ChooseActivityListener {

    final ShareActionProvider provider;

    public ShareChoosePolicy(ShareActionProvider provider) {
        this.provider = provider;
    }

    @Override
    public boolean onChooseActivity(ShareHistoryModel host, Intent intent) {
        ShareTargetListener listener = provider.shareTargetListener;
        // A listener that returns true has started the intent itself; starting it here as well
        // would open the target twice.
        if (listener == null || !listener.onShareTargetSelected(provider, intent)) {
            provider.context.startActivity(intent);
        }
        // True tells the model the choice is handled, so chooseActivity returns null and its
        // caller does not start the intent again.
        return true;
    }
}
