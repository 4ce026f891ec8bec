/*
 * Stand-in for the Google Analytics tracker. It keeps the screen name and logs every hit sent,
 * tagged with it, instead of reporting it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private final String propertyId;
	private String screenName;

	Tracker(String propertyId) {
		this.propertyId = propertyId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("Analytics", propertyId + " " + screenName + " " + hit);
	}
}
