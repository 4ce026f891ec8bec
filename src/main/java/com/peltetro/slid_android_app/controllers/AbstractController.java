/*
 * Base class holding the Android Context that each controller subclass hands to ServerManager.
 */
package com.peltetro.slid_android_app.controllers;

import android.content.Context;

public abstract class AbstractController {
	protected Context context;
	
	public AbstractController(Context context) {
		this.context = context;
	}
}
