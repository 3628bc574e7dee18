/*
 * Formats times for display: durations by integer division into hours, minutes and seconds, and
 * epoch times through a SimpleDateFormat built per call.
 */
package com.dormefen.videoclip.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

	/**
	 * A duration in ms as "mm:ss", or "h:mm:ss" from one hour on. Partial seconds are dropped.
	 */
	public static String formatDuration(long ms) {
		// Example: 3725999 ms gives 3725 s, so 1 h, 2 min and 5 s, shown as "1:02:05"; 59999 ms
		// gives "00:59".
		long totalSeconds = ms / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	/**
	 * A point in time (epoch ms) as "yyyy-MM-dd HH:mm" in the device's time zone.
	 */
	public static String formatDateTime(long epochMs) {
		// A new formatter on every call, so no SimpleDateFormat instance is shared between
		// threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(epochMs));
	}
}
