/*
 * Covers the drawer and the user's own card. Each test signs an account in, opens the card through
 * drawer entry 0, edits it, and saves through the action_save menu item. It then checks the local
 * UserDataSource and, through cardOnServer or imageOnServer, the server. Profile and image values
 * are seeded in UserDataSource before the card is opened, because the card screen shows what is
 * stored. Image tests share pickAndCrop, which walks the chooser dialog, the pick result and the
 * crop dialog in that order.
 */
package com.peltetro.slid_android_app;

import static com.peltetro.slid_android_app.TestSupport.app;
import static com.peltetro.slid_android_app.TestSupport.cardOnServer;
import static com.peltetro.slid_android_app.TestSupport.imageOnServer;
import static com.peltetro.slid_android_app.TestSupport.mainScreen;
import static com.peltetro.slid_android_app.TestSupport.newAccount;
import static com.peltetro.slid_android_app.TestSupport.openDrawerEntry;
import static com.peltetro.slid_android_app.TestSupport.picture;
import static com.peltetro.slid_android_app.TestSupport.signIn;
import static com.peltetro.slid_android_app.TestSupport.type;
import static com.peltetro.slid_android_app.TestSupport.waitFor;
import static com.peltetro.slid_android_app.TestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltetro.slid_android_app.TestSupport.Account;
import com.peltetro.slid_android_app.database.datasource.NotificationsDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The drawer, and the user's own card. */
public class MyCardTest extends AppTestCase {

	/**
	 * The fragment currently in the content frame, whose tag names the drawer section.
	 */
	private static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void theDrawerOpensEachSection() throws Exception {
		Account ann = newAccount("Ann");
		Account bob = newAccount("Bob");
		TestSupport.call("POST", "/addslid/" + bob.id + "/" + ann.id + "/1", "", bob.cookie);
		signIn(ann);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// The main screen opens on the do_slid section before any drawer entry is chosen.
		assertEquals("do_slid", shown(activity).getTag());
		waitFor("bob's message", () -> {
			NotificationsDataSource nds = new NotificationsDataSource(app());
			nds.open();
			int count = nds.getNewNotificationsCount(String.valueOf(ann.id));
			nds.close();
			return count == 1;
		});
		// The pause and resume come only after the message is stored, and the drawer's unread
		// count is expected to show it afterwards.
		controller.pause().resume();

		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
		// Six entries, in the order of the tags below, with the user's name heading entry 0.
		assertEquals(6, drawer.getCount());
		waitFor("the unread count in the drawer",
				() -> "1".equals(((TextView) drawer.getChildAt(3).findViewById(R.id.drawer_message_number)).getText().toString()));
		assertEquals("Ann", ((TextView) drawer.getChildAt(0).findViewById(R.id.drawer_item_text)).getText().toString());
		// Opening entry i must show the fragment tagged tags[i].
		String[] tags = {"card", "do_slid", "card_collection", "messages", "slid_share", "settings"};
		for (int i = 0; i < tags.length; i++) {
			openDrawerEntry(activity, i);
			assertEquals(tags[i], shown(activity).getTag());
		}
	}

	@Test
	public void savingTheCardStoresItAndSendsItToTheServer() throws Exception {
		Account ann = newAccount("Ann");
		MainActivity activity = mainScreen(ann);
		UserDataSource before = new UserDataSource(activity);
		before.getUserProfile().setUserPhone("+49 89 1234567");
		// The phone and the LinkedIn name are seeded before the card is opened, so the field rows
		// show them.
		before.getUserProfile().setUserLinkedIn("ann-lee");
		before.saveProfile();
		openDrawerEntry(activity, 0);
		type(activity, R.id.edit_card_name, "Ann Lee");
		type(activity, R.id.edit_card_job, "Chemist");
		ListView rows = (ListView) activity.findViewById(R.id.edit_card_field_list);
		ShadowLooperHelper.layout(rows);
		// In the field list, row 1 holds the phone and row 2 the LinkedIn name.
		assertEquals("ann-lee", ((EditText) rows.getChildAt(2).findViewById(R.id.lbl_field_edit)).getText().toString());
		EditText phone = rows.getChildAt(1).findViewById(R.id.lbl_field_edit);
		// The row is focused before its text changes, as when a person types into it.
		phone.requestFocus();
		phone.setText("+49 89 7654321");
		shadowOf(activity).clickMenuItem(R.id.action_save);

		UserDataSource uds = new UserDataSource(activity);
		assertEquals("Ann Lee", uds.getUserProfile().getUserName());
		assertEquals("+49 89 7654321", uds.getUserProfile().getUserPhone());
		// The server copy is awaited until its position matches, and then the name and phone are
		// checked against it.
		waitFor("the card on the server", () -> cardOnServer(ann).getString("position").equals("Chemist"));
		assertEquals("Ann Lee", cardOnServer(ann).getString("name"));
		assertEquals("+49 89 7654321", cardOnServer(ann).getString("phone"));
	}

