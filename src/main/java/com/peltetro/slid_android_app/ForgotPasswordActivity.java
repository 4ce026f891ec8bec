/*
 * Sends a password-recovery request for the e-mail typed into the single field. The button is
 * enabled once the field is non-empty, and a tap or the keyboard's done action checks the address
 * with isEmailValid before recoverPasswordAction checks connectivity and starts
 * RecoverPasswordTask. On success the task starts FlushEmailTask, stores the returned id on the
 * user account and replaces this screen with ConfirmPasswordRecoverActivity in recover mode. On
 * failure it shows the server's message and stays here.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.peltetro.slid_android_app.controllers.GenericController;
import com.peltetro.slid_android_app.controllers.SlidServerResponse;
import com.peltetro.slid_android_app.controllers.WelcomeController;
import com.peltetro.slid_android_app.custom_widgets.CustomFontButton;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.peltetro.slid_android_app.util.ToastNotification;

/***
 * Esta clase es la encargada de Mantener la lógica para poder hacer el Recover Password
 * */

public class ForgotPasswordActivity extends Activity {
	private EditText mRecoverPasswdField;
	private CustomFontButton mRetrievePassBtn;
	private ImageView mBlurredBackground;
	private Bitmap blurredImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		
		mRecoverPasswdField = (EditText)findViewById(R.id.recover_password_field);
		mRetrievePassBtn = (CustomFontButton)findViewById(R.id.retrieve_password_btn);
		mBlurredBackground = (ImageView)findViewById(R.id.blurred_background);
		
		mRecoverPasswdField.addTextChangedListener(getTextWatcher());
		
		handleDoneKeyboardButton();
		
		// Passes the screen size from BaseActivity to the decode, then blurs the result, which
		// replaces the decoded bitmap in the same field.
		blurredImage = SlidUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.welcome_img_01, BaseActivity.screenWidth, BaseActivity.screenHeight);
		blurredImage = SlidUtils.getBlurredImage(blurredImage);
		mBlurredBackground.setImageBitmap(blurredImage);
		
		mRetrievePassBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// An invalid address never reaches the network: focus goes back to the field with
				// the cursor after the last character, the keyboard is hidden and an error toast
				// shows.
				if(SlidUtils.isEmailValid(mRecoverPasswdField.getText().toString())){
					recoverPasswordAction(v);
				} else {
					mRecoverPasswdField.requestFocus();
					mRecoverPasswdField.setSelection(mRecoverPasswdField.getText().length());
					SlidUtils.hideKeyboard(getCurrentFocus());
					ToastNotification.showErrorMessage(getApplicationContext(), R.string.error_cuenta_correo);
				}
			}	
		});
		
		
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
		Tracker t = ((BaseActivity)getApplication()).getTracker();
		// Screen name under which the view hit below is recorded.
		t.setScreenName("slid.login.forgot");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The keyboard is shown after a 500 ms delay rather than at once.
		mRecoverPasswdField.postDelayed(new Runnable(){
			public void run(){
				SlidUtils.showKeyboard(mRecoverPasswdField);
			}
		},500L);
	}
	
	public void goBack(View view){
		// A full down-then-up back key press, handled like the hardware key so onBackPressed runs
		// with its slide transition.
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
	/**
	 * Adds event handlers
	 */
	private void handleDoneKeyboardButton(){
		mRecoverPasswdField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Acts only while the button reports clickable; true consumes the done action,
		        // false leaves it to default handling.
		        if (actionId == EditorInfo.IME_ACTION_DONE && mRetrievePassBtn.isClickable()) {
		        	// The button's e-mail check comes first, as for a tap.
		        	mRetrievePassBtn.performClick();
		        	return true;
		        }
		        return false;
		    }
		});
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
				// Any non-empty text enables the button; the e-mail format is checked only when it
				// is pressed.
				if(mRecoverPasswdField.getText().length() > 0){
					SlidUtils.enableButton(mRetrievePassBtn);
				} else {
					SlidUtils.disableButton(mRetrievePassBtn);
				}
			}
		};
	}
	
	/**
	 *  Trata de ejecutar la tarea para realizar el recover password en el WebService
	 */
	private void recoverPasswordAction(View view){
		// hides keyboard
		SlidUtils.hideKeyboard(mRecoverPasswdField);
		
		// Trata de ejecutar la tarea
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// Si hay conexion a internet trata de ejecutar el tarea 
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		
	    // getActiveNetworkInfo returns null when no network is active, so the null test must
	    // precede isConnected.
	    if(networkInfo != null && networkInfo.isConnected()) {
	    	SlidUtils.hideKeyboard(getCurrentFocus());
	    	// Runs with no arguments; the task reads the field itself.
	    	new RecoverPasswordTask().execute();
		} else {
			// Si no hay internet se le indica al usuario
			SlidUtils.hideKeyboard(getCurrentFocus());
			ToastNotification.showErrorMessage(getApplicationContext(), R.string.no_internet_connection);
		}
	}
	
	/**
	 * Clase encargada de correr la tarea que hace el llamado al WebService para
	 * hacer el recover password
	 */
	private class RecoverPasswordTask extends AsyncTask<String, Void, SlidServerResponse>{		
		@Override
		protected SlidServerResponse doInBackground(String... params) {
			WelcomeController wc = new WelcomeController(getApplicationContext());
			// Runs off the main thread and sends the field's text as typed.
			return wc.recoverPasswordAction(mRecoverPasswdField.getText().toString());
		}
		
		@Override
		protected void onPostExecute(SlidServerResponse result){
			// A negative status means failure; an empty error message falls back to a generic
			// string, otherwise the server's HTML message is shown as plain text.
			if(result.getStatus() < 0){
				// muestra mensaje de error si ocurre alguno en el servicio
				if("".equals(result.getErrorMsg())){
					ToastNotification.showErrorMessage(getApplicationContext(), R.string.undefined_error);
				} else {
					ToastNotification.showErrorMessage(getApplicationContext(), Html.fromHtml(result.getErrorMsgHtml()).toString());
				}
			} else {
				// Started without waiting for its result; its onPostExecute is empty.
				new FlushEmailTask().execute();
				
				// The server's "id" value is taken as a String and kept as the account's booking.
				String id_booking = (String) result.getUserValue("id");
				
				// Guarda en la base de datos el booking devuelto
				UserDataSource uds = new UserDataSource(getApplicationContext());
				// The id is set on the account object, then saveAccount is called to store it
				// before the screen changes.
				uds.getUserAccount().setUserBooking(id_booking);
				uds.saveAccount();
				
				// Lleva a la pagina de confirmacion del proceso
				Intent intent = new Intent(getApplicationContext(), ConfirmPasswordRecoverActivity.class);
				// CLEAR_TOP with finish() means back from the confirmation screen does not return
				// here; CONFIRM_TYPE "recover" names this flow to the next screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("CONFIRM_TYPE", "recover");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				finish();
			}
		}
	}

	
	/**
	 * Calls GenericController's flushEmailSpool in the background after a successful recovery
	 * request; the response is returned but not acted on.
	 */
	private class FlushEmailTask extends AsyncTask<String, Void, SlidServerResponse>{		
		@Override
		protected SlidServerResponse doInBackground(String... params) {
			GenericController gc = new GenericController(getApplicationContext());
			return gc.flushEmailSpool();
		}
		
		@Override
		protected void onPostExecute(SlidServerResponse result){
			
		}	
	}
}
