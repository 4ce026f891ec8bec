/*
 * Shows the terms-of-use page from a fixed address in a WebView, which becomes visible only when
 * loading finishes without an error. Taps on links are swallowed, so the user stays on this page.
 * The activity also sends a screen view to the analytics tracker and reports pause and resume to
 * BaseActivity.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PrivacyPolicyActivity extends Activity {
	private static final String TAG = "PrivacyPolicyActivity";
	private static final String CONDICIONES_DE_USO_URL = "http://app.example/es/use";

	private WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);

		webview = (WebView) findViewById(R.id.privacy_webview);

		// The opening transition runs on first creation only; a recreated screen sets up and loads
		// its new WebView again.
		if (savedInstanceState == null)
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		// Overview mode and a wide viewport lay the page out at its own width, zoomed out to fit
		// the screen.
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.setWebViewClient(new WebViewClient() {
			// Shared by the callbacks of this client. Once an error sets it, onPageFinished leaves
			// the view hidden.
			private boolean failed = false;
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Para evita que abra otro navegador y no navegar para atrás
				//FIXME: Show buttons to go back
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				if (!failed)
					webview.setVisibility(View.VISIBLE);
			}
			@Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				failed = true;
				webview.setVisibility(View.INVISIBLE);
		    }
		});
		webview.loadUrl(CONDICIONES_DE_USO_URL);
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseActivity.activityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseActivity.activityResumed();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Get tracker.
		Tracker t = ((BaseActivity) getApplication()).getTracker();
		// Set screen name.
		t.setScreenName("slid.terms");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Dispatching a Back down and up pair goes through the normal back handling, including the
	 * reverse transition in onBackPressed.
	 */
	public void goBack(View view) {
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
