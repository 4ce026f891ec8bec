/*
 * Lets the user type a bug report and send it to the server. The send button is enabled only while
 * the text field is non-empty. On click, the activity checks connectivity and runs an AsyncTask
 * that gathers the app version and device metadata and calls SettingsController.userVoiceAction.
 * The result is recorded as an analytics event labelled success or non-success. A failure shows an
 * error toast, while a success closes the screen and shows an info toast.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.peltetro.slid_android_app.controllers.SettingsController;
import com.peltetro.slid_android_app.controllers.SlidServerResponse;
import com.peltetro.slid_android_app.custom_widgets.CustomFontButton;
import com.peltetro.slid_android_app.custom_widgets.CustomFontTextView;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.peltetro.slid_android_app.util.ToastNotification;

public class ReportBugActivity extends Activity {
	private EditText reportBugText;
	private CustomFontTextView mReportBugHeader;
	private CustomFontButton mReportBugBtn;
	private ImageView mBlurredBackground;
	private Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the add-note layout. initLayout replaces its header text and wires its button.
		setContentView(R.layout.activity_add_note);
		initLayout();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Get tracker.
		mTracker = ((BaseActivity) getApplication()).getTracker();
		// Set screen name.
		mTracker.setScreenName("slid.settings.bugs");
		// Send a screen view.
		mTracker.send(new HitBuilders.AppViewBuilder().build());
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
		
		//Display keyboard
		reportBugText.requestFocus();
	    // The delay lets the view settle before the keyboard opens. getCurrentFocus is evaluated
	    // again when the runnable runs.
	    getCurrentFocus().postDelayed(new Runnable() {

	        @Override
	        public void run() {
	            SlidUtils.showKeyboard(getCurrentFocus());
	        }

	    }, 500);
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
	}
	
	protected TextWatcher getTextWatcher() {
		return new TextWatcher(){
	        public void afterTextChanged(Editable s){
	        }

	        public void beforeTextChanged(CharSequence s, int start, int count, int after){
	        } 

	        public void onTextChanged(CharSequence s, int start, int before, int count){
	            // Checks the whole field, not the changed range. Deleting the last character gives
	            // length 0 and disables the button.
	            if(reportBugText.getText().length() > 0) {
	            	SlidUtils.enableButton(mReportBugBtn);
	            } else {
	            	SlidUtils.disableButton(mReportBugBtn);
	            }
	        }
	    };
	}
	
	private void initLayout() {
		reportBugText = (EditText) findViewById(R.id.note_textField);
		reportBugText.setSingleLine(false);
		
		mReportBugHeader = (CustomFontTextView) findViewById(R.id.add_note_header);
		mReportBugHeader.setText(getString(R.string.report_bug));
		
		mReportBugBtn = (CustomFontButton) findViewById(R.id.add_note_btn);
		
		mBlurredBackground = (ImageView) findViewById(R.id.blurred_background);
		mBlurredBackground.setImageBitmap(BaseActivity.getDefaultBlurredBg());
		SlidUtils.loadUserBlurredBackground(mBlurredBackground);
		
		mReportBugBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SlidUtils.hideKeyboard(getCurrentFocus());
				sendReport();
			}
		});
        
		// The button state changes only on text changes, so its state before the first keystroke
		// comes from the layout.
		reportBugText.addTextChangedListener(getTextWatcher());
	}
	
	private void sendReport() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, and the error toast is shown
        // instead.
        if (networkInfo != null && networkInfo.isConnected()) {
        	reportBugTask task = new reportBugTask();
        	task.type = "2";
        	task.message = reportBugText.getText().toString();
        	task.execute();
		} else {
			ToastNotification.showErrorMessage(getApplicationContext(), R.string.no_internet_connection);
		}
	}
	
	/**
	 * Sends the report off the main thread. Callers must set type and message before execute.
	 */
	private class reportBugTask extends AsyncTask<String, Void, SlidServerResponse> {
		public String type;
		public String message;

		@Override
		protected SlidServerResponse doInBackground(String... params) {
			// Get the default account.
			UserDataSource user = new UserDataSource(getApplication());
			Integer mIdUser = Integer.parseInt(user.getUserAccount().getUserId());
			SettingsController sc = new SettingsController(getApplicationContext());
			// Stays empty if the package lookup fails, and the report is still sent.
			String version_name = "";
			try {
			    version_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			    e.printStackTrace();
			}
			// Produces, for example, "API: [19] Device: [d] Model: [m] " with a trailing space.
			String metadata = "API: [" + Build.VERSION.SDK_INT + "] ";
			metadata = metadata + "Device: [" + Build.DEVICE + "] ";
			metadata = metadata + "Model: [" + Build.MODEL + "] ";
			return sc.userVoiceAction(mIdUser, type, version_name, message, metadata);
		}

		@Override
		protected void onPostExecute(SlidServerResponse result) {
			UserDataSource user = new UserDataSource(getApplication());
			Integer mIdUser = Integer.parseInt(user.getUserAccount().getUserId());
			// A negative status counts as failure, and zero or above as success.
			if (result.getStatus() < 0) {
				mTracker.send(new HitBuilders.EventBuilder()
		        .setCategory("Settings")
		        .setAction("settings.bug.send")
		        .setLabel("non-success")
		        .setValue(mIdUser)
		        .build());
				ToastNotification.showErrorMessage(getApplicationContext(), R.string.undefined_error);
			} else {
				mTracker.send(new HitBuilders.EventBuilder()
		        .setCategory("Settings")
		        .setAction("settings.bug.send")
		        .setLabel("success")
		        .setValue(mIdUser)
		        .build());
				// Closes the screen with the reverse transition, and then confirms with a toast.
				onBackPressed();
				ToastNotification.showInfoMessage(getApplicationContext(), R.string.settings_messages);
			}
		}
	}
}
