/*
 * Stand-in for the Fabric SDK that starts crash reporting kits. It keeps the kits it is given and
 * writes their names to the log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

	/**
	 * A kit that Fabric starts, such as Crashlytics.
	 */
	public static class Kit {
	}

	private static final List<Kit> kits = new ArrayList<Kit>();

	public static void with(Context context, Kit... started) {
		kits.addAll(Arrays.asList(started));
		for (Kit kit : started)
			Log.i("Fabric", "started " + kit.getClass().getSimpleName());
	}
}
