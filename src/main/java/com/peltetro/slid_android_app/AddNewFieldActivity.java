/*
 * Shows the user's profile fields in an editable list and saves them back to the profile. loadData
 * builds a ListViewEditTextAdapter from the stored fields. The add button takes the edited values
 * from that adapter, saves the profile and closes the screen. When AddAddressActivity returns
 * RESULT_OK, the address row is refreshed from the newly saved profile.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.peltetro.slid_android_app.adapters.ListViewEditTextAdapter;
import com.peltetro.slid_android_app.custom_widgets.CustomFontButton;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.Field;
import com.peltetro.slid_android_app.database.entities.UserProfile;
import com.peltetro.slid_android_app.util.SlidUtils;

import java.util.ArrayList;

public class AddNewFieldActivity extends Activity {
	
	private ListViewEditTextAdapter listAdapter;
	private ListView mListFields;
	private CustomFontButton mAddFieldBtn;
	private ImageView blurredBackground;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_new_field);
		mListFields = (ListView) findViewById(R.id.add_new_field_list);
		mAddFieldBtn = (CustomFontButton) findViewById(R.id.add_field_btn);
		blurredBackground = (ImageView) findViewById(R.id.blurred_background);
		
		mAddFieldBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Focus is taken off the row being edited before the adapter's data is read. The
				// two checks cover the cases where there is no focused view or no focused row.
				if(AddNewFieldActivity.this.getCurrentFocus() != null &&
				   AddNewFieldActivity.this.mListFields.getFocusedChild() != null)
					AddNewFieldActivity.this.mListFields.getFocusedChild().clearFocus();
				
				AddNewFieldActivity.this.saveUserData();
				
				SlidUtils.hideKeyboard(AddNewFieldActivity.this.getCurrentFocus());
				AddNewFieldActivity.this.onBackPressed();
			}
		});
		
		//default header image
		blurredBackground.setImageBitmap(BaseActivity.getDefaultBlurredBg());
		SlidUtils.loadUserBlurredBackground(blurredBackground);
		
		loadData();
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
	}
	
	@Override
	public void onBackPressed() {
		// Calls finish as well as the default back handling, then applies the slide-out
		// transition.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is the one AddAddressActivity is started with for a result. The address
		// row of the adapter is updated with the new address.
		if (resultCode == Activity.RESULT_OK && requestCode == BaseActivity.ADDRESS_ACTIVITY_REQUEST) {
			//update address displayed value after coming back from AddAddressActivity
			UserDataSource uds = new UserDataSource(AddNewFieldActivity.this);
			String fullAddress = uds.getUserProfile().getUserAddress();
			
			listAdapter.getItemByType(Field.FIELD_ADDRESS).setData(fullAddress);
			// Setting the same adapter again makes the list redraw its rows, now with the updated
			// address.
			mListFields.setAdapter(listAdapter);
		}
	}
	
	private void loadData(){
		UserDataSource user = new UserDataSource(AddNewFieldActivity.this);
		ArrayList<Field> arrayListFields = user.getUserProfile().getUserFields(true);
		listAdapter = new ListViewEditTextAdapter(arrayListFields, AddNewFieldActivity.this);
		mListFields.setAdapter(listAdapter);
	}
	
	/**
	 * Reads the adapter the list currently shows, which is the listAdapter set in loadData or
	 * onActivityResult. The field list it returns is handed to saveUserFields, and then the
	 * profile is saved.
	 */
	private void saveUserData(){
		UserDataSource user = new UserDataSource(AddNewFieldActivity.this);		
		UserProfile userProfile = user.getUserProfile();
		ListViewEditTextAdapter adapter = (ListViewEditTextAdapter) mListFields.getAdapter();
		ArrayList<Field> userData = adapter.getUserUpdatedData();
		userProfile.saveUserFields(userData);
		
		user.saveProfile();
	}

}
