/*
 * Lets the signed-in user change their password from settings. The button is enabled only when all
 * three fields are non-empty. A tap or the keyboard's done action runs checkPasswords, which needs
 * the two new entries to match and to differ from the old one before changePasswordAction checks
 * connectivity and starts ChangePasswordTask. The task sends the stored user id and both passwords
 * through SettingsController off the main thread. Back on the main thread it either shows the
 * server's error and clears the new fields, or goes back and confirms the change. Each outcome is
 * logged with the tracker set in onStart.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.content.Context;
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.peltetro.slid_android_app.controllers.SettingsController;
import com.peltetro.slid_android_app.controllers.SlidServerResponse;
import com.peltetro.slid_android_app.custom_widgets.CustomFontButton;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.peltetro.slid_android_app.util.ToastNotification;

/**
 * Esta clase es la responsable de cambiar el password del usuario a traves de la opcion dentro del menu de settings.
 */
public class EditPasswordActivity extends Activity {
	private EditText mOldPasswordField;
	private EditText mNewPasswordField;
	private EditText mNewPasswordRepeatField;
	private CustomFontButton mEditPasswordBtn;
	private ImageView mBlurredBackground;
	/**
	 * Assigned in onStart and read by ChangePasswordTask when it logs its outcome, so the task
	 * depends on onStart having run.
	 */
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		mOldPasswordField = (EditText)findViewById(R.id.old_password_textField);
		mNewPasswordField = (EditText)findViewById(R.id.new_password_textField);
		mNewPasswordRepeatField = (EditText)findViewById(R.id.new_password_repeat_textField);
		mEditPasswordBtn = (CustomFontButton)findViewById(R.id.edit_password_btn);
		mBlurredBackground = (ImageView)findViewById(R.id.blurred_background);

		// Configura la accion del teclado para el boton done
		handleDoneKeyboardButton();

