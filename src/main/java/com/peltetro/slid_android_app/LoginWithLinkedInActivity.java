/*
 * Logs in with LinkedIn, or connects a LinkedIn account, inside a WebView. The mode is read from
 * the intent. With a network, LoginWithLinkedInTask asks the server for a LinkedIn URL and loads
 * it in the WebView. MyWebViewClient watches each navigation: an access_denied error closes the
 * screen, and a redirect to the app's controllers host carrying a code is handed to
 * LoginActionTask, which fetches that URL. In login mode the result goes to UpdateUserDataTask,
 * which stores the user and opens MainActivity; in connect mode only the LinkedIn id is saved and
 * the screen closes.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.peltetro.slid_android.sync.SlidSync;
import com.peltetro.slid_android_app.controllers.CardController;
import com.peltetro.slid_android_app.controllers.LinkedinController;
import com.peltetro.slid_android_app.controllers.ServerManager;
import com.peltetro.slid_android_app.controllers.SlidServerResponse;
import com.peltetro.slid_android_app.controllers.WelcomeController;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.ToastNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWithLinkedInActivity extends Activity {
	
	private WebView mLoginWithLinkedIn;
	private ProgressBar spinner;

	private ImageButton cancelBtn;
	
	// Log in with LinkedIn, or with any other value connect the LinkedIn account
	private int mActionType = BaseActivity.EXTRA_VALUE_LINKEDIN_LOGIN;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_linkedin);
		
		mLoginWithLinkedIn = (WebView) findViewById(R.id.linkedin_webview);
		mLoginWithLinkedIn.setWebViewClient(new MyWebViewClient());
		
		spinner = (ProgressBar) findViewById(R.id.progressBarLi);
				
		cancelBtn = (ImageButton) findViewById(R.id.cancel_linkedin_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_in_bottom_u, R.anim.slide_out_bottom);
			}
		});
		
		// A missing extra means log in.
		mActionType = getIntent().getIntExtra(BaseActivity.EXTRA_LINKEDIN_CONNECT, BaseActivity.EXTRA_VALUE_LINKEDIN_LOGIN);
		// The mode must be set before this call, because LoginWithLinkedInTask reads mActionType
		// to choose which server request to make.
		loginWithLinkedInAction();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_bottom_u, R.anim.slide_out_bottom);
	}
	
	public void loginWithLinkedInAction() {
    	
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		
		if (networkInfo != null && networkInfo.isConnected()) {
			
			new LoginWithLinkedInTask().execute();
			
		} else {
			
			ToastNotification.showErrorMessage(getApplicationContext(), R.string.no_internet_connection);
			// With no network the screen closes at once, after the error toast, using the same
			// slide-down animation as cancel and back.
			finish();
			overridePendingTransition(R.anim.slide_in_bottom_u, R.anim.slide_out_bottom);
			
		}
    	
    }
	
	// AsyncTask Clasess
	private class LoginActionTask extends AsyncTask<String, Void, SlidServerResponse> {
		
		/**
		 * Receives the intercepted redirect URL as params[0] and fetches it through ServerManager
		 * as JSON.
		 */
		@Override
		protected SlidServerResponse doInBackground(String... params) {
			
			ServerManager sm = new ServerManager(getApplicationContext());
			
			SlidServerResponse ssr = new SlidServerResponse();
			
			try {
				ssr = sm.getUrlJSON(params[0]);
			} catch (Exception e) {
				// onPostExecute shows the error for the empty response, on the main thread.
			}
				
			return ssr;
		}
		
		@Override
		protected void onPostExecute(SlidServerResponse result) {
			
			// On failure the toast explains the error and the spinner is hidden. The WebView stays
			// open, so the user can retry or cancel.
			if (result.getStatus() < 0) {
				if ("".equals(result.getErrorMsg())) {
					ToastNotification.showErrorMessage(getApplicationContext(), R.string.undefined_error);
				} else {
					ToastNotification.showErrorMessage(getApplicationContext(), Html.fromHtml(result.getErrorMsgHtml()).toString());
				}
				spinner.setVisibility(View.GONE);
				
			} else {
				
				// Login mode hands the response on to UpdateUserDataTask. Connect mode only stores
				// the returned LinkedIn id on the existing account and closes the screen.
				if (mActionType == BaseActivity.EXTRA_VALUE_LINKEDIN_LOGIN) {
					new UpdateUserDataTask().execute(result);
				} else {
					
					UserDataSource uds = new UserDataSource(getApplicationContext());
					uds.getUserAccount().setIdLinkedin((String) result.getUserValue("idlinkedin"));
					uds.saveAccount();
					
					finish();
				}
			}
			
		}
	}
	
	/**
	 * Fetches the LinkedIn URL to show. The login controller or the LinkedIn connect controller is
	 * chosen by mActionType.
	 */
	private class LoginWithLinkedInTask extends AsyncTask<String, Void, SlidServerResponse> {
		
		@Override
		protected SlidServerResponse doInBackground(String... params) {
			
			SlidServerResponse response;
			
			if (mActionType == BaseActivity.EXTRA_VALUE_LINKEDIN_LOGIN) {
				WelcomeController wc = new WelcomeController(getApplicationContext());
				response = wc.loginWithLinkedInAction();
			} else { // Connect action
				LinkedinController lic = new LinkedinController(getApplicationContext());
				response = lic.linkedinConnectAction();
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(SlidServerResponse result) {
			
			// The error code "linkedin.oauth" is not treated as fatal. For example, status -1 with
			// that code still loads the "linkedinurl" data value, while status -1 with any other
			// code shows a toast and loads no page.
			if (result.getStatus() < 0 && !result.getErrorCode().equals("linkedin.oauth")) {
				
				if ("".equals(result.getErrorMsg())) {
					ToastNotification.showErrorMessage(getApplicationContext(), R.string.undefined_error);
				} else {
					ToastNotification.showErrorMessage(getApplicationContext(), Html.fromHtml(result.getErrorMsgHtml()).toString());
				}
				
			} else {

				mLoginWithLinkedIn.loadUrl((String) result.getDataValue("linkedinurl"));
				
			}
			
		}
	}
	
	/**
	 * Stores the LinkedIn login response the same way as the email flow, but with no progress
	 * dialog, and it does not write "lastLogIn".
	 */
	private class UpdateUserDataTask extends AsyncTask<SlidServerResponse, Void, Void> {
		
		@Override
		protected Void doInBackground(SlidServerResponse... params) {
			
			UserDataSource uds = new UserDataSource(getApplicationContext());
			uds.getUserAccount().setUserId((String) params[0].getUserValue("id"));
			uds.getUserAccount().setUserEmail((String) params[0].getUserValue("email"));
			uds.getUserAccount().setUserSession("logged");
			uds.getUserAccount().setUserNew((String) params[0].getUserValue("0"));
			uds.getUserAccount().setIdLinkedin((String) params[0].getUserValue("idlinkedin"));
			
			boolean prv = false;
			if (((String) params[0].getUserValue("private")).equals("1")) {
				prv = true;
			} 
			uds.getUserAccount().setUserPrivate(prv);
			uds.resetProfile();
			
			uds.getUserProfile().setUserName((String) params[0].getUserValue("name"));
			uds.getUserProfile().setUserPhone((String) params[0].getUserValue("phone"));
			uds.getUserProfile().setUserMobile((String) params[0].getUserValue("mobile"));
			uds.getUserProfile().setUserEmailProfile((String) params[0].getUserValue("emailProfile"));
			uds.getUserProfile().setUserWebsite((String) params[0].getUserValue("website"));
			uds.getUserProfile().setUserAddress((String) params[0].getUserValue("address"));
			uds.getUserProfile().setUserLinkedIn((String) params[0].getUserValue("linkedin"));
			uds.getUserProfile().setUserFacebook((String) params[0].getUserValue("facebook"));
			uds.getUserProfile().setUserTwitter((String) params[0].getUserValue("twitter"));
			uds.getUserProfile().setUserInstagram((String) params[0].getUserValue("instagram"));
			uds.getUserProfile().setUserPosition((String) params[0].getUserValue("position"));
			uds.getUserProfile().setUserCompany((String) params[0].getUserValue("company"));
			uds.getUserProfile().setUserCity((String) params[0].getUserValue("city"));
			uds.getUserProfile().setUserAbout((String) params[0].getUserValue("about"));
			uds.getUserProfile().setUserSkype((String) params[0].getUserValue("skype"));
			uds.getUserProfile().setUserVideo((String) params[0].getUserValue("video"));
			
			uds.getUserImages().setUserAvatar(null);
			uds.getUserImages().setUserLogo(null);
			
			uds.saveAccount();
			uds.saveProfile();
			uds.unserializeProfileUserFieldPosition((String) params[0].getUserValue("order"));
			
			CardController cc = new CardController(getApplicationContext());
			uds.getUserImages().setUserAvatar(cc.getImageAction("1"));
			uds.getUserImages().setUserLogo(cc.getImageAction("2"));
			uds.getUserImages().setUserBg(cc.getImageAction("3"));
			uds.saveImages();
			
			SlidSync ss = new SlidSync(getApplicationContext());
			try {
				JSONObject container = params[0].getData().getJSONObject("container");
				
				ss.refreshUserContacts(container, true);
				ss.flushContacts(container.getJSONArray("users"));
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// The welcome screen is finished through its static instance. MainActivity then opens
			// with CLEAR_TOP, and this screen finishes.
			WelcomeActivity.welcomeActivityInstance.finish();
			
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(i);
        	overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        	finish();
			
		}
		
	}
	
	/**
	 * authenticated turns true once a code redirect has been intercepted. From then on the spinner
	 * stays visible while the server call runs.
	 */
	private class MyWebViewClient extends WebViewClient {
		
		private boolean authenticated = false;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Returning true stops the WebView from loading the URL; returning false lets it load.
			// Only the redirect that carries the code to the server is stopped.
			boolean stopLoading = true;
			String codeParam = Uri.parse(url).getQueryParameter("code");
			
			String errorParam = Uri.parse(url).getQueryParameter("error");
			// After finish the method does not return early; the URL still goes through the host
			// check below.
			if (errorParam != null && errorParam.equals("access_denied")) {
				
				finish();
				overridePendingTransition(R.anim.slide_in_bottom_u, R.anim.slide_out_bottom);
				
			}
			
			// Only a URL on the controllers host that carries a code query parameter is
			// intercepted, and the full URL is passed to LoginActionTask. A URL on another host,
			// or one without a code, loads normally.
			if (SlidProperties.CONTROLLERS_HOST.equals(Uri.parse(url).getHost()) && codeParam != null) {
				new LoginActionTask().execute(url);
				authenticated = true;
				spinner.setVisibility(View.VISIBLE);
			} else {
				stopLoading = false;
			}
			
			return stopLoading;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			// Until a code has been intercepted, the spinner is hidden each time a page finishes.
			// After that it is kept visible, so a late page finish does not hide it while login is
			// still running.
			if (!authenticated){
				spinner.setVisibility(View.GONE);
			} else {
				spinner.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
}
