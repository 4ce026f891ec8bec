package com.peltetro.slid_android_app;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: on Android a text toast of an app that targets SDK 22 has a view holding
 * android.R.id.message, which ToastNotification tunes; Robolectric's toast has none. Registered
 * for every run in robolectric.properties.
 */
@Implements(Toast.class)
public class ToastViewShadow extends ShadowToast {

	@Implementation
	@Override
	protected View getView() {
		if (super.getView() == null) {
			TextView message = new TextView(RuntimeEnvironment.getApplication());
			message.setId(android.R.id.message);
			setView(message);
		}
		return super.getView();
	}
}
