package com.peltetro.slid_android_app;

import android.view.View;

import org.robolectric.shadows.ShadowLooper;

/** Lays a list out, as the next frame on a screen would, so its rows exist. */
final class ShadowLooperHelper {

	private ShadowLooperHelper() {
	}

	static void layout(View view) {
		ShadowLooper.idleMainLooper();
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 4000);
	}
}
