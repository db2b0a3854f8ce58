package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playing times ("m:ss", or "h:mm:ss" from one hour) and download sizes.
 */
public class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Negative times show as "0:00".
	 */
	public static String formatMillis(int millis) {
		// Integer division drops the rest: 61999 ms shows as "1:01", and -1500 ms becomes -1 s and
		// is clamped below.
		return formatSeconds(millis / 1000);
	}

	public static String formatSeconds(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		// 3725 s gives "1:02:05" and 125 s gives "2:05"; minutes wrap at 60 only when hours are
		// shown.
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device locale is.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/**
	 * The format takes two %s: bytes so far and total, as short file sizes.
	 */
	public static String formatByteProgress(Context context, long bytes, long total, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
				Formatter.formatShortFileSize(context, total));
	}

	/**
	 * The format takes one %s: the bytes so far, as a short file size.
	 */
	public static String formatBytes(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/**
	 * Kilobytes, so large downloads fit a progress bar's int range.
	 */
	public static int toProgressUnits(long bytes) {
		long units = bytes / 1024;
		// The clamp keeps the cast from wrapping: 5 GB is 5242880 units and fits, and only past
		// about 2 TB does it stop at Integer.MAX_VALUE.
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, units));
	}
}
