package com.welrevan.QuranYorubaAudioTranslation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the About dialog the screens show for the common About item.
 */
public final class DialogFactory {

    /**
     * Not instantiable; only the static factory is used.
     */
    private DialogFactory() {
    }

    public static Dialog createDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
