/*
 * Stand-in for the Crashlytics crash-report service, which no registry here serves.
 * It reports nothing: the app's calls run and do no more.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {
	}
}
