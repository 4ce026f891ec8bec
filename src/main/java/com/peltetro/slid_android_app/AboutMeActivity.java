/*
 * Lets the user edit the free-text "about" entry of their stored profile, using the add-note
 * layout and its note text field. onCreate gets the analytics tracker from the application object
 * and builds the screen, filling the field from the saved profile. onResume focuses the field and
 * opens the keyboard. Tapping OK hides the keyboard, writes the text back to the profile after a
 * short delay, and closes the screen with a slide animation.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.AdaptViews;
import com.peltetro.slid_android_app.util.SlidUtils;

public class AboutMeActivity extends Activity{
	
	private TextView lblScreenTitle;
	private ImageButton mOkBtn;
	private EditText aboutMeTextField;
	private Tracker mTracker;
	/**
	 * Set on the first global layout pass, so the button is rescaled once there and not again on
	 * later layouts.
	 */
	private boolean layoutAdapted=false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_note);
		
		mTracker = ((BaseActivity) getApplication()).getTracker();
		initLayout();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		BaseActivity.activityResumed();
		aboutMeTextField.requestFocus();
	
		// The keyboard opens half a second after focus is requested, and it is shown for whichever
		// view holds focus at that moment.
		getCurrentFocus().postDelayed(new Runnable() {

			@Override
			public void run() {
				SlidUtils.showKeyboard(getCurrentFocus());

			}
		}, 500);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		BaseActivity.activityPaused();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();		
		this.overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
	}
	
	private void initLayout(){
		
		
		// The screen hit is sent inside a try, so a tracker failure is only logged and the layout
		// is still built.
		try {

			mTracker.send(new HitBuilders.AppViewBuilder().build());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		lblScreenTitle = (TextView)findViewById(R.id.lbl_screen_title);
		mOkBtn = (ImageButton)findViewById(R.id.ok_btn);
		aboutMeTextField = (EditText)findViewById(R.id.note_textField);		
		aboutMeTextField.setSingleLine(false);
		lblScreenTitle.setText(getString(R.string.escribre_sobre_ti));
		
		UserDataSource user = new UserDataSource(this);
		aboutMeTextField.setText(user.getUserProfile().getUserAbout());
		
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SlidUtils.hideKeyboard(getCurrentFocus());
				saveAboutMe();
			}
		});
		
		//Forcing layout to be adapted to ImageButton sizes
		mOkBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {			
			@Override
			public void onGlobalLayout() {
				// Once laid out, the button has its height: only the scaling is done again.
				if(!layoutAdapted) {
					layoutAdapted = true;
					new AdaptViews(AboutMeActivity.this).viewScalePx(mOkBtn, mOkBtn.getHeight(), 0);
				}
			}
		});
		
		// Scales the button right away with the height it has now. The listener above repeats this
		// once, after the first real layout pass.
		AdaptViews adaptViews = new AdaptViews(this);
		mOkBtn.setVisibility(View.VISIBLE);
		adaptViews.viewScalePx(mOkBtn, mOkBtn.getHeight(), 0);
	}
	
	private void saveAboutMe(){
		mOkBtn.postDelayed(new Runnable() {

			@Override
			public void run() {
				UserDataSource user = new UserDataSource(getApplication());
				// Text made only of whitespace is stored as an empty string. Any other text is
				// stored as typed, untrimmed, so "  hi " stays "  hi ".
				if (aboutMeTextField.getText().toString().trim().equals(""))
					user.getUserProfile().setUserAbout("");
				else
					user.getUserProfile().setUserAbout(aboutMeTextField.getText().toString());
				user.saveProfile();
				onBackPressed();
			}
		}, 500);
	}
}
