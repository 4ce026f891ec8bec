/*
 * Screen where the user writes a message to one contact and queues it as a request. onCreate reads
 * the contact id from the launching intent, loads that contact from the local contacts store and
 * fills the header with name, job, company, LinkedIn state and a round avatar loaded by Picasso. A
 * text watcher enables the send button while the message field holds text and disables it when the
 * field is emptied. Both the button and the keyboard Done action end in sendRequest, which stores
 * the message in the queue store, starts the agenda queue and closes the screen.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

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

public class AskActivity extends Activity {
	private final String TAG = "RequestActivity";
	private CustomFontTextView mImageText;
	private CustomFontTextView mTitle;
	private CustomFontTextView mText;
	private CustomFontTextView mAskedContact;
	private ImageView mImage;
	private CustomFontButton mAskForBtn;
	private CustomFontEditText mAskMessage;
	private ImageView mLinkedinStatus;
	private int contactId;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_ask);	
		// Defaults to -1 when the launcher put no id extra; that value is then passed to
		// getContact unchanged.
		contactId = getIntent().getIntExtra(BaseActivity.KEY_ID, -1);
		initLayout();
	}	
    
    @Override
	public void onBackPressed() {
    	super.onBackPressed();
    	overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		// activityPaused has an empty body, so pausing changes neither the visible flag nor sound
		// listening.
		BaseActivity.activityPaused();
	} 
	@Override
	protected void onResume() {
		super.onResume();
		// Turns sound listening on only when the app was not already marked visible.
		BaseActivity.activityResumed();
	}

    private void initLayout(){
    	mAskMessage = (CustomFontEditText)findViewById(R.id.ask_message);
	
		mAskedContact = (CustomFontTextView)findViewById(R.id.ask_contact);
		
		mImageText = (CustomFontTextView)findViewById(R.id.ask_item_image_text);
		
		mImage = (ImageView)findViewById(R.id.ask_item_image);
		
		mTitle = (CustomFontTextView)findViewById(R.id.ask_item_title);
		
		mLinkedinStatus = (ImageView)findViewById(R.id.ask_item_linkedin_status);
	
		mText = (CustomFontTextView)findViewById(R.id.ask_item_text);
		
		mAskForBtn = (CustomFontButton)findViewById(R.id.ask_contact_btn);
		
		handleDoneKeyboardButton();
		
		UserDataSource user = new UserDataSource(this);
		// The stored user id is a string; parseInt throws NumberFormatException if it is not a
		// plain integer.
		int userId = Integer.parseInt(user.getUserAccount().getUserId());
		
		ContactsDataSource cds = new ContactsDataSource(this);
		cds.open();
		Contacts contact = cds.getContact(userId, contactId, 4);
		cds.close();
		
		mAskedContact.setText(this.getResources().getString(R.string.ask_to));
		// The first letter of the full name is the avatar placeholder text; an empty full name
		// makes substring throw.
		mImageText.setText(contact.getT_fullname().substring(0, 1));
		mTitle.setText(contact.getT_fullname());
		mText.setText(contact.getT_job());
		// " at " is inserted only when both job and company are non-empty: job J and company C
		// show "J at C", while an empty job shows just "C".
		if(!contact.getT_job().equals("") && !contact.getT_company().equals("")){
			mText.append(" "+ this.getResources().getString(R.string.at) +" ");
		}
		mText.append(contact.getT_company());
		
		// Only the connected status swaps the icon; every other status keeps the drawable set in
		// the layout.
		if(contact.getI_linkedin_status() == BaseActivity.LINKEDIN_STATUS_CONNECTED){
			mLinkedinStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_linkedin_connected));
		}
		
		// The contact's image cache value goes into the query string, so a new value gives a new
		// URL and Picasso, which caches by URL, fetches it again.
		String stringURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT +
				SlidUtils.getLocale() + "/getimage/" + contact.getId_user_him() + "/1?cache=" + contact.getT_image_cache();
		loadImage(stringURL, mImage);
		
		mAskForBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One request per screen: a second tap before it is sent does nothing.
				SlidUtils.disableButton(mAskForBtn);
				SlidUtils.hideKeyboard (getCurrentFocus());
				// sendRequest runs DELAY_SHOW_MESSAGE (500 ms) after the keyboard hide call, and
				// the button stays disabled meanwhile.
				mAskForBtn.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendRequest();
					}
				}, BaseActivity.DELAY_SHOW_MESSAGE);

			}
			
		});
		
		mAskMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() > 0){
					SlidUtils.enableButton(mAskForBtn);
				}
				else{
					SlidUtils.disableButton(mAskForBtn);
				}				
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {	
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
    }
    
    /**
     * The ImageView is made visible only when the download and circle transform succeed; on error
     * it stays in its layout state.
     */
    public void loadImage(String avatarURL, final ImageView avatar){ 	
     	Picasso pic = Picasso.with(this);
     	pic.load(avatarURL)
     	.transform(new CircleTransform())
     	.into(avatar, new Callback(){
     		@Override
     		public void onSuccess() {
     			avatar.setVisibility(View.VISIBLE);
     		}   	
     		@Override
     		public void onError() {   			
     		}
     	});    
    }
    
    private void handleDoneKeyboardButton(){
		mAskMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            // Done sends only while the button reports clickable, so it follows the same rule
	            // as the button; otherwise false is returned and the keyboard handles the action
	            // itself.
	            if (actionId == EditorInfo.IME_ACTION_DONE && mAskForBtn.isClickable()) {
	            	SlidUtils.hideKeyboard (getCurrentFocus());
	            	handled = true;
	            	sendRequest();
	            }
	            return handled;
	        }
	    });
    }
    
	/**
	 * Reads KEY_ID from the intent again rather than using contactId. A missing or non-positive id
	 * skips the queue, yet the screen still closes and the toast still shows.
	 */
	private void sendRequest(){
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if(extras.getInt(BaseActivity.KEY_ID) > 0){
				int mIdUserHim = extras.getInt(BaseActivity.KEY_ID);

				UserDataSource user = new UserDataSource(this);
				int mIdUser = Integer.parseInt(user.getUserAccount().getUserId());

				String params = "";
				try{
					JSONArray j = new JSONArray();
					// The message becomes a one-element JSON array: typed text hi is stored as
					// ["hi"]. If this step fails, params stays an empty string.
					j.put(mAskMessage.getText().toString());
					params = j.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}

				QueueDataSource qds = new QueueDataSource(this);
				qds.open();
				qds.addAgendaOperation(mIdUser, BaseActivity.AGENDA_OPERATION_REQUEST, mIdUserHim, params, true);
				qds.close();

				Queue q = new Queue(this);
				// Processing of the agenda queue starts only after the new operation has been
				// written and the store closed.
				q.startAgendaQueue();
			}
		}
		finish();

		// Uses the application context because the activity has just been told to finish.
		ToastNotification.showInfoMessage(getApplicationContext(), R.string.peticion_enviada);
		overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
	}
}
