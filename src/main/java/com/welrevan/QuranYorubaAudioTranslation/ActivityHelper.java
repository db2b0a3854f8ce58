package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Per-screen action bar settings read from the default shared preferences.
 */
public class ActivityHelper {

    /**
     * Whether the named screen shows the app logo in its action bar (the third argument of
     * ActionBarHelper.setupActionBar); stored under "use_logo_" + screenName, false when unset.
     */
    public boolean useLogo(Context context, String screenName) {
        // For example, screen "Podcast17872" reads "use_logo_Podcast17872"; when the key is unset
        // the logo is not used.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("use_logo_" + screenName, false);
    }
}