	@Test
	public void fieldsBeingEditedOutlastAPause() throws Exception {
		Account ann = newAccount("Ann");
		ActivityController<MainActivity> controller = mainScreen(ann, null);
		UserDataSource before = new UserDataSource(app());
		before.getUserProfile().setUserPhone("+49 89 1234567");
		before.saveProfile();
		openDrawerEntry(controller.get(), 0);
		ListView rows = (ListView) controller.get().findViewById(R.id.edit_card_field_list);
		ShadowLooperHelper.layout(rows);
		EditText phone = rows.getChildAt(1).findViewById(R.id.lbl_field_edit);
		phone.requestFocus();
		phone.setText("+49 89 7654321");
		// Pausing and resuming must keep the unsaved text of the row being edited.
		controller.pause().resume();

		// The list is laid out again so the row read below is the current one.
		ShadowLooperHelper.layout(rows);
		assertEquals("+49 89 7654321", ((EditText) rows.getChildAt(1).findViewById(R.id.lbl_field_edit)).getText().toString());
	}

	@Test
	public void anEmptyNameIsNotSaved() throws Exception {
		Account ann = newAccount("Ann");
		MainActivity activity = mainScreen(ann);
		openDrawerEntry(activity, 0);
		type(activity, R.id.edit_card_name, "");
		shadowOf(activity).clickMenuItem(R.id.action_save);
		// The empty name is refused, and the name Ann that newAccount created stays stored.
		assertEquals("Ann", new UserDataSource(activity).getUserProfile().getUserName());
	}

