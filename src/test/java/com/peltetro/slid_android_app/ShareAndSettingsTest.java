/*
 * Drives the share section and the settings list through clicks, then checks what left the app:
 * the intents started, the toasts, the clipboard, the local user account and the server's replies.
 * Each test starts from a new account and its main screen; drawer entry 4 opens the share section
 * and entry 5 the settings, whose rows are picked by position. When a setting starts an activity,
 * waitForStart returns the intent and Robolectric builds that activity from it, because a started
 * intent is only recorded, not run.
 */
package com.peltetro.slid_android_app;

import static com.peltetro.slid_android_app.TestSupport.app;
import static com.peltetro.slid_android_app.TestSupport.call;
import static com.peltetro.slid_android_app.TestSupport.cardOnServer;
import static com.peltetro.slid_android_app.TestSupport.mainScreen;
import static com.peltetro.slid_android_app.TestSupport.newAccount;
import static com.peltetro.slid_android_app.TestSupport.openDrawerEntry;
import static com.peltetro.slid_android_app.TestSupport.signIn;
import static com.peltetro.slid_android_app.TestSupport.status;
import static com.peltetro.slid_android_app.TestSupport.string;
import static com.peltetro.slid_android_app.TestSupport.toast;
import static com.peltetro.slid_android_app.TestSupport.type;
import static com.peltetro.slid_android_app.TestSupport.waitFor;
import static com.peltetro.slid_android_app.TestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.peltetro.slid_android_app.TestSupport.Account;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Sharing my card, and the settings. */
public class ShareAndSettingsTest extends AppTestCase {

	/** The share section, once the sync has brought the card's permalink. */
	private static MainActivity shareSection(Account account) {
		// Entry 4 is found by its place in the drawer, so a change to the drawer's order moves
		// every share test to another section.
		MainActivity activity = mainScreen(account);
		openDrawerEntry(activity, 4);
		return activity;
	}

