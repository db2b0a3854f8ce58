package com.welrevan.QuranYorubaAudioTranslation;

import android.graphics.Color;

public class ColorUtils {

	private ColorUtils() {
	}

	/**
	 * "#RRGGBB", "#AARRGGBB" or a colour name; IllegalArgumentException when not understood.
	 */
	public static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
