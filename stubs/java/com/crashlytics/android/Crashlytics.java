/*
 * Stand-in for the Crashlytics crash reporting kit, which can't be had here. It reports nothing to
 * any service: it writes what it is given to the log.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {

	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable) {
		Log.w(TAG, "logException", throwable);
	}
}