	@Test
	public void aNewFieldIsAddedToTheCard() {
		// Built locally and only signed in locally, with no server account, because adding a field
		// is checked against local storage only.
		Account ann = new Account();
		ann.id = 42;
		ann.name = "Ann";
		signIn(ann);
		AddNewFieldActivity activity = Robolectric.buildActivity(AddNewFieldActivity.class).setup().get();
		ListView rows = activity.findViewById(R.id.add_new_field_list);
		// the e-mail and the website take text, the e-mail from an e-mail keyboard
		EditText email = rows.getChildAt(2).findViewById(R.id.lbl_field_edit);
		EditText website = rows.getChildAt(3).findViewById(R.id.lbl_field_edit);
		// The e-mail row must use the e-mail keyboard variation, while the website row only needs
		// the text input class.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getInputType());
		assertEquals(InputType.TYPE_CLASS_TEXT, website.getInputType() & InputType.TYPE_MASK_CLASS);
		EditText mobile = rows.getChildAt(1).findViewById(R.id.lbl_field_edit);
		mobile.requestFocus();
		// The surrounding spaces must be trimmed before the mobile number is stored.
		mobile.setText(" 600 100 200 ");
		activity.findViewById(R.id.add_field_btn).performClick();

		assertEquals("600 100 200", new UserDataSource(activity).getUserProfile().getUserMobile());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theAddressIsKeptInTwoLines() {
		signIn(new Account());
		AddAddressActivity activity = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
		type(activity, R.id.address1_textField, "1 Main Street");
		type(activity, R.id.address2_textField, "Springfield");
		activity.findViewById(R.id.add_address_btn).performClick();

		// The two address lines are stored as one value joined by a newline, and the screen
		// returns RESULT_OK.
		assertEquals("1 Main Street\nSpringfield", new UserDataSource(activity).getUserProfile().getUserAddress());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	/** Picks a picture through the card's dialog, crops it, and accepts the crop. */
	private static void pickAndCrop(MainActivity activity, int requestCode) throws Exception {
		ShadowLooper.idleMainLooper();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the chooser picks from the gallery, which the ACTION_PICK intent below
		// confirms.
		shadowOf(chooser).clickOnItem(1);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick returns a red picture, and a crop dialog is expected to appear for it.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(Color.RED)));
		AlertDialog crop = (AlertDialog) ShadowDialog.getLatestDialog();
		// Accepting the crop stores the image, and the looper is drained so that step finishes.
		crop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void anAvatarIsPickedCroppedUploadedAndRemoved() throws Exception {
		Account ann = newAccount("Ann");
		MainActivity activity = mainScreen(ann);
		openDrawerEntry(activity, 0);
		activity.findViewById(R.id.contact_image_container).performClick();
		pickAndCrop(activity, 1);

		// The avatar is stored locally right after the crop, before any save.
		assertTrue(new UserDataSource(activity).getUserImages().getUserAvatar().length > 0);
		waitFor("the avatar on the server", () -> imageOnServer(ann, 1));

		// The looper is run for 100 ms before the avatar is clicked again.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		activity.findViewById(R.id.contact_image_container).performClick();
		ShadowLooper.idleMainLooper();
		// Item 2 removes the image. For the avatar, the removal is checked only after the card is
		// saved.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		shadowOf(activity).clickMenuItem(R.id.action_save);
		assertNull(new UserDataSource(activity).getUserImages().getUserAvatar());
		waitFor("the avatar gone from the server", () -> !imageOnServer(ann, 1));
	}

	@Test
	public void theImageDialogsOutliveARestartAndARemovedLogoCanBeAddedAgain() throws Exception {
		UserDataSource uds = new UserDataSource(app());
		// A logo is stored before the card opens, so the logo's dialog offers to remove it.
		uds.getUserImages().setUserLogo(java.nio.file.Files.readAllBytes(new java.io.File(picture(Color.RED).getPath()).toPath()));
		uds.saveImages();
		ActivityController<MainActivity> controller = mainScreen(newAccount("Ann"), null);
		openDrawerEntry(controller.get(), 0);
		controller.get().findViewById(R.id.contact_image_container).performClick();
		ShadowLooper.idleMainLooper();
		// The screen is recreated with the avatar dialog open, and the dialog must still be there
		// to be clicked.
		controller.recreate();
		ShadowLooper.idleMainLooper();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// The repeated dialog must still start the pick with request code 1.
		assertEquals(1, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);

		((ViewPager) controller.get().findViewById(R.id.edit_card_pager)).setCurrentItem(1, false);
		controller.get().findViewById(R.id.contact_logo).performClick();
		ShadowLooper.idleMainLooper();
		// Recreated again, now with the logo dialog open.
		controller.recreate();
		ShadowLooper.idleMainLooper();
		// the logo removed, the add-logo text offers a new one
		((ViewPager) controller.get().findViewById(R.id.edit_card_pager)).setCurrentItem(1, false);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(chooser).clickOnItem(2);
		// Removing the logo here clears it from storage at once, with no save.
		assertNull(new UserDataSource(app()).getUserImages().getUserLogo());
		View addLogo = controller.get().findViewById(R.id.add_logo);
		// With no logo, the add-logo view is shown, and clicking it must open a fresh dialog.
		assertEquals(View.VISIBLE, addLogo.getVisibility());
		addLogo.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog() != chooser);
	}

	@Test
	public void aLogoIsPickedAndUploaded() throws Exception {
		Account ann = newAccount("Ann");
		MainActivity activity = mainScreen(ann);
		openDrawerEntry(activity, 0);
		((ViewPager) activity.findViewById(R.id.edit_card_pager)).setCurrentItem(1, false);
		activity.findViewById(R.id.add_logo).performClick();
		pickAndCrop(activity, 3);

		assertTrue(new UserDataSource(activity).getUserImages().getUserLogo().length > 0);
		waitFor("the logo on the server", () -> imageOnServer(ann, 2));
	}

