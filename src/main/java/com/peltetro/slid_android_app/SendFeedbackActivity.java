/*
 * Collects free-text feedback and sends it to the server on a background task, then reports the
 * outcome to analytics and to the user. The text watcher enables the send button only while the
 * field holds text. The click handler hides the keyboard and checks for a connected network before
 * starting the task. The task's type and message fields are set before execute(), and the
 * background step adds device metadata and calls the settings controller. onPostExecute branches
 * on the response status: a negative status shows an error and keeps the screen open, any other
 * status closes the screen and shows a confirmation.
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

public class SendFeedbackActivity extends Activity {
	
	private CustomFontButton mSendFeedbackBtn;
	private CustomFontTextView mFeedbackHeader;
	private EditText feedbackText;
	private ImageView mBlurredBackground;
	/**
	 * Assigned in onStart and read again by the task's onPostExecute, so sending depends on
	 * onStart having run, which it has before the button can be clicked.
	 */
	private Tracker mTracker;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the add-note layout; initLayout retitles its header and takes over its button and
		// text field for feedback.
		setContentView(R.layout.activity_add_note);
		initLayout();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A screen view is sent on every start, so coming back to this screen from another counts
		// again.
		mTracker = ((BaseActivity) getApplication()).getTracker();
		mTracker.setScreenName("slid.settings.feedback");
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
		// Focus is requested first so getCurrentFocus returns the text field; the keyboard is then
		// shown by a Runnable posted on that view with a 500 ms delay.
		feedbackText.requestFocus();
		getCurrentFocus().postDelayed(new Runnable() {
	        public void run() {
	        	SlidUtils.showKeyboard(getCurrentFocus());
	        }
	    }, 500);
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Plays the reverse of the slide_in animation that SettingsFragment uses when it opens
		// this screen.
		overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
	}
	
	protected TextWatcher getTextWatcher() {
		return new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the field itself rather than s; deleting the last character leaves length
				// 0 and disables the button again.
				if (feedbackText.getText().length()>0) {
					SlidUtils.enableButton(mSendFeedbackBtn);
				}
				else {
					SlidUtils.disableButton(mSendFeedbackBtn);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}
	
	private void initLayout(){
		feedbackText = (EditText) findViewById(R.id.note_textField);
		feedbackText.setSingleLine(false);
		
		mFeedbackHeader = (CustomFontTextView) findViewById(R.id.add_note_header);
		mFeedbackHeader.setText(getString(R.string.send_feedback2));
		
		mSendFeedbackBtn = (CustomFontButton) findViewById(R.id.add_note_btn);
		
		mBlurredBackground = (ImageView) findViewById(R.id.blurred_background);
		// The default blurred bitmap is shown first, then the user's own background is loaded into
		// the same view.
		mBlurredBackground.setImageBitmap(BaseActivity.getDefaultBlurredBg());
		SlidUtils.loadUserBlurredBackground(mBlurredBackground);
		
		mSendFeedbackBtn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) { 
				// The keyboard is hidden before sending, because a successful send closes the
				// screen.
				SlidUtils.hideKeyboard(getCurrentFocus());
				sendFeedBack();
			}
		});
		
		feedbackText.addTextChangedListener(getTextWatcher());
	}
	
	private void sendFeedBack() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    // A null network (none active) or one that is not connected shows an error toast and
	    // starts no task.
	    if (networkInfo != null && networkInfo.isConnected()) {
	    	sendFeedbackTask sendTask = new sendFeedbackTask();
	        // The task reads these fields, not its execute() params, so they must be set before
	        // execute().
	        sendTask.type = "1";
	        sendTask.message = feedbackText.getText().toString();
	        sendTask.execute();
	    } else {
	    	ToastNotification.showErrorMessage(getApplicationContext(), R.string.no_internet_connection);
	    }
	}
	
	private class sendFeedbackTask extends AsyncTask<String, Void, SlidServerResponse>{
		private String type;
		private String message;
	
		@Override
		protected SlidServerResponse doInBackground(String ... params){
			UserDataSource user = new UserDataSource(getApplication());
			// The stored user id string must parse as an integer, or parseInt throws inside the
			// background step.
			Integer mIdUser=Integer.parseInt(user.getUserAccount().getUserId());
			SettingsController sc = new SettingsController(getApplicationContext());
			String version_name = "";
			try
			{
				version_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			}catch (PackageManager.NameNotFoundException e){
				e.printStackTrace();
			}
			// Builds a string such as "API: [21] Device: [x] Model: [y] ", with a trailing space
			// after each part.
			String metadata = "API: [" + Build.VERSION.SDK_INT + "] ";
			metadata += "Device: [" + Build.DEVICE + "] ";
			metadata += "Model: [" + Build.MODEL + "] ";
			return sc.userVoiceAction(mIdUser, type, version_name, message, metadata);
		}

		@Override
		protected void onPostExecute(SlidServerResponse result){
			UserDataSource user = new UserDataSource(getApplication());
			// The user id is read again here only to use as the analytics event value.
			Integer mIdUser=Integer.parseInt(user.getUserAccount().getUserId());
			// A status below zero counts as failure; zero or any positive status counts as
			// success.
			if(result.getStatus() < 0){
				mTracker.send(new HitBuilders.EventBuilder()
	    	    .setCategory("Settings")
					.setAction("settings.feedback.send")
					.setLabel("non-success")
					.setValue(mIdUser)
	    	    .build());
				ToastNotification.showErrorMessage(getApplicationContext(),R.string.undefined_error);
			} else {
				mTracker.send(new HitBuilders.EventBuilder()
	    	    .setCategory("Settings")
					.setAction("settings.feedback.send")
					.setLabel("success")
					.setValue(mIdUser)
	    	    .build());
				// Closes the screen with the reverse slide; the toast uses the application context
				// so it still shows after the activity finishes.
				onBackPressed();
				ToastNotification.showInfoMessage(getApplicationContext(), R.string.settings_messages);
			}
		}
	}
	
}
