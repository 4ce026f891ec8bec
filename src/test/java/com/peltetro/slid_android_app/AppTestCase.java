package com.peltetro.slid_android_app;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests that run the app: the server stand-in is up, the microphone hears in real
 * time, and at the end the app goes to the background, so it stops listening for sound. Each test
 * is a new process of the app: Robolectric gives it a new Application, and the support library's
 * local broadcasts, which keep the first one they see, start afresh too.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void startServer() throws Exception {
		TestSupport.startServer();
		Microphone.install();
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		LocalBroadcastManager.getInstance(TestSupport.app());
	}

	@After
	public void goToBackground() {
		BaseActivity.goToBackground();
	}
}
