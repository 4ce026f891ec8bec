/*
 * Edits the user's postal address as two text lines, stored in the profile as one string joined by
 * a newline. onCreate wires up the fields and sets the default blurred background, then the user's
 * own. It then loads the stored address into the fields. Either the add button or the keyboard's
 * Done action on the first line saves the address. Saving writes the profile, reports RESULT_OK to
 * the caller and closes the screen.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltetro.slid_android_app.custom_widgets.CustomFontButton;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.SlidUtils;

public class AddAddressActivity extends Activity {

	private EditText mAddress1Field;
	private EditText mAddress2Field;
	private CustomFontButton mAddAddressBtn;
	private ImageView mBlurredBackground;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_address);
		
		mAddress1Field = (EditText) findViewById(R.id.address1_textField);
		mAddress2Field = (EditText) findViewById(R.id.address2_textField);
		mAddAddressBtn = (CustomFontButton) findViewById(R.id.add_address_btn);
		mBlurredBackground = (ImageView) findViewById(R.id.blurred_background);
		
		handleDoneKeyboardButton();
		
		mAddAddressBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SlidUtils.hideKeyboard(AddAddressActivity.this.getCurrentFocus());
				AddAddressActivity.this.saveAddressData();
			}
		});
		
		//default header image
		mBlurredBackground.setImageBitmap(BaseActivity.getDefaultBlurredBg());
		SlidUtils.loadUserBlurredBackground(mBlurredBackground);
		
		loadAddressData();

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();		
		this.overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		BaseActivity.activityPaused();
	}
	@Override
	public void onResume() {
		super.onResume();
		BaseActivity.activityResumed();
		// The keyboard opens on the first line, and the cursor is placed after its existing text.
		SlidUtils.showKeyboard(mAddress1Field);
		mAddress1Field.setSelection(mAddress1Field.getText().length());
	}
	
	private void loadAddressData() {
		UserDataSource uds = new UserDataSource(AddAddressActivity.this);
		// String.split drops trailing empty strings, so "Main St\n", saved with an empty second
		// line, comes back as one part and fills only the first field. More than two parts fill
		// neither field.
		String[] addresses = uds.getUserProfile().getUserAddress().split("\n");
		
		if(addresses.length == 2){
			mAddress1Field.setText(addresses[0]);
			mAddress2Field.setText(addresses[1]);
		}
		else if(addresses.length == 1)
			mAddress1Field.setText(addresses[0]);
	}
	
	private void saveAddressData() {
		String fullAddress = "";
		
		// When both lines are blank, the address is cleared. Otherwise both lines are joined as
		// typed, so "A" and "" give "A\n".
		if (mAddress1Field.getText().toString().trim().equals("") && mAddress2Field.getText().toString().trim().equals("")) {
			fullAddress = "";
		} else {
			fullAddress = mAddress1Field.getText().toString() + "\n" + mAddress2Field.getText().toString();
		}
		
		UserDataSource uds = new UserDataSource(getApplicationContext());

		uds.getUserProfile().setUserAddress(fullAddress);
		
		uds.saveProfile();

		// RESULT_OK is set before closing because AddNewFieldActivity's onActivityResult refreshes
		// the address only on that result.
		setResult(RESULT_OK);

		onBackPressed();
		
	}
	
	private void handleDoneKeyboardButton() {
		mAddress1Field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				// Done on the first line saves only while the add button is clickable. Returning
				// false for any other action leaves it to the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE && mAddAddressBtn.isClickable()) {
					AddAddressActivity.this.saveAddressData();
					handled = true;
				}
				
				return handled;
			}
		});
		
	}
}
