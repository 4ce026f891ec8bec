package com.peltetro.slid_android_app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What a person does on the consent page that stands in for LinkedIn's sign-in. */
final class LinkedInConsent {

	private LinkedInConsent() {
	}

	/** Waits for the page in the screen's WebView and approves it with the identity. */
	static void approve(LoginWithLinkedInActivity activity, String identity) throws Exception {
		WebView web = activity.findViewById(R.id.linkedin_webview);
		TestSupport.waitFor("the consent page", () -> shadowOf(web).getLastLoadedUrl() != null);
		String page;
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		String approve = "http://localhost/api/linkedin/callback?identity=" + identity + "&state=" + field(page, "state")
				+ "&code=" + field(page, "code");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, approve));
	}

	private static String field(String page, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]+)\"").matcher(page);
		assertTrue(m.find());
		return m.group(1);
	}
}
