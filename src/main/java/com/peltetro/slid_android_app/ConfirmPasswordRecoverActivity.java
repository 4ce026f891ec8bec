/*
 * Handles password recovery by code. Entering text in the fourth field sends the four fields'
 * contents to the server, together with the stored account's booking value. On failure, it shows
 * the server's message, or a generic one, and clears the fields. On success, it starts an
 * email-spool flush in the background and returns to LoginActivity with PASSWORD_RESET set to
 * true. Both outcomes are sent as analytics events.
 */
package com.peltetro.slid_android_app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;

import com.google.android.gms.analytics.HitBuilders;
import com.peltetro.slid_android_app.controllers.GenericController;
import com.peltetro.slid_android_app.controllers.SlidServerResponse;
import com.peltetro.slid_android_app.controllers.WelcomeController;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.peltetro.slid_android_app.util.ToastNotification;

/**
 * The Class ConfirmPasswordRecoverActivity handle the account recover process by 
 * validating the provided code with the server
 */
public class ConfirmPasswordRecoverActivity extends ConfirmActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, which inflated the layout and found mScreenTitle.
		mScreenTitle
			.setText(getResources().getString(R.string.recover_password));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A screen-view hit is sent on every onStart, including returns to this screen.
		mTracker.setScreenName("slid.login.forgot.code");
		mTracker.send(new HitBuilders.AppViewBuilder().build());		
	}

	protected TextWatcher implementTextWatcher4() {
		TextWatcher textWatcher4 = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Emptying field 4 moves focus back to field 3; any text there submits at
					// once, whatever the other fields hold.
					if (s.length()==0) {
						mCode3.requestFocus();
						mCode3.setSelection(mCode3.getText().length());
					}
					else
					{
						SlidUtils.hideKeyboard(getCurrentFocus());
						recoverPassword();
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			};

			return textWatcher4;
	}

	/**
	 * Recover password action
	 */
	private void recoverPassword() 
	{
		ConnectivityManager connMgr = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Without an active, connected network no request is sent and a toast appears; the
		// keyboard is hidden either way.
		if (networkInfo != null && networkInfo.isConnected()) {
			SlidUtils.hideKeyboard(getCurrentFocus());
			new RecoverPasswordTask().execute();
		} else {
			SlidUtils.hideKeyboard(getCurrentFocus());
			ToastNotification
					.showErrorMessage(getApplicationContext(), R.string.no_internet_connection);
		}
	}


	/**
	 * The Class FlushEmailTask flushes the email spool on the server
	 */
	private class FlushEmailTask extends
			AsyncTask<String, Void, SlidServerResponse> {

		@Override
		protected SlidServerResponse doInBackground(String... params) {
			GenericController gc = new GenericController(
					getApplicationContext());
			// Runs on the background thread; onPostExecute ignores the response.
			return gc.flushEmailSpool();
		}

		@Override
		protected void onPostExecute(final SlidServerResponse result) {

		}
	}	
	
	/**
	 * The Class RecoverPasswordTask resets the password on the server.
	 */
	private class RecoverPasswordTask extends
			AsyncTask<String, Void, SlidServerResponse> {

		@Override
		protected SlidServerResponse doInBackground(String... params) {
			/* Obtain the account information */
			WelcomeController wc = new WelcomeController(
					getApplicationContext());
			// Joins the fields in order, e.g. "1", "2", "3", "4" becomes "1234".
			String code=mCode1.getText().toString()+mCode2.getText().toString()+mCode3.getText().toString()+mCode4.getText().toString();
			UserDataSource uds=new UserDataSource(getApplicationContext());
			
			// The booking value comes from the locally stored user account.
			return wc.getrecoverPasswordAction(uds.getUserAccount().getUserBooking(), code);
		}

		@Override
		protected void onPostExecute(final SlidServerResponse result) {
			// A negative status means failure; an empty error message falls back to a generic
			// string, otherwise the HTML message is shown as plain text.
			if (result.getStatus() < 0) {
				if ("".equals(result.getErrorMsg()))
					ToastNotification.showErrorMessage(
							getApplicationContext(), R.string.undefined_error);
				else{
					ToastNotification.showErrorMessage(
							getApplicationContext(), Html.fromHtml(result.getErrorMsgHtml()).toString());
				}
				resetScreen();
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Welcome Page")
						.setAction("login.forgot.code").setLabel("non-success").build());
			} else {
				// The flush is started and not awaited before leaving this screen.
				new FlushEmailTask().execute();
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Welcome Page")
						.setAction("login.forgot.code").setLabel("success").build());
				Intent intent = new Intent(getApplicationContext(),
						LoginActivity.class);
				// CLEAR_TOP brings an existing LoginActivity forward and closes activities above
				// it; finish then removes this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("PASSWORD_RESET", true);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
				finish();
			}
		}
	}
}
