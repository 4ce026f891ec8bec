package com.peltetro.slid_android_app;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that run the app: the server stand-in is up, the microphone hears in real
 * time, and at the end the app goes to the background, so it stops listening for sound.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void startServer() throws Exception {
		TestSupport.startServer();
		Microphone.install();
	}

	@After
	public void goToBackground() {
		BaseActivity.goToBackground();
	}
}
