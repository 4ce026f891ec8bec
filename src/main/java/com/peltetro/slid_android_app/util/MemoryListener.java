package com.peltetro.slid_android_app.util;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.peltetro.slid_android_app.BaseActivity;

/**
 * Tells the app when its whole UI has gone to the background, so it stops listening for sound.
 */
public class MemoryListener implements ComponentCallbacks2 {

	@Override
	public void onTrimMemory(int level) {
		if (level >= TRIM_MEMORY_UI_HIDDEN)
			BaseActivity.goToBackground();
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
}
