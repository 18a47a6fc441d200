package com.renvolia.swissbase.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reads the playout feed's times, e.g. "2026-12-16T20:47:05+01:00".
 */
public class DateTimeManager {

	private final SimpleDateFormat format;

	public DateTimeManager(Locale locale) {
		format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", locale);
	}

	/**
	 * Milliseconds since the epoch; 0 for a time that can't be read.
	 */
	public long getTimeMs(String time) {
		try {
			return format.parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
