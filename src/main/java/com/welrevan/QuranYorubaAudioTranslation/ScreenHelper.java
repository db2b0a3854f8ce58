package com.welrevan.QuranYorubaAudioTranslation;

import android.app.Activity;
import android.graphics.PixelFormat;

/**
 * Window settings shared by the screens.
 */
public final class ScreenHelper {

    /**
     * Static helpers only; the private constructor keeps it from being instantiated.
     */
    private ScreenHelper() {
    }

    /**
     * Gives the screen's window a 32-bit colour format, so the background image and its frosting
     * draw without banding.
     */
    public static void apply(Activity activity) {
        activity.getWindow().setFormat(PixelFormat.RGBA_8888);
    }
}
