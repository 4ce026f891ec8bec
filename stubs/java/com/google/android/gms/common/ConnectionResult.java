/*
 * Stand-in for the Google Play services result codes that the app compares.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
