package com.welrevan.QuranYorubaAudioTranslation;

/**
 * The styleable attribute sets the custom views read in their constructors.
 */
public final class StyleableAttrs {

    /** Attributes of SlidingPanel; index 0 is animationDuration. */
    public static final int[] SlidingPanel = R.styleable.SlidingPanel;

    private StyleableAttrs() {
    }
}
