/*
 * Tests of ContactCardActivity and the screens reached from it: showing the fields, starting an
 * app for a field, notes, export to the phone's contacts, asking, recommending, adding a card sent
 * by e-mail, and LinkedIn invitations. annHoldsBob puts Bob's full card on the server and into
 * Ann's collection. card then builds the activity from an extraJson of the given type plus extra
 * JSON members, and lays out its field list. Results are read back locally through stored, which
 * reads Ann's row for Bob of a given type, and on the server through slidOnServer and
 * lastMessageOnServer. PhoneContacts is registered as the contacts provider only in the export
 * test.
 */
package com.peltetro.slid_android_app;

import static com.peltetro.slid_android_app.TestSupport.addContactRow;
import static com.peltetro.slid_android_app.TestSupport.addToCollection;
import static com.peltetro.slid_android_app.TestSupport.app;
import static com.peltetro.slid_android_app.TestSupport.call;
import static com.peltetro.slid_android_app.TestSupport.messagesOnServer;
import static com.peltetro.slid_android_app.TestSupport.newAccount;
import static com.peltetro.slid_android_app.TestSupport.signIn;
import static com.peltetro.slid_android_app.TestSupport.slidOnServer;
import static com.peltetro.slid_android_app.TestSupport.type;
import static com.peltetro.slid_android_app.TestSupport.waitFor;
import static com.peltetro.slid_android_app.TestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltetro.slid_android_app.TestSupport.Account;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.entities.Contacts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A contact's card and what can be done from it. */
public class ContactCardTest extends AppTestCase {

	/**
	 * Instance fields, since JUnit makes a new test object for each test. They are set either by
	 * annHoldsBob or by the test itself.
	 */
	private Account ann, bob;

	/** Ann holds Bob's card, with his phone, e-mail and address; the device is Ann's. */
	private void annHoldsBob() throws Exception {
		ann = newAccount("Ann");
		bob = newAccount("Bob");
		// The form body is URL-encoded: %20 is a space, %40 an at sign, and %5B%5D an empty JSON
		// array sent as order.
		call("POST", "/cardsync", "id=" + bob.id + "&name=Bob%20Brown&position=Chemist&company=Acme&mobile=600100200"
				+ "&email=bob%40acme.example&address=1%20Main%20Street&order=%5B%5D", bob.cookie);
		signIn(ann);
		addToCollection(ann, bob);
	}

	private ContactCardActivity card(int type, String extra) throws Exception {
		// extra is the inside of a JSON object, so "" gives {} and a member list such as
		// "notification_type":5 is wrapped in braces. The ids and the type are put in afterwards,
		// so they replace any same keys in extra.
		JSONObject json = new JSONObject("{" + extra + "}").put("id_user", ann.id).put("id_user_him", bob.id).put("type", type);
		Intent intent = new Intent(app(), ContactCardActivity.class).putExtra("extraJson", json.toString());
		ContactCardActivity activity = Robolectric.buildActivity(ContactCardActivity.class, intent).setup().get();
		// Laying out the field list creates its rows, which fieldRow then reads by child index.
		ShadowLooperHelper.layout(activity.findViewById(R.id.contact_field_list));
		return activity;
	}

	private Contacts stored(int type) {
		ContactsDataSource cds = new ContactsDataSource(app());
		cds.open();
		Contacts contact = cds.getContact(ann.id, bob.id, type);
		cds.close();
		return contact;
	}

	private static TextView fieldRow(Activity activity, int position) {
		ListView fields = (ListView) activity.findViewById(R.id.contact_field_list);
		// The header views come first among the children, so position 0 is the first field after
		// them. This needs the rows laid out and on screen.
		return (TextView) fields.getChildAt(fields.getHeaderViewsCount() + position).findViewById(R.id.lbl_field_text);
	}

	private static JSONObject lastMessageOnServer(Account account) throws Exception {
		JSONArray messages = messagesOnServer(account);
		// Takes the notification object of the last element. If the account has no messages, the
		// index is -1 and getJSONObject throws JSONException.
		return messages.getJSONObject(messages.length() - 1).getJSONObject("notification");
	}

