/*
 * Abstract base for screens that take a four-part code. It shows a blurred background sized to the
 * screen, and it chains the four fields with text watchers. Typing in a field moves focus forward,
 * and emptying a field moves focus back. Subclasses supply the fourth watcher through
 * implementTextWatcher4, which is what acts on a complete code. onCreate builds and attaches all
 * four watchers before any subclass onCreate body runs. resetScreen clears the fields for another
 * attempt.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.peltetro.slid_android_app.util.SlidUtils;

public abstract class ConfirmActivity extends Activity {

	protected TextView mScreenTitle;

	protected EditText mCode1;
	protected EditText mCode2;
	protected EditText mCode3;
	protected EditText mCode4;
	protected boolean layoutAdapted = false;
	protected Tracker mTracker;

	protected ImageView mBlurredBackground;
	
	private Bitmap blurredImage;
	
	protected TextWatcher textWatcher1;
	protected TextWatcher textWatcher2;
	protected TextWatcher textWatcher3;
	protected TextWatcher textWatcher4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_singup);
		
		// The cast requires the Application object to be a BaseActivity; otherwise it throws
		// ClassCastException.
		mTracker = ((BaseActivity) getApplication()).getTracker();
		mScreenTitle = (TextView)findViewById(R.id.confirm_recover_header);
		mBlurredBackground = (ImageView)findViewById(R.id.blurred_background);

		// The image is decoded against BaseActivity's screen size, then replaced by its blurred
		// copy.
		blurredImage = SlidUtils.decodeSampledBitmapFromResource(getResources(), 
				R.drawable.welcome_img_01, BaseActivity.screenWidth, BaseActivity.screenHeight);
		blurredImage = SlidUtils.getBlurredImage(blurredImage);
		mBlurredBackground.setImageBitmap(blurredImage);
		
		mCode1 = (EditText)findViewById(R.id.code1_text);
		mCode2 = (EditText)findViewById(R.id.code2_text);
		mCode3 = (EditText)findViewById(R.id.code3_text);
		mCode4 = (EditText)findViewById(R.id.code4_text);

		// Must run before the listeners are attached below, because it creates them.
		implementTextWatchers();

		mCode1.addTextChangedListener(textWatcher1);
		mCode2.addTextChangedListener(textWatcher2);
		mCode3.addTextChangedListener(textWatcher3);
		mCode4.addTextChangedListener(textWatcher4);
		
	}
	
	/**
	 * Example: text entered in field 2 moves focus to field 3; emptying field 2 moves focus to
	 * field 1 with the cursor at its end. Field 1 keeps focus when emptied.
	 */
	private void implementTextWatchers() {
		
		textWatcher1 = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length()==0) {
					mCode1.requestFocus();
					// Puts the cursor at the end of the previous field so further deletes continue
					// there.
					mCode1.setSelection(mCode1.getText().length());
				}
				else
					mCode2.requestFocus();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};

		textWatcher2 = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length()==0) {
					mCode1.requestFocus();
					mCode1.setSelection(mCode1.getText().length());
				}
				else
					mCode3.requestFocus();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};

		textWatcher3 = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length()==0) {
					mCode2.requestFocus();
					mCode2.setSelection(mCode2.getText().length());
				}
				else
					mCode4.requestFocus();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};

		textWatcher4 = implementTextWatcher4();
	}

	/**
	 * Called from onCreate before the subclass's own onCreate code, so it must not rely on state
	 * the subclass sets there.
	 */
	protected abstract TextWatcher implementTextWatcher4();

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After 500 ms the keyboard opens for whichever view holds focus then, normally field 1.
		mCode1.requestFocus();
		
		getCurrentFocus().postDelayed(new Runnable() {
			public void run() {
				SlidUtils.showKeyboard(getCurrentFocus());
				getCurrentFocus().requestFocus();
			}
		}, 500);
	}

	public void goBack(View view){
		
		// Sending a back-key down/up pair makes goBack follow the hardware-key path, including
		// onBackPressed's slide transition.
		this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	protected void resetScreen(){
		// Watchers are detached first so clearing the fields does not trigger their focus jumps or
		// the fourth watcher's action.
		mCode1.removeTextChangedListener(textWatcher1);
		mCode2.removeTextChangedListener(textWatcher2);
		mCode3.removeTextChangedListener(textWatcher3);
		mCode4.removeTextChangedListener(textWatcher4);
		mCode1.setText("");
		mCode2.setText("");
		mCode3.setText("");
		mCode4.setText("");
		mCode1.addTextChangedListener(textWatcher1);
		mCode2.addTextChangedListener(textWatcher2);
		mCode3.addTextChangedListener(textWatcher3);
		mCode4.addTextChangedListener(textWatcher4);
		// Returns focus to field 1 for a new attempt.
		mCode1.requestFocus();
	}
}
