/*
 * Creates or updates the note the signed-in user keeps on one contact. The intent carries the
 * current note under "NOTE" and the contact's id under "id". The header says "add" when the note
 * is blank and "update" otherwise, in which case the field is prefilled. Half a second after the
 * button tap, saving writes the note to the local contacts store, queues a note operation for the
 * agenda and starts the queue, then closes the screen.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.peltetro.slid_android_app.custom_widgets.CustomFontButton;
import com.peltetro.slid_android_app.custom_widgets.CustomFontTextView;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.datasource.QueueDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.queue.Queue;
import com.peltetro.slid_android_app.util.SlidUtils;

public class AddNoteActivity extends Activity {

	private EditText noteTextField;
	private Integer mIdUser;
	private Integer mIdUserHim;
	private CustomFontButton mAddNoteBtn;
	private CustomFontTextView mAddNoteHeader;
	
	private final String TAG = "AddNoteActivity";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_note);
		
		initLayout();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		BaseActivity.activityResumed();
		noteTextField.requestFocus();
		// The cursor goes to the end of any prefilled note, and the keyboard opens half a second
		// later on the focused view.
		noteTextField.setSelection(noteTextField.getText().length());
	
		getCurrentFocus().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				SlidUtils.showKeyboard(getCurrentFocus());
				
			}
		}, 500);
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
	
	private void initLayout(){
		Bundle extras = getIntent().getExtras();
		String note = extras.getString("NOTE");
		try {
			// A missing id reads as 0, so a missing id or one of zero or less skips the lookup.
			// Any failure here is only logged, so the screen still opens.
			if(extras.getInt("id") > 0){
				mIdUserHim = extras.getInt("id");
				UserDataSource user = new UserDataSource(this);
				// The account id is stored as a string and parsed here. A non-numeric value throws
				// and lands in the catch below.
				mIdUser = Integer.parseInt(user.getUserAccount().getUserId());
				ContactsDataSource cds = new ContactsDataSource(this);
				cds.open();
				cds.getNote(mIdUser,mIdUserHim);
				cds.close();
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		noteTextField = (EditText)findViewById(R.id.note_textField);		
		noteTextField.setSingleLine(false);
		mAddNoteBtn = (CustomFontButton)findViewById(R.id.add_note_btn);
		mAddNoteHeader = (CustomFontTextView)findViewById(R.id.add_note_header);
		
		// A note made only of whitespace counts as empty, so the screen shows the add header with
		// an empty field.
		if(note.trim().equals("")) {
			mAddNoteHeader.setText(getString(R.string.add_note_caps));
		}
		else {
			mAddNoteHeader.setText(getString(R.string.update_note_caps));
			noteTextField.setText(note);
		}
		
		mAddNoteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// One save per screen: a second tap before it runs does nothing.
				SlidUtils.disableButton(mAddNoteBtn);
				SlidUtils.hideKeyboard(AddNoteActivity.this.getCurrentFocus());
				
				saveNote();
			}
		});
	}
	
	private void saveNote(){
		mAddNoteBtn.postDelayed(new Runnable() {

			@Override
			public void run() {
				Bundle extras = AddNoteActivity.this.getIntent().getExtras();
				if(extras != null){
					// Only a positive contact id is saved. Otherwise the screen just closes, and
					// nothing is stored or queued.
					if(extras.getInt("id") > 0){
						AddNoteActivity.this.mIdUserHim = extras.getInt("id");
						UserDataSource user = new UserDataSource(AddNoteActivity.this.getApplication());
						AddNoteActivity.this.mIdUser = Integer.parseInt(user.getUserAccount().getUserId());
						ContactsDataSource cds = new ContactsDataSource(AddNoteActivity.this.getApplication());
						cds.open();
						cds.updateNote(AddNoteActivity.this.mIdUser,AddNoteActivity.this.mIdUserHim,noteTextField.getText().toString());
						cds.close();
						QueueDataSource qds = new QueueDataSource(AddNoteActivity.this.getApplication());
						qds.open();
						// The same text written locally is queued as an agenda note operation for
						// this contact, and startAgendaQueue then starts processing the queue.
						qds.addAgendaOperation(AddNoteActivity.this.mIdUser, BaseActivity.AGENDA_OPERATION_NOTE, mIdUserHim,noteTextField.getText().toString(), true);
						qds.close();
						Queue q = new Queue(AddNoteActivity.this.getApplication());
						q.startAgendaQueue();
					}
				}
				onBackPressed();
			}
		}, 500);
	}
}
