/*
 * Stand-in for the Crashlytics crash-report library, which can't be had here: start() records
 * that reporting was asked for; nothing is sent.
 */
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {

	private static boolean sStarted = false;

	private Crashlytics() {
	}

	public static void start(Context context) {
		sStarted = true;
	}
}
