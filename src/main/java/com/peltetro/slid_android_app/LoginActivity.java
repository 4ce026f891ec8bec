/*
 * Email and password sign-in screen, drawn over a blurred background image. The login button is
 * enabled only while both fields hold text. A tap checks the email format, then the network, then
 * starts LoginActionTask off the main thread. A negative server status shows the error and clears
 * the password. Otherwise LoginActionTask chains into UpdateUserDataTask, which stores the
 * account, profile, images and contacts locally, saves the email under "lastLogIn" for onResume to
 * prefill, and opens MainActivity. One ProgressDialog is passed from the first task to the second,
 * so it stays up until the whole sequence ends.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.peltetro.slid_android.sync.SlidSync;
import com.peltetro.slid_android_app.controllers.CardController;
import com.peltetro.slid_android_app.controllers.SlidServerResponse;
import com.peltetro.slid_android_app.controllers.WelcomeController;
import com.peltetro.slid_android_app.custom_widgets.CustomFontButton;
import com.peltetro.slid_android_app.custom_widgets.CustomFontTextView;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.peltetro.slid_android_app.util.ToastNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private CustomFontButton mLoginBtn;
	private EditText mEmailField;
	private EditText mPasswdField;
	private Bitmap blurredImage;
	private ImageView mBackground;
	private CustomFontTextView mForgotPassword;
	private Tracker mTracker;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mEmailField = (EditText) findViewById(R.id.email_textField);
		mPasswdField = (EditText) findViewById(R.id.passwd_textField);
		mLoginBtn = (CustomFontButton) findViewById(R.id.login_btn);
		mBackground = (ImageView) findViewById(R.id.welcome_image);
		mForgotPassword = (CustomFontTextView) findViewById(R.id.forgot_password);
		
		// The drawable is decoded at the screen size held in BaseActivity, then blurred. The field
		// is reassigned, so only the blurred bitmap is kept.
		blurredImage = SlidUtils.decodeSampledBitmapFromResource(this.getResources(), R.drawable.welcome_img_01, BaseActivity.screenWidth, BaseActivity.screenHeight);
		blurredImage = SlidUtils.getBlurredImage(blurredImage);
		mBackground.setImageBitmap(blurredImage);
		
        handleDoneKeyboardButton();
        mEmailField.addTextChangedListener(getTextWatcher());
        mPasswdField.addTextChangedListener(getTextWatcher());
        
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
            	// The text watcher only checks that both fields are non-empty, so the email format
            	// is checked here, on each tap. An invalid email keeps focus on the email field
            	// with the cursor at its end, and no request is sent.
            	if (!SlidUtils.isEmailValid(mEmailField.getText().toString())) {
            		
            		mEmailField.requestFocus();
            		mEmailField.setSelection(mEmailField.getText().length());
            		SlidUtils.hideKeyboard(getCurrentFocus());
            		ToastNotification.showErrorMessage(getApplicationContext(), R.string.error_cuenta_correo);
            		
            	} else {
            		loginAction(v);
            	}
				
			}
		});
        
        mForgotPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToForgotPassword(v);
			}
		});
		
	}	
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The application object is cast to BaseActivity to reach its tracker. mTracker is set
		// here, and LoginActionTask later sends its login events through it.
		mTracker = ((BaseActivity) getApplication()).getTracker();
		
		mTracker.setScreenName("slid.login");
		mTracker
				.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		SharedPreferences settings = getSharedPreferences("SlidPreferences", Context.MODE_PRIVATE);
		String lastLogIn = settings.getString("lastLogIn", "");
		
		// setText fires both text watchers. Clearing the password therefore disables the login
		// button until the user types a new one.
		mEmailField.setText(lastLogIn);
		mPasswdField.setText("");
		
		// With a remembered email, focus goes straight to the password field.
		if (!mEmailField.getText().toString().equals("")) {
			mPasswdField.requestFocus();
		} else {
			mEmailField.requestFocus();
		}
		
		Bundle extras = getIntent().getExtras();
		
		// The extra is removed after its toast is shown. Later onResume calls on the same intent
		// then fall to the keyboard branch instead of showing the toast again.
		if (extras != null && extras.getBoolean("PASSWORD_RESET")) {
		
			SlidUtils.hideKeyboard(getCurrentFocus());
			ToastNotification.showInfoMessage(getApplicationContext(), R.string.recover_password_sent);
			getIntent().removeExtra("PASSWORD_RESET");
			
		} else {
			// After 500 ms the keyboard is shown. getCurrentFocus is called again inside run, so
			// it targets whichever view has focus at that moment.
			getCurrentFocus().postDelayed(new Runnable() {
		        public void run() {
		            SlidUtils.showKeyboard(getCurrentFocus());
		        }
		    }, 500);
		}
		
	}
	
	protected void goBack(View v) {
		// A down event followed by an up event for the back key gives a full press, so the normal
		// back handling runs, including onBackPressed and its slide animation.
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
	
	public void goToForgotPassword(View v) {
		SlidUtils.hideKeyboard(getCurrentFocus());
		
		Intent i = new Intent(this, ForgotPasswordActivity.class);
		// CLEAR_TOP means that if ForgotPasswordActivity is already in the task, the activities
		// above it are removed rather than a second copy being stacked.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	protected TextWatcher getTextWatcher () {
		return new TextWatcher() {

        	@Override
        	public void afterTextChanged(Editable s) {}

        	@Override
        	public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {}

        	@Override
        	public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        		
        		if (mPasswdField.getText().length() > 0 && mEmailField.getText().length() > 0) {
        			SlidUtils.enableButton(mLoginBtn);
        		} else {
        			SlidUtils.disableButton(mLoginBtn);
        		}
        		
        	}
        };
	}
	
	private void handleDoneKeyboardButton() {
		
		mPasswdField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Done submits only while the login button is clickable. Returning false
					// otherwise leaves the key to the default editor handling.
					if (mLoginBtn.isClickable()) {
						// The button's e-mail check comes first, as for a tap.
						mLoginBtn.performClick();
						handled = true;
					}
				}
				return handled;
			}
        });
		
	}
	
	private void loginAction(View v) {
    	
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		
		// Without an active, connected network no task starts. The keyboard is hidden and an error
		// toast is shown instead.
		if (networkInfo != null && networkInfo.isConnected()) {
			SlidUtils.hideKeyboard(getCurrentFocus());
			
			new LoginActionTask(this).execute();
		} else {
			SlidUtils.hideKeyboard(getCurrentFocus());
			ToastNotification.showErrorMessage(getApplicationContext(), R.string.no_internet_connection);
		}
    	
    }
	
	/**
	 * The credentials are read from the fields inside doInBackground, not from execute arguments,
	 * which is why the task runs with none.
	 */
	private class LoginActionTask extends AsyncTask<String, Void, SlidServerResponse> {
		
		private Context mContext;
		private ProgressDialog dialog;
		
		public LoginActionTask(Context context){
            this.mContext = context;
        }
		
		@Override
		protected void onPreExecute() {
			dialog= new ProgressDialog(this.mContext);
			dialog.setMessage(BaseActivity.getContext().getResources().getText(R.string.loading_data));
			dialog.show();
		}
		
		@Override
		protected SlidServerResponse doInBackground(String... params) {
			WelcomeController wc = new WelcomeController(getApplicationContext());
			return wc.loginAction(mEmailField.getText().toString(), mPasswdField.getText().toString());
		}
		
		@Override
		protected void onPostExecute(SlidServerResponse result) {
			
			// A negative status means the login failed. An empty error message falls back to the
			// generic undefined_error string; any other message is converted from HTML to plain
			// text for the toast.
			if (result.getStatus() < 0) {
				if ("".equals(result.getErrorMsg())) {
					ToastNotification.showErrorMessage(getApplicationContext(), R.string.undefined_error);
				} else {
					ToastNotification.showErrorMessage(getApplicationContext(), Html.fromHtml(result.getErrorMsgHtml()).toString());
				}
				
				mPasswdField.setText("");
				mPasswdField.requestFocus();
				// The dialog is dismissed here only on failure. On success it is passed to
				// UpdateUserDataTask, which dismisses it when the data is stored.
				dialog.dismiss();
				
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Welcome Page").setAction("login")
				.setLabel("non-success").build());
				
			} else {
				
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Welcome Page").setAction("login")
				.setLabel("success").build());
				
				new UpdateUserDataTask(dialog).execute(result);
			}
			
		}
	}
	
	/**
	 * Copies the login response into local storage in a fixed order. The account and profile are
	 * saved before the field order is read and the images are fetched, and contact sync runs last.
	 */
	private class UpdateUserDataTask extends AsyncTask<SlidServerResponse, Void, Void> {

		private ProgressDialog dialog;
		
		public UpdateUserDataTask(ProgressDialog d) {
			dialog = d;
		}
		
		@Override
		protected Void doInBackground(SlidServerResponse... params) {
			
			UserDataSource uds = new UserDataSource(getApplicationContext());
			uds.getUserAccount().setUserId((String) params[0].getUserValue("id"));
			uds.getUserAccount().setUserEmail((String) params[0].getUserValue("email"));
			uds.getUserAccount().setUserSession("logged");
			uds.getUserAccount().setUserNew((String) params[0].getUserValue("0"));
			uds.getUserAccount().setIdLinkedin((String) params[0].getUserValue("idlinkedin"));
			
			boolean prv = false;
			// Only the exact string "1" marks the account private; any other value, such as "0",
			// leaves it public.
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
			
			// The images are cleared and the account and profile saved first. The three images are
			// then fetched by the codes "1", "2" and "3" and saved on their own with saveImages.
			uds.getUserImages().setUserAvatar(null);
			uds.getUserImages().setUserLogo(null);
			uds.getUserImages().setUserBg(null);
			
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
				// The response's "container" object feeds contact sync. A JSON error there is only
				// logged to Crashlytics, and the login still completes.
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
			
			// "lastLogIn" is written only after a successful login, with a synchronous commit.
			// onResume reads it back to prefill the email field.
			SharedPreferences settings = getSharedPreferences("SlidPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			String userMail = mEmailField.getText().toString();
			editor.putString("lastLogIn", userMail);
			
			editor.commit();
			
			// isShowing is checked first, so a dialog that is no longer shown is not dismissed
			// again.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// The welcome screen is finished through its static instance, MainActivity is opened
			// with CLEAR_TOP, and this screen finishes. Neither welcome nor login is left to
			// return to with back.
			WelcomeActivity.welcomeActivityInstance.finish();
			
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(i);
        	overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        	finish();
			
		}
		
	}
	
}
