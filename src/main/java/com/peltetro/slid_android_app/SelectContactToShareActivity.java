/*
 * Lists the user's contacts so one can be chosen as the recipient of a shared contact. The contact
 * being shared comes from the "id" extra and is passed to the contacts query. Tapping a row
 * finishes this screen and opens ShareContactActivity with both ids as string extras.
 */
package com.peltetro.slid_android_app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peltetro.slid_android_app.adapters.ShareContactAdapter;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.Contacts;

import java.util.List;

public class SelectContactToShareActivity extends FragmentActivity {
	
	private UserDataSource user;
	private ListView selectContactList;
	protected static final String TAG = "RecommendToActivity";
	private ShareContactAdapter selectContactAdapter;
	
	private int sharedContactId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_contact_to_share);
		selectContactList = (ListView) findViewById(R.id.share_contact_list);
		user = new UserDataSource(this);
		initContactList();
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

	private void initContactList() {
		Bundle extras = getIntent().getExtras();
		// Stays 0 when there are no extras, or when "id" is missing or not positive. getInt
		// returns 0 for a missing key.
		sharedContactId = 0;
		if(extras != null) {
			if(extras.getInt("id") > 0) {
				sharedContactId = extras.getInt("id");
			}
		}
		
		ContactsDataSource cd = new ContactsDataSource(this);
		cd.open();
		// The id of the shared contact is passed to the query, and it is 0 when none was given.
		List<Contacts> contacts = cd.getContacts(
				Integer.parseInt(user.getUserAccount().getUserId()),
				4,
				"t_fullname", sharedContactId);
		cd.close();
		selectContactAdapter = new ShareContactAdapter(this, contacts);
		selectContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Contacts contact = (Contacts) selectContactAdapter.getItem(position);
				
				Intent intent = new Intent(getApplicationContext(), ShareContactActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Both ids are sent as strings. For example, sharing 12 with the picked contact 34
				// sends "12" and "34".
				intent.putExtra("SHARED_CONTACT_ID", String.valueOf(sharedContactId));
				intent.putExtra("CONTACT_TO_SHARE_WITH_ID", String.valueOf(contact.getId_user_him()));
				// Finishing first means that pressing Back on the share screen does not return to
				// this list.
				finish();
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			}
		});
		selectContactList.setAdapter(selectContactAdapter);
		selectContactList.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
	}
	
}