		// Taps and the keyboard's done action both end in checkPasswords.
		mEditPasswordBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				checkPasswords(v);
			}	
		});

		// The shared default blurred image is set first, then the view is handed to
		// loadUserBlurredBackground for the user's background.
		mBlurredBackground.setImageBitmap(BaseActivity.getDefaultBlurredBg());
		SlidUtils.loadUserBlurredBackground(mBlurredBackground);

		// Each field gets its own watcher, but every watcher tests all three fields, so an edit in
		// any one of them re-evaluates the button.
		mOldPasswordField.addTextChangedListener(getTextWatcher());
		mNewPasswordField.addTextChangedListener(getTextWatcher());
		mNewPasswordRepeatField.addTextChangedListener(getTextWatcher());
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
	}

	@Override
	protected void onStart(){
		super.onStart();

		//Inicia el analytics
		mTracker = ((BaseActivity)getApplication()).getTracker();
		// Screen name under which the view hit below is recorded.
		mTracker.setScreenName("slid.settings.changepasword");
		mTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onPause() {
		super.onPause();

		BaseActivity.activityPaused();
	}

	@Override
	protected void onResume(){
		super.onResume();

		BaseActivity.activityResumed();

		// Focus is set first so the delayed getCurrentFocus() calls return the old-password field;
		// the keyboard is shown after a 500 ms delay rather than at once.
		mOldPasswordField.requestFocus();
		getCurrentFocus().postDelayed(new Runnable(){
			public void run(){
				SlidUtils.showKeyboard(getCurrentFocus());
			}
		}, 500L);
	}

	public void goBack(View view){
		// Sends a full back key press, down then up, so the Activity handles it like the hardware
		// key and onBackPressed runs with its slide transition.
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
	
	protected TextWatcher getTextWatcher(){
		return new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Enables only when every field holds at least one character; for example old "a",
				// new "b" and an empty repeat field leave the button disabled.
				if(mOldPasswordField.getText().length() > 0 && mNewPasswordField.getText().length() > 0 && mNewPasswordRepeatField.getText().length() > 0){
					SlidUtils.enableButton(mEditPasswordBtn);
				} else {
					SlidUtils.disableButton(mEditPasswordBtn);
				}
			}
		};
	}
	
	/* 
	 * Adds event handlers
	 */
	private void handleDoneKeyboardButton(){
		mNewPasswordRepeatField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Acts on done only while the button reports clickable, giving the keyboard the
		        // same gate as a tap; true consumes the action, false leaves it to default
		        // handling.
		        if (actionId == EditorInfo.IME_ACTION_DONE && mEditPasswordBtn.isClickable()) {
		            checkPasswords(null);
					return true;
		        }
	        	return false;
		    }
		});
	}
	
	/*
	 * Resetea los campos password nuevo y repetir password
	 */
	private void resetNewPasswordFields(){
		mNewPasswordField.setText("");
		// Focus returns to the new-password field so both new entries are retyped; the old
		// password is kept.
		mNewPasswordField.requestFocus();
		mNewPasswordRepeatField.setText("");
	}
	
	/*
	 * Compara los campos para ver si son iguales
	 */
    private void checkPasswords(View view){
		// The match test comes first: new "x1" with repeat "x2" gives the mismatch error and keeps
		// all fields, while old, new and repeat all "x1" gives the same-password error and clears
		// the new fields.
		if(mNewPasswordField.getText().toString().equals(mNewPasswordRepeatField.getText().toString())){
			if (mOldPasswordField.getText().toString().equals(mNewPasswordField.getText().toString())){
				SlidUtils.hideKeyboard(getCurrentFocus());
				ToastNotification.showErrorMessage(getApplicationContext(), R.string.same_old_new_password);
				resetNewPasswordFields();
			} else {
				changePasswordAction(view);
			}
		} else {
			SlidUtils.hideKeyboard(getCurrentFocus());
			ToastNotification.showErrorMessage(getApplicationContext(), R.string.passwords_dont_match);
		}
	}
	/*
	 * Trata de ejecutar la tarea para realizar el cambio de password en el WebService
	 */
	private void changePasswordAction(View view){
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Si hay conexion a internet trata de ejecutar el tarea
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when no network is active, so the null test must
	    // precede isConnected.
	    if (networkInfo != null && networkInfo.isConnected()) {
	    	SlidUtils.hideKeyboard(getCurrentFocus());
	    	// Runs with no arguments; the task reads the fields itself.
	    	new ChangePasswordTask().execute();
	    } else {
	    	// Si no hay internet se le indica al usuario     	
	    	SlidUtils.hideKeyboard(getCurrentFocus());
	    	ToastNotification.showErrorMessage(getApplicationContext(), R.string.no_internet_connection);
	    }
	}
	
	/*
	 * Clase encargada de correr la tarea que hace el llamado al WebService 
	 * para hacer el cambio de password
	 */
	private class ChangePasswordTask extends AsyncTask<String, Void, SlidServerResponse>{
		
		@Override
		protected SlidServerResponse doInBackground(String... args) {
			UserDataSource uds = new UserDataSource(getApplicationContext());
			SettingsController sc = new SettingsController(getApplicationContext());
			// Runs off the main thread; the stored user id must parse as an int, and it is sent
			// with the old and new passwords as typed.
			return sc.changePasswordAction(Integer.parseInt(uds.getUserAccount().getUserId()), mOldPasswordField.getText().toString(), mNewPasswordField.getText().toString());
		}
		
		@Override
		protected void onPostExecute(SlidServerResponse result){
			UserDataSource user = new UserDataSource(getApplicationContext());
			// The numeric user id becomes the Analytics event value for both outcomes.
			int idUser = Integer.parseInt(user.getUserAccount().getUserId());
			// A negative status means failure; an empty error message falls back to a generic
			// string, otherwise the server's HTML message is shown as plain text.
			if(result.getStatus() < 0){
				if("".equals(result.getErrorMsg())){
					ToastNotification.showErrorMessage(getApplicationContext(), R.string.undefined_error);
				} else {
					ToastNotification.showErrorMessage(getApplicationContext(), Html.fromHtml(result.getErrorMsgHtml()).toString());
				}
				// Clears the new entries so they can be retyped, while the old password stays for
				// the retry.
				resetNewPasswordFields();
				
				// Guarda el evento en Analytics
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Settings")
	                                                        .setAction("settings.password.change")
	                                                        .setLabel("non-success")
	                                                        .setValue(idUser)
	                                                        .build());
			} else {
				//Lleva atras
				onBackPressed();
				
				// onBackPressed has already closed the screen with its transition; the toast uses
				// the application context rather than this Activity.
				ToastNotification.showInfoMessage(getApplicationContext(), R.string.password_changed);
				
				// Guarda el evento en Analytics
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Settings")
	                                                        .setAction("settings.password.change")
	                                                        .setLabel("success")
	                                                        .setValue(idUser)
	                                                        .build());
			}
		}
	}	
}
