package com.dorvinor.newspaper.util;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Logging with format strings. A format whose arguments don't match is logged as it stands.
 */
public class LOG {

	public static void d(String tag, String format, Object... args) {
		Log.d(tag, format(format, args));
	}

	public static void e(String tag, String format, Object... args) {
		Log.e(tag, format(format, args));
	}

	private static String format(String format, Object... args) {
		try {
			return String.format(format, args);
		} catch (IllegalFormatException e) {
			return format;
		}
	}
}