	@Test
	public void theBioAndTheVideoAreSavedWithTheCard() throws Exception {
		Account ann = newAccount("Ann");
		MainActivity activity = mainScreen(ann);
		openDrawerEntry(activity, 0);
		type(activity, R.id.contact_bio_text, "Chemist and runner");
		EditText video = (EditText) activity.findViewById(R.id.clearable_edit);
		video.setText("http://videos.example/watch?v=ann+lee&t=30");
		// The link is taken when the done action is sent, and a thumbnail must appear before the
		// card is saved.
		video.onEditorAction(EditorInfo.IME_ACTION_DONE);
		ImageView thumbnail = (ImageView) activity.findViewById(R.id.video_thumbnail);
		waitFor("the video thumbnail", () -> thumbnail.getVisibility() == ImageView.VISIBLE);
		shadowOf(activity).clickMenuItem(R.id.action_save);

		UserDataSource uds = new UserDataSource(activity);
		assertEquals("Chemist and runner", uds.getUserProfile().getUserAbout());
		assertEquals("http://videos.example/watch?v=ann+lee&t=30", uds.getUserProfile().getUserVideo());
		// The video address is sent to the server unchanged, query string included.
		waitFor("the card on the server", () -> cardOnServer(ann).getString("video").equals("http://videos.example/watch?v=ann+lee&t=30"));
	}

	@Test
	public void aVideoLinkWithoutAThumbnailIsRefused() throws Exception {
		MainActivity activity = mainScreen(newAccount("Ann"));
		openDrawerEntry(activity, 0);
		EditText video = (EditText) activity.findViewById(R.id.clearable_edit);
		video.setText("not a link");
		video.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor("the error", () -> TestSupport.string(R.string.error_incorrect_url).equals(TestSupport.toast()));
		// A link that yields no thumbnail brings the incorrect-URL toast and clears the field.
		assertEquals("", video.getText().toString());
	}

	@Test
	public void linkedInIsConnectedFromTheCard() throws Exception {
		Account ann = newAccount("Ann");
		MainActivity activity = mainScreen(ann);
		openDrawerEntry(activity, 0);
		activity.findViewById(R.id.edit_card_connect_linkedin_btn).performClick();
		Intent connect = waitForStart(activity, LoginWithLinkedInActivity.class);
		// Connecting from the card starts the LinkedIn screen with this extra, unlike a plain
		// login.
		assertEquals(2, connect.getIntExtra("com.peltetro.EXTRA_LINKEDIN_CONNECT", 0));

		LoginWithLinkedInActivity linkedin = Robolectric.buildActivity(LoginWithLinkedInActivity.class, connect).setup().get();
		LinkedInConsent.approve(linkedin, "ann-li@example.com");
		// In this mode the LinkedIn screen finishes and returns to the card, instead of starting
		// the main screen.
		waitFor("the connected account", () -> linkedin.isFinishing());
		assertEquals("ann-li@example.com", new UserDataSource(activity).getUserAccount().getIdLinkedin());
		// The connected identity is stored locally and sent to the server's card.
		assertEquals("ann-li@example.com", cardOnServer(ann).getString("idlinkedin"));
	}

	@Test
	public void aboutMeIsSaved() {
		signIn(new Account());
		AboutMeActivity activity = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
		// A note of only spaces is stored as an empty string.
		type(activity, R.id.note_textField, "   ");
		activity.findViewById(R.id.ok_btn).performClick();
		// The looper is run for 600 ms after OK so the save completes before the stored value is
		// read.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals("", new UserDataSource(activity).getUserProfile().getUserAbout());

		AboutMeActivity again = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
		type(again, R.id.note_textField, "Chemist and runner");
		again.findViewById(R.id.ok_btn).performClick();
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals("Chemist and runner", new UserDataSource(again).getUserProfile().getUserAbout());
		// After a non-empty note is saved, the screen finishes.
		assertTrue(again.isFinishing());
	}
}