	@Test
	public void theCardIsSharedThroughTheAppsThatAreInstalled() throws Exception {
		Account ann = newAccount("Ann");
		// Registers one activity that takes a plain text ACTION_SEND, so the Twitter button
		// resolves to it while WhatsApp and Facebook find nothing.
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("text/plain");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(twitter);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(twitter, send);
		MainActivity activity = shareSection(ann);
		// The expected link is built from the user hash stored locally after sign in, so it
		// follows whatever hash this account got.
		String permalink = "http://share.example/" + new UserDataSource(app()).getUserAccount().getUserHash();

		activity.findViewById(R.id.share_card_share_twitter).performClick();
		// getNextStartedActivity takes the recorded intent off the list, so this one is checked
		// before the next click.
		Intent tweet = shadowOf(activity).getNextStartedActivity();
		assertEquals(twitter, tweet.getComponent());
		assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).contains(permalink));

		activity.findViewById(R.id.share_card_share_whatsapp).performClick();
		// WhatsApp's message is a string resource and Facebook's is compared as literal text, so
		// changing either one means changing it here.
		assertEquals(string(R.string.whatsapp_not_installed), toast());
		activity.findViewById(R.id.share_card_share_facebook).performClick();
		assertEquals("Facebook app isn't found", toast());
	}

	@Test
	public void theCardIsSharedByEmail() throws Exception {
		MainActivity activity = shareSection(newAccount("Ann"));
		activity.findViewById(R.id.share_card_share_email).performClick();
		// The email button starts a chooser; the mail intent itself is carried in the chooser's
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject is built from the account's name, Ann, which newAccount was given.
		assertEquals("Ann's card", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("http://share.example/"));
	}

	@Test
	public void thePermalinkIsCopied() throws Exception {
		MainActivity activity = shareSection(newAccount("Ann"));
		activity.findViewById(R.id.share_card_permalink).performClick();
		// The copied link is read back as the first item of the primary clip.
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://share.example/" + new UserDataSource(app()).getUserAccount().getUserHash(),
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/**
	 * Row must already be drawn as a child of the list; view, position and id are all given as
	 * row. Rows used here: 0 feedback, 1 bug report, 2 password, 3 private mode.
	 */
	private static void openSetting(MainActivity activity, int row) {
		openDrawerEntry(activity, 5);
		ListView settings = (ListView) activity.findViewById(R.id.listViewSettings);
		settings.performItemClick(settings.getChildAt(row), row, row);
	}

	@Test
	public void feedbackIsSent() throws Exception {
		MainActivity activity = mainScreen(newAccount("Ann"));
		openSetting(activity, 0);
		// Building the activity from the started intent gives it the same extras the setting put
		// in.
		Intent intent = waitForStart(activity, SendFeedbackActivity.class);
		SendFeedbackActivity feedback = Robolectric.buildActivity(SendFeedbackActivity.class, intent).setup().get();
		type(feedback, R.id.note_textField, "Great app");
		feedback.findViewById(R.id.add_note_btn).performClick();
		// Checking the toast only makes sense after the activity finishes, so the test waits for
		// isFinishing first.
		waitFor("the answer", () -> feedback.isFinishing());
		assertEquals(string(R.string.settings_messages), toast());
	}

	@Test
	public void aBugIsReported() throws Exception {
		MainActivity activity = mainScreen(newAccount("Ann"));
		openSetting(activity, 1);
		Intent intent = waitForStart(activity, ReportBugActivity.class);
		ReportBugActivity report = Robolectric.buildActivity(ReportBugActivity.class, intent).setup().get();
		type(report, R.id.note_textField, "The map is blank");
		report.findViewById(R.id.add_note_btn).performClick();
		waitFor("the answer", () -> report.isFinishing());
		assertEquals(string(R.string.settings_messages), toast());
	}

	@Test
	public void thePasswordIsChanged() throws Exception {
		Account ann = newAccount("Ann");
		MainActivity activity = mainScreen(ann);
		openSetting(activity, 2);
		Intent intent = waitForStart(activity, EditPasswordActivity.class);
		EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class, intent).setup().get();
		type(edit, R.id.old_password_textField, ann.password);
		type(edit, R.id.new_password_textField, "newpass2");
		type(edit, R.id.new_password_repeat_textField, "newpass2");
		edit.findViewById(R.id.edit_password_btn).performClick();
		waitFor("the answer", () -> edit.isFinishing());
		assertEquals(string(R.string.password_changed), toast());
		// A new login with the new password must return status 1, which shows the change reached
		// the server and not only the screen.
		assertEquals(1, status(call("POST", "/login", "email=" + ann.email + "&password=newpass2", null)));
	}

	@Test
	public void privateModeHidesTheCard() throws Exception {
		Account ann = newAccount("Ann");
		MainActivity activity = mainScreen(ann);
		openDrawerEntry(activity, 5);
		ListView settings = (ListView) activity.findViewById(R.id.listViewSettings);
		((CompoundButton) settings.getChildAt(3).findViewById(R.id.private_card_switch)).setChecked(true);
		// the rows drawn again keep it
		((android.widget.BaseAdapter) settings.getAdapter()).notifyDataSetChanged();
		// After notifyDataSetChanged the list must be laid out again to draw its rows; without
		// this the child at row 3 would still be the view that was toggled, and the check below
		// would prove nothing.
		ShadowLooperHelper.layout(settings);
		assertTrue(((CompoundButton) settings.getChildAt(3).findViewById(R.id.private_card_switch)).isChecked());

		// The flag is checked in the local account straight away, but on the server the card's
		// private field only turns to "1" after the update is sent, hence the wait.
		assertTrue(new UserDataSource(activity).getUserAccount().isUserPrivate());
		waitFor("the card private on the server", () -> cardOnServer(ann).getString("private").equals("1"));
	}

	@Test
	public void logOutForgetsTheUser() throws Exception {
		MainActivity activity = mainScreen(newAccount("Ann"));
		openDrawerEntry(activity, 5);
		activity.findViewById(R.id.logout_btn).performClick();

		// Logging out starts the welcome screen and finishes this one; the stored session is
		// cleared and the UserProfile file is deleted.
		waitForStart(activity, WelcomeActivity.class);
		assertTrue(activity.isFinishing());
		assertFalse(BaseActivity.isActivityVisible());
		assertEquals("", new UserDataSource(app()).getUserAccount().getUserSession());
		assertFalse(new java.io.File(app().getFilesDir(), "UserProfile").exists());
	}

	@Test
	public void settingsCheckWhatIsTyped() throws Exception {
		// Only signs in, with no main screen; the activities below are built directly, with no
		// starting intent.
		signIn(newAccount("Ann"));
		// passwords that don't match
		EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class).setup().get();
		type(edit, R.id.old_password_textField, "secret1");
		type(edit, R.id.new_password_textField, "newpass2");
		type(edit, R.id.new_password_repeat_textField, "newpass3");
		edit.findViewById(R.id.edit_password_btn).performClick();
		assertEquals(string(R.string.passwords_dont_match), toast());

		// an empty message keeps the button off
		SendFeedbackActivity feedback = Robolectric.buildActivity(SendFeedbackActivity.class).setup().get();
		type(feedback, R.id.note_textField, "x");
		type(feedback, R.id.note_textField, "");
		// Typing and then clearing the field checks that the button goes back to not clickable,
		// not just that it starts that way.
		assertFalse(feedback.findViewById(R.id.add_note_btn).isClickable());

		// no network
		TestSupport.setOnline(false);
		type(feedback, R.id.note_textField, "Great app");
		feedback.findViewById(R.id.add_note_btn).performClick();
		assertEquals(string(R.string.no_internet_connection), toast());
		// When offline the send is refused straight away: the no-connection toast shows and the
		// activity stays open.
		assertFalse(feedback.isFinishing());
	}
}