	@Test
	public void theCardShowsTheContact() throws Exception {
		annHoldsBob();
		// Type 4 with no extra members opens Bob's card as one Ann holds, which must show his name
		// and job, his address and the card buttons.
		ContactCardActivity activity = card(4, "");
		assertEquals("Bob Brown", ((TextView) activity.findViewById(R.id.contact_name)).getText().toString());
		assertEquals("Chemist", ((TextView) activity.findViewById(R.id.contact_job)).getText().toString());
		ListView fields = (ListView) activity.findViewById(R.id.contact_field_list);
		// mobile (call, SMS, WhatsApp) and e-mail, between the card and the address map
		assertEquals(1 + 4 + 1, fields.getCount());
		assertEquals("1 Main Street", ((TextView) activity.findViewById(R.id.addressText)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.contact_card_buttons).getVisibility());
	}

	@Test
	public void aFieldStartsTheAppThatActsOnIt() throws Exception {
		annHoldsBob();
		// Only an activity for ACTION_CALL on tel URIs is registered in the package manager. The
		// call row must therefore start it with Bob's number, and the SMS row must start nothing.
		ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Call");
		IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
		call.addCategory(Intent.CATEGORY_DEFAULT);
		call.addDataScheme("tel");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(dialer);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(dialer, call);
		ContactCardActivity activity = card(4, "");

		fieldRow(activity, 0).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, started.getAction());
		assertEquals("tel:600100200", started.getDataString());
		// no app takes an SMS here
		fieldRow(activity, 1).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aPrivateNoteIsKeptOnTheCard() throws Exception {
		annHoldsBob();
		ContactCardActivity activity = card(4, "");
		activity.findViewById(R.id.contact_card_note).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.notesContainer).getVisibility());
		// The typed text has spaces at both ends and an inner line break. The stored note must be
		// trimmed at the ends but keep the break.
		type(activity, R.id.notes_content, "  Møtt på Nor-Fishing\nSpør om prosjektet ");
		// Going back is what stores the note, both on the type 4 row and on the server.
		activity.onBackPressed();

		String note = "Møtt på Nor-Fishing\nSpør om prosjektet";
		assertEquals(note, stored(4).getT_note());
		waitFor("the note on the server", () -> slidOnServer(ann, bob).getString("t_note").equals(note));

		// a recommendation of Bob shows its comments there, and they are not his note
		addContactRow(ann.id, bob.id, "Bob", 2, 0);
		// A type 2 card opened with notification_type 3 shows the comments in the notes field.
		// Going back from it must leave the note on the type 4 row as it was.
		ContactCardActivity recommended = card(2, "\"notification_type\":3,\"comments\":\"He knows chemistry\"");
		assertEquals("He knows chemistry", ((TextView) recommended.findViewById(R.id.notes_content)).getText().toString());
		recommended.onBackPressed();
		assertEquals(note, stored(4).getT_note());
	}

	@Test
	public void theNoteScreenStoresTheNote() throws Exception {
		annHoldsBob();
		// AddNoteActivity starts with an empty NOTE and Bob's id. Its button must store the typed
		// note on Ann's type 4 row for Bob and send it to the server.
		Intent intent = new Intent(app(), AddNoteActivity.class).putExtra("NOTE", "").putExtra("id", bob.id);
		AddNoteActivity activity = Robolectric.buildActivity(AddNoteActivity.class, intent).setup().get();
		type(activity, R.id.note_textField, "call back in May");
		activity.findViewById(R.id.add_note_btn).performClick();
		// Moves the main looper clock on by 600 ms, so anything the click posted with a delay runs
		// before the checks.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

		assertEquals("call back in May", stored(4).getT_note());
		waitFor("the note on the server", () -> slidOnServer(ann, bob).getString("t_note").equals("call back in May"));
	}

	/** The phone's contacts, as far as the export reads them: the raw contact of contact 5 is 17. */
	public static class PhoneContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Only the raw contact id column is returned. The row with id 17 is added only for the
			// RawContacts URI with 5 as the first selection argument; any other query gets an
			// empty cursor.
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.RawContacts._ID});
			if (uri.equals(ContactsContract.RawContacts.CONTENT_URI) && "5".equals(args[0]))
				cursor.addRow(new Object[] {17L});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are ignored: insert returns null, and delete and update report zero rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void theContactIsExportedToThePhone() throws Exception {
		annHoldsBob();
		// Registers PhoneContacts under the contacts authority, so the app's raw contact lookup
		// reaches it.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		ContactCardActivity activity = card(4, "");
		// The sync button opens a dialog, and its positive button must start ACTION_INSERT for a
		// result, carrying Bob's name.
		activity.findViewById(R.id.contact_card_btn_sync).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_INSERT, editor.getAction());
		assertEquals("Bob Brown", editor.getStringExtra(ContactsContract.Intents.Insert.NAME));
		// The result URI ends in contact id 5, which the provider maps to raw contact 17. That 17
		// must be stored as the agenda reference and also reach the server.
		shadowOf(activity).receiveResult(editor, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/lookup/abc/5")));

		assertEquals(17, stored(4).getI_agendaref());
		waitFor("the phone reference on the server", () -> slidOnServer(ann, bob).getString("i_agendaref").equals("17"));
	}

	@Test
	public void aContactIsAskedSomething() throws Exception {
		annHoldsBob();
		// AskActivity is opened for Bob. Sending the typed question must finish the activity and
		// leave Bob a newest message of type 18 with the text as its comments.
		AskActivity activity = Robolectric.buildActivity(AskActivity.class,
				new Intent(app(), AskActivity.class).putExtra("id", bob.id)).setup().get();
		type(activity, R.id.ask_message, "Free on Monday?");
		activity.findViewById(R.id.ask_contact_btn).performClick();
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

		assertTrue(activity.isFinishing());
		waitFor("bob's message", () -> {
			JSONObject n = lastMessageOnServer(bob);
			return n.getString("i_type").equals("18") && n.getString("t_comments").equals("Free on Monday?");
		});
	}

	@Test
	public void aContactIsRecommendedToAnother() throws Exception {
		annHoldsBob();
		Account zoe = newAccount("Zoe");
		// Zoe is the only other card Ann holds, so the share list for Bob has exactly one row.
		addToCollection(ann, zoe);
		SelectContactToShareActivity select = Robolectric.buildActivity(SelectContactToShareActivity.class,
				new Intent(app(), SelectContactToShareActivity.class).putExtra("id", bob.id)).setup().get();
		ListView list = (ListView) select.findViewById(R.id.share_contact_list);
		ShadowLooperHelper.layout(list);
		assertEquals(1, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = waitForStart(select, ShareContactActivity.class);

		// ShareContactActivity is built from the intent the selection screen started. Sending must
		// give Zoe a type 3 message whose tbl_users_id_user_who is Bob's id.
		ShareContactActivity share = Robolectric.buildActivity(ShareContactActivity.class, intent).setup().get();
		type(share, R.id.share_contact_message, "He knows chemistry");
		share.findViewById(R.id.share_contact_btn).performClick();
		waitFor("zoe's message", () -> {
			JSONObject n = lastMessageOnServer(zoe);
			return n.getString("i_type").equals("3") && n.getString("tbl_users_id_user_who").equals(String.valueOf(bob.id));
		});
	}

	@Test
	public void theContactsToShareWithShowWhereverTheListStarts() throws Exception {
		ann = newAccount("Ann");
		signIn(ann);
		// Thirty local rows, Contact 00 to Contact 29, with ids 1000 to 1029. Only id 1000, the
		// first row, gets LinkedIn status 3.
		for (int i = 0; i < 30; i++)
			addContactRow(ann.id, 1000 + i, String.format("Contact %02d", i), 4, 0);
		ContactsDataSource cds = new ContactsDataSource(app());
		cds.open();
		cds.setContactLinkedinStatus(1000, 3);
		cds.close();
		SelectContactToShareActivity select = Robolectric.buildActivity(SelectContactToShareActivity.class,
				new Intent(app(), SelectContactToShareActivity.class).putExtra("id", 999)).setup().get();
		ListView list = (ListView) select.findViewById(R.id.share_contact_list);
		ShadowLooper.idleMainLooper();
		// Measured and laid out by hand at 720 by 800, so the list creates only the rows that fit,
		// which is fewer than 25. The first row must show the connected icon.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 800);
		assertTrue(list.getLastVisiblePosition() < 25);
		assertEquals(R.drawable.ic_linkedin_connected, shadowOf(((android.widget.ImageView) list.getChildAt(0)
				.findViewById(R.id.share_contact_item_linkedin_status)).getDrawable()).getCreatedFromResId());

		// Jumps to 25 and then back to 13, measuring and laying out each time, so rows already
		// drawn are reused for other positions.
		for (int position : new int[] {25, 13}) {
			list.setSelection(position);
			list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 720, 800);
		}
		assertTrue(list.getFirstVisiblePosition() > 0);
		// Each visible row must show the name for its own position and the not-connected icon, so
		// a reused row does not keep the first row's name or icon.
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals(String.format("Contact %02d", list.getFirstVisiblePosition() + i),
					((TextView) list.getChildAt(i).findViewById(R.id.share_contact_item_title)).getText().toString());
			android.widget.ImageView linkedin = list.getChildAt(i).findViewById(R.id.share_contact_item_linkedin_status);
			assertEquals(R.drawable.ic_linkedin_not_connected, shadowOf(linkedin.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void aCardSentByEmailIsAddedBothWays() throws Exception {
		ann = newAccount("Ann");
		bob = newAccount("Bob");
		signIn(ann);
		addContactRow(ann.id, bob.id, "Bob", 2, 0);
		// A type 2 card opened with notification_type 5 must offer the add button. The click must
		// store a type 4 row, and the server must hold the connection in both directions.
		ContactCardActivity activity = card(2, "\"notification_type\":5");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_add_contact_container).getVisibility());
		activity.findViewById(R.id.btn_add_contact).performClick();

		assertNotNull(stored(4));
		waitFor("both cards on the server", () -> slidOnServer(ann, bob) != null && slidOnServer(bob, ann) != null);
	}

	@Test
	public void aContactIsInvitedOnLinkedIn() throws Exception {
		annHoldsBob();
		// Ann's account is connected to LinkedIn first
		JSONObject connect = TestSupport.data(call("GET", "/connecttolinkedin", null, ann.cookie));
		// Using \A as the Scanner delimiter makes the whole stream a single token, so next()
		// returns the full page.
		String page = new java.util.Scanner(new java.net.URL(connect.getJSONObject("container").getString("linkedinurl"))
				.openStream(), "UTF-8").useDelimiter("\\A").next();
		java.util.regex.Matcher state = java.util.regex.Pattern.compile("name=\"state\" value=\"([^\"]+)\"").matcher(page);
		java.util.regex.Matcher code = java.util.regex.Pattern.compile("name=\"code\" value=\"([^\"]+)\"").matcher(page);
		// Both patterns must match before group(1) is read, since group throws when no match was
		// found.
		assertTrue(state.find() && code.find());
		call("GET", "/linkedin/callback?identity=ann@li.example&state=" + state.group(1) + "&code=" + code.group(1), null, null);

		ContactCardActivity activity = card(4, "");
		// With Ann's account connected, the invite must show the pending state, set the local
		// status to 2 and leave Bob a message of type 11.
		activity.findViewById(R.id.btn_connect_on_linkedin).performClick();
		View pending = activity.findViewById(R.id.btn_pending_linkedin_container);
		waitFor("the pending invitation", () -> pending.getVisibility() == View.VISIBLE);
		assertEquals(2, stored(4).getI_linkedin_status());
		assertEquals("11", lastMessageOnServer(bob).getString("i_type"));
	}

	@Test
	public void theCardChecksWhatCanBeDone() throws Exception {
		annHoldsBob();
		// a contact already held is not offered to be added, opened from one of his messages
		addContactRow(ann.id, bob.id, "Bob", 2, 0);
		// A contact already held, opened from a type 6 message, must not be offered the add
		// button.
		ContactCardActivity held = card(2, "\"notification_type\":6");
		assertEquals(View.GONE, held.findViewById(R.id.btn_add_contact_container).getVisibility());

		// an empty question keeps the button off
		AskActivity ask = Robolectric.buildActivity(AskActivity.class,
				new Intent(app(), AskActivity.class).putExtra("id", bob.id)).setup().get();
		// Typing x and then clearing it makes the text change twice, so the button is checked
		// after the text has become empty again.
		type(ask, R.id.ask_message, "x");
		type(ask, R.id.ask_message, "");
		assertFalse(ask.findViewById(R.id.ask_contact_btn).isClickable());

		// an account without LinkedIn is sent to connect it first
		ContactCardActivity activity = card(4, "");
		// Ann's account is not connected in this test, so the invite must start
		// LoginWithLinkedInActivity with the connect extra set to 2 rather than send anything.
		activity.findViewById(R.id.btn_connect_on_linkedin).performClick();
		Intent connect = waitForStart(activity, LoginWithLinkedInActivity.class);
		assertEquals(2, connect.getIntExtra("com.peltetro.EXTRA_LINKEDIN_CONNECT", 0));
	}
}
