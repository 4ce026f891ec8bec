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
import com.peltetro.slid_android_app.controllers.CardController;
import com.peltetro.slid_android_app.controllers.SlidServerResponse;
import com.peltetro.slid_android_app.controllers.WelcomeController;
import com.peltetro.slid_android_app.database.datasource.NotificationsDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.peltetro.slid_android_app.util.ToastNotification;

import java.util.Date;

public class ConfirmSignUpActivity extends ConfirmActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mScreenTitle.setText(getResources().getString(R.string.create_new_user));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		mTracker.setScreenName("slid.signup.code");
		mTracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected TextWatcher implementTextWatcher4() {
		
		TextWatcher textWatcher4  = new TextWatcher() {
	        @Override
	        public void afterTextChanged(Editable s) {}

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	// An emptied fourth box sends focus back to the third, with the cursor at its end,
	        	// so backspace keeps deleting across boxes. Any text in the fourth box submits the
	        	// code, so each new entry there sends a new request.
	        	if (s.length() == 0) {
	        		mCode3.requestFocus();
	            	mCode3.setSelection(mCode3.getText().length());
	            	
	            } else {
	            	SlidUtils.hideKeyboard(getCurrentFocus());
	            	confirmSignUp();
	            }
	        }
	    };
		
		return textWatcher4;
	}
	
	/**
	 * Method that checks the network connection
	 */
	private void confirmSignUp()
	{
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// A request is sent only when an active network reports connected. The keyboard is hidden
		// on both branches.
		if (networkInfo != null && networkInfo.isConnected()){
        	SlidUtils.hideKeyboard(getCurrentFocus());
			// Execute a new AsyncTask for the signup
			new SignupTask().execute();
		} else {
			//Toast to alert the user that he/she doesn't have connection
        	SlidUtils.hideKeyboard(getCurrentFocus());
			ToastNotification.showErrorMessage(getApplicationContext(), R.string.no_internet_connection);
        }
	}
	
	/**
	 * Class to manage and execute the signup of the user in other thread
	 */
	private class SignupTask extends AsyncTask<String, Void, SlidServerResponse>{
		
		@Override
		protected SlidServerResponse doInBackground(String... params) {
			// Execute signup action
			WelcomeController wc = new WelcomeController(getApplicationContext());
			
			// The four boxes are joined in order with no separator, e.g. "1","2","3","4" gives
			// "1234". An empty box adds nothing, so a shorter code is sent.
			String code = mCode1.getText().toString() + mCode2.getText().toString() + mCode3.getText().toString() + mCode4.getText().toString();
			
			// get user object and execute the action
			UserDataSource uds = new UserDataSource(getApplicationContext());
			// This runs off the main thread. The booking value comes from the stored account, and
			// the server answer is handled in onPostExecute.
			return wc.signupAction(uds.getUserAccount().getUserBooking(), code);
		}
		
		@Override
		protected void onPostExecute(SlidServerResponse result) {
			// A negative status means failure. An empty error message falls back to the generic
			// string; otherwise the HTML message is shown as plain text. The boxes are cleared so
			// the code can be typed again.
			if (result.getStatus() < 0) {
				// If an error has been returned, show the toast and finish
				if ("".equals(result.getErrorMsg())){
					ToastNotification.showErrorMessage(getApplicationContext(), R.string.undefined_error);
				} else {
					ToastNotification.showErrorMessage(getApplicationContext(), Html.fromHtml(result.getErrorMsgHtml()).toString());
				}
				// Reset inputs
				resetScreen();
				// send tracker
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Welcome Page").setAction("slid.signup.code").setLabel("non-success").build());
				
			} else {
				// if data is correct create a user
				String id = (String)result.getUserValue("id");
				
				// get the user object
				UserDataSource uds = new UserDataSource(getApplicationContext());
				// The id is later passed to Integer.parseInt for the notification, so a
				// non-numeric id throws there, after the account has already been marked "logged"
				// in memory but before anything is saved.
				uds.getUserAccount().setUserId(id);
				uds.getUserAccount().setUserSession("logged");
				
				// check if card was on the server
				if (result.getUserValue("event").equals("1")){
					
					// set the user data on object
					uds.getUserProfile().setUserPosition((String)result.getUserValue("position"));
					uds.getUserProfile().setUserCompany((String)result.getUserValue("company"));
					uds.getUserProfile().setUserAbout((String)result.getUserValue("about"));
					uds.getUserProfile().setUserCity((String)result.getUserValue("city"));
					uds.getUserProfile().setUserMobile((String)result.getUserValue("mobile"));
					// Both images are stored as null so the saved profile has no images until the
					// two download tasks below replace them.
					uds.getUserImages().setUserAvatar(null);
					uds.getUserImages().setUserLogo(null);
					// get fields to display and save it
					String order = "[]";
					// The order is a JSON array of field names, "[]" or ["userMobile"]. Mobile is
					// listed only when the server returned a non-empty value.
					if (result.getUserValue("mobile").toString().length() > 0){
						order = "[\"userMobile\"]";
					}
					uds.unserializeProfileUserFieldPosition(order);
					
				}
				
				// store account object
				uds.saveAccount();
				// store user profile object
				uds.saveProfile();
				// store user images object
				uds.saveImages();
				
				// execute other threads to download images
				new UpdateAvatarTask().execute();
				// Each download builds its own UserDataSource and saves images again when it
				// completes, possibly after this activity has finished.
				new UpdateLogoTask().execute();
				
				// store notification
				NotificationsDataSource nds = new NotificationsDataSource(getApplicationContext());
				nds.open();
				nds.addNotification(0, Integer.parseInt(id), 0, 0, null, null, BaseActivity.MESSAGE_WELCOME, new Date().getTime(), 1, null);
				nds.close();
				
				// send analytics tracker
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Welcome Page").setAction("slid.signup.code").setLabel("success").build());
				
				// Finish current activity and flag the next one
				if (WelcomeActivity.welcomeActivityInstance != null){
					// Finishes the welcome screen if its static instance is still set, so back
					// navigation from the main screen does not return to the sign-up flow.
					WelcomeActivity.welcomeActivityInstance.finish();
				}
				// intent to be executed
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				
				finish();
			}
		}
	}
	
	/**
	 * Class to manage and execute the download of a user image in other thread
	 */
	private class UpdateLogoTask extends AsyncTask<String, Void, byte[]>{
		
		@Override
		protected byte[] doInBackground(String... params) {
			CardController cc = new CardController(getApplicationContext());
			return cc.getImageAction("2");
		}
		
		@Override
		protected void onPostExecute(byte[] result) {
			// store the retrieved image as the user logo
			UserDataSource uds = new UserDataSource(getApplicationContext());
			uds.getUserImages().setUserLogo(result);
			uds.saveImages();
		}
	}
	
	/**
	 * Class to manage and execute the download of a user image in other thread
	 */
	private class UpdateAvatarTask extends AsyncTask<String, Void, byte[]>{
		
		@Override
		protected byte[] doInBackground(String... params) {
			CardController cc = new CardController(getApplicationContext());
			return cc.getImageAction("1");
		}
		
		@Override
		protected void onPostExecute(byte[] result) {
			// store the retrieved image as the user avatar
			UserDataSource uds = new UserDataSource(getApplicationContext());
			uds.getUserImages().setUserAvatar(result);
			uds.saveImages();
		}
	}

}
