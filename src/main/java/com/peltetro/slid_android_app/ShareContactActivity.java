/*
 * Lets the user recommend one stored contact to another and queue that recommendation for sending.
 * onCreate reads two contact ids from the intent extras. loadData then fetches both contacts from
 * the local database, fills the recipient's card and the line naming the shared contact, and wires
 * the share button. The button does not contact the server itself: it stores a recommendation
 * operation with a JSON array payload in the local queue, starts the agenda queue and closes the
 * screen.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.peltetro.slid_android_app.custom_widgets.CustomFontButton;
import com.peltetro.slid_android_app.custom_widgets.CustomFontEditText;
import com.peltetro.slid_android_app.custom_widgets.CustomFontTextView;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.datasource.QueueDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.Contacts;
import com.peltetro.slid_android_app.queue.Queue;
import com.peltetro.slid_android_app.util.CircleTransform;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.peltetro.slid_android_app.util.ToastNotification;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;

public class ShareContactActivity extends Activity{
	
	/**
	 * Both ids arrive as strings and are parsed as integers in loadData and in the click handler;
	 * a missing extra makes parseInt throw.
	 */
	private String sharedContactId;
	private String contactId;
	private CustomFontTextView sharedContactText;
	private CustomFontTextView imageText;
	private CustomFontTextView title;
	private CustomFontTextView text;
	private ImageView linkedinStatus;
	private ImageView image;
	private CustomFontButton shareContactBtn;
    private CustomFontEditText contactMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_contact);
		
		contactMessage = (CustomFontEditText) findViewById(R.id.share_contact_message);
		imageText = (CustomFontTextView) findViewById(R.id.share_contact_item_image_text);
		title = (CustomFontTextView) findViewById(R.id.share_contact_item_title);
		text = (CustomFontTextView) findViewById(R.id.share_contact_item_text);
		image = (ImageView) findViewById(R.id.share_contact_item_image);
		linkedinStatus = (ImageView) findViewById(R.id.share_contact_item_linkedin_status);
		shareContactBtn = (CustomFontButton) findViewById(R.id.share_contact_btn);
		sharedContactText= (CustomFontTextView) findViewById(R.id.share_contact_contact_shared);
		
		sharedContactId = getIntent().getStringExtra("SHARED_CONTACT_ID");
		contactId = getIntent().getStringExtra("CONTACT_TO_SHARE_WITH_ID");
		
		loadData();
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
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
	
	private void loadData(){
		Contacts contactToShareWith;
		Contacts sharedContact;
		
		UserDataSource uds = new UserDataSource(this);
		int userId = Integer.parseInt(uds.getUserAccount().getUserId());
		
		ContactsDataSource cds = new ContactsDataSource(this);
		// The data source stays open only for the two lookups and is closed before any view is
		// filled.
		cds.open();
		contactToShareWith = cds.getContact(userId, Integer.parseInt(contactId), 4);
		sharedContact = cds.getContact(userId, Integer.parseInt(sharedContactId), 4);
		cds.close();
		
		// Formats the header string resource with the shared contact's full name.
		String aux = getResources().getString(R.string.shared_contact_text, sharedContact.getT_fullname());
		sharedContactText.setText(aux);
		
		// The first letter of the full name serves as the avatar placeholder; an empty name would
		// make substring throw.
		imageText.setText(contactToShareWith.getT_fullname().substring(0, 1));
		title.setText(contactToShareWith.getT_fullname());
		text.setText(contactToShareWith.getT_job());
		// The at string goes between job and company only when both are non-empty; with an empty
		// job the text is just the company.
		if (!contactToShareWith.getT_job().equals("") && !contactToShareWith.getT_company().equals(""))
			text.append(" " + getResources().getString(R.string.at) + " ");
		text.append(contactToShareWith.getT_company());
		// Only the connected status changes the icon; any other status keeps the layout's default
		// drawable.
		if (contactToShareWith.getI_linkedin_status() == BaseActivity.LINKEDIN_STATUS_CONNECTED)
		{
			linkedinStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_linkedin_connected));
		}
		
		// The image cache value goes in the query string, so a new cache value produces a new URL
		// and Picasso does not reuse its cached image for the old one.
		String stringURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL+
				SlidProperties.CONTROLLERS_HOST+
				SlidProperties.CONTROLLERS_ENDPOINT+
				SlidUtils.getLocale()+"/getimage/"+
				contactToShareWith.getId_user_him()+"/1?cache=" +
				contactToShareWith.getT_image_cache();
		loadImage(stringURL, image);
		
		shareContactBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Payload order is the shared contact id, then the message text; the recipient's
				// id is passed separately as the operation's target.
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(sharedContactId);
				jsonArray.put(contactMessage.getText().toString());
				
				QueueDataSource qd = new QueueDataSource(getApplication());
				qd.open();
				qd.addAgendaOperation(Integer.parseInt(new UserDataSource(getApplication()).getUserAccount().getUserId()), BaseActivity.AGENDA_OPERATION_RECOMMENDATION, 
						Integer.parseInt(contactId), jsonArray.toString(), true);
				qd.close();
				
				// The queue is started only after the operation has been written and the data
				// source closed.
				Queue q = new Queue(getApplication());
				q.startAgendaQueue();
				
				SlidUtils.hideKeyboard(getCurrentFocus());
				// The activity finishes before the toast, which uses the application context so it
				// outlives this screen.
				finish();
				ToastNotification.showInfoMessage(getApplicationContext(), R.string.recomendacion_enviada);
				overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
			}
		});
	}
	
	public void loadImage(String avatarURL, final ImageView avatar) {
		Picasso pic = Picasso.with(this);
		// The image is cropped to a circle; the view is made visible only on success, and on error
		// its visibility stays unchanged.
		pic.load(avatarURL).transform(new CircleTransform()).into(avatar, new Callback() {
		    @Override
		    public void onSuccess() {
		    	avatar.setVisibility(View.VISIBLE);
		    }
		    @Override
		    public void onError() {
		    }
		});
	}
}
