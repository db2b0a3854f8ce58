package com.welrevan.QuranYorubaAudioTranslation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses feed dates in RFC 822 form, such as "Sat, 07 Sep 2002 00:00:01 GMT" or
 * "Sat, 07 Sep 2002 00:00:01 +0000", and a few common variants.
 */
public class DateParser {
	/**
	 * Order matters: parse ignores any text after a match, so the date-only pattern must stay
	 * last.
	 */
	private static final String[] PATTERNS = {
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy HH:mm Z",
		"EEE, dd MMM yyyy HH:mm zzz",
		"dd MMM yyyy HH:mm:ss Z",
		"dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy HH:mm:ss",
		"EEE, dd MMM yyyy"
	};

	/**
	 * Returns null when the text is null or matches none of the patterns.
	 */
	static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		for (String pattern : PATTERNS) {
			// SimpleDateFormat is not thread-safe, so each call makes its own.
			try {
				// Locale.US lets English day and month names parse under any device locale.
				return new SimpleDateFormat(pattern, Locale.US).parse(trimmed);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}
}
