package com.peltetro.slid_android_app;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part: Activity.getCurrentFocus answers the focused view of the window, as on Android;
 * Robolectric's own answers only a view a test has set. Registered for every run in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class ActivityFocusShadow extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected View getCurrentFocus() {
		View set = super.getCurrentFocus();
		if (set != null || activity.getWindow() == null)
			return set;
		return activity.getWindow().getCurrentFocus();
	}
}
