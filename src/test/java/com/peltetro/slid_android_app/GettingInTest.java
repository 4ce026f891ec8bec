package com.peltetro.slid_android_app;

import static com.peltetro.slid_android_app.TestSupport.call;
import static com.peltetro.slid_android_app.TestSupport.codeFromOutbox;
import static com.peltetro.slid_android_app.TestSupport.data;
import static com.peltetro.slid_android_app.TestSupport.newAccount;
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

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltetro.slid_android_app.TestSupport.Account;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.datasource.NotificationsDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URL;

/** The welcome slides, sign-up, login, password recovery and LinkedIn login. */
public class GettingInTest extends AppTestCase {

	/**
	 * Books an account for the e-mail with password pw1 and name Ann, and triggers the mail
	 * sending so the code can be read from the outbox. It returns the user id from the booking's
	 * reply, which callers store as the account's booking for the confirm screen.
	 */
	private static String bookingFor(String email) throws Exception {
		JSONObject booking = call("POST", "/booking", "email=" + email + "&password=pw1&name=Ann", null);
		// Opening and closing the stream is enough to make the request, because the body is never
		// read.
		new URL("http://localhost/tools/sendemails").openStream().close();
		return data(booking).getJSONObject("user").getString("id");
	}

	@Test
	public void welcomeSlidesLeadToLoginSignUpAndLinkedIn() {
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ImageView dot1 = activity.findViewById(R.id.welcome_slide_dot_1);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
		// The check goes through the resource id the dot's drawable was created from, so the dot
		// must be showing the selected image once the pager is on item 1.
		assertEquals(R.drawable.welcome_dot_selected, shadowOf(dot1.getDrawable()).getCreatedFromResId());

		activity.findViewById(R.id.login_btn).performClick();
		TestSupport.waitForStart(activity, LoginActivity.class);
		// clickText searches the welcome screen's own window, so the Sign up and LinkedIn entries
		// clicked here are views of WelcomeActivity, not of the LoginActivity started just before.
		clickText(activity, "Sign up");
		TestSupport.waitForStart(activity, SignUpActivity.class);
		clickText(activity, "Log in with LinkedIn");
		TestSupport.waitForStart(activity, LoginWithLinkedInActivity.class);
	}

	@Test
	public void aStoredSessionGoesStraightToTheMainScreen() {
		UserDataSource uds = new UserDataSource(TestSupport.app());
		// logged is the same session value that the sign-up and LinkedIn tests expect after a
		// successful login. With it stored, the welcome screen is expected to skip the slides and
		// finish.
		uds.getUserAccount().setUserSession("logged");
		uds.saveAccount();
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitForStart(activity, MainActivity.class);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Clicks the first view in the window whose text contains the given text, ignoring case. If
	 * nothing matches, found.get(0) throws, which fails the test.
	 */
	private static void clickText(Activity activity, String text) {
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	@Test
	public void signUpBooksTheAccountAndAsksForTheMailedCode() throws Exception {
		// The nanoTime suffix gives each run an address the server has not booked before.
		String email = "new" + System.nanoTime() + "@example.com";
		SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		type(activity, R.id.fullname_textField, "Ann Smith");
		type(activity, R.id.email_textField, email);
		type(activity, R.id.passwd_textField, "secret1");
		activity.findViewById(R.id.signup_btn).performClick();

		Intent confirm = waitForStart(activity, ConfirmSignUpActivity.class);
		assertEquals("signup", confirm.getStringExtra("CONFIRM_TYPE"));
		UserDataSource uds = new UserDataSource(activity);
		// Pressing sign up must already have stored a non-empty booking and the typed name before
		// the confirm screen opens.
		assertFalse(uds.getUserAccount().getUserBooking().isEmpty());
		assertEquals("Ann Smith", uds.getUserProfile().getUserName());
		// The mailed code must be four digits, one for each of the confirm screen's
		// single-character boxes.
		waitFor("the code in the outbox", () -> codeFromOutbox(email).matches("\\d{4}"));
	}

	@Test
	public void theMailedCodeCreatesTheAccount() throws Exception {
		String email = "code" + System.nanoTime() + "@example.com";
		// The booking and the name are saved before ConfirmSignUpActivity is built, because the
		// confirm screen works from what is stored.
		UserDataSource seed = new UserDataSource(TestSupport.app());
		seed.getUserAccount().setUserBooking(bookingFor(email));
		seed.getUserProfile().setUserName("Ann");
		seed.saveAccount();
		seed.saveProfile();
		// The code is read before the screen exists, since no step of this test sends a new mail.
		String code = codeFromOutbox(email);

		ConfirmSignUpActivity activity = Robolectric.buildActivity(ConfirmSignUpActivity.class).setup().get();
		// No button is pressed: typing a digit into each of the four boxes is what submits the
		// code, here and in gettingInChecksWhatIsTyped.
		type(activity, R.id.code1_text, code.substring(0, 1));
		type(activity, R.id.code2_text, code.substring(1, 2));
		type(activity, R.id.code3_text, code.substring(2, 3));
		type(activity, R.id.code4_text, code.substring(3, 4));

		waitForStart(activity, MainActivity.class);
		UserDataSource uds = new UserDataSource(activity);
		assertEquals("logged", uds.getUserAccount().getUserSession());
		NotificationsDataSource nds = new NotificationsDataSource(activity);
		nds.open();
		// A freshly created account is expected to have exactly one new notification stored
		// locally.
		assertEquals(1, nds.getNewNotificationsCount(uds.getUserAccount().getUserId()));
		nds.close();
		// pw1 is the password bookingFor used, so a login with it proves the server created the
		// account that the app stored.
		JSONObject login = call("POST", "/login", "email=" + email + "&password=pw1", null);
		assertEquals(uds.getUserAccount().getUserId(), data(login).getJSONObject("user").getString("id"));
	}

	@Test
	public void theTermsLinkOpensTheTermsPage() {
		SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		TextView tos = activity.findViewById(R.id.tos_textField);
		// The first clickable span in the terms text is the link under test.
		ClickableSpan[] links = ((Spanned) tos.getText()).getSpans(0, tos.length(), ClickableSpan.class);
		links[0].onClick(tos);
		Intent terms = waitForStart(activity, PrivacyPolicyActivity.class);

		org.robolectric.android.controller.ActivityController<PrivacyPolicyActivity> page =
				Robolectric.buildActivity(PrivacyPolicyActivity.class, terms).setup();
		// The page's address is carried in the intent the link started, which is why that intent
		// is passed to buildActivity.
		assertEquals("http://app.example/es/use",
				shadowOf((WebView) page.get().findViewById(R.id.privacy_webview)).getLastLoadedUrl());
		// turned, the screen shows the page again
		page.recreate();
		assertEquals("http://app.example/es/use",
				shadowOf((WebView) page.get().findViewById(R.id.privacy_webview)).getLastLoadedUrl());
	}

	@Test
	public void loginStoresTheAccountCardAndContacts() throws Exception {
		Account ann = newAccount("Ann");
		Account bob = newAccount("Bob");
		// The card sync sets the name and position that the login below must copy into the local
		// profile.
		call("POST", "/cardsync", "id=" + ann.id + "&name=Ann%20Lee&position=Chemist&order=%5B%5D", ann.cookie);
		call("POST", "/addslid/" + ann.id + "/" + bob.id + "/1", "", ann.cookie);

		Robolectric.buildActivity(WelcomeActivity.class).setup();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(activity, R.id.email_textField, ann.email);
		type(activity, R.id.passwd_textField, ann.password);
		activity.findViewById(R.id.login_btn).performClick();

		waitForStart(activity, MainActivity.class);
		UserDataSource uds = new UserDataSource(activity);
		// The stored user id is the server's numeric id as a string.
		assertEquals(String.valueOf(ann.id), uds.getUserAccount().getUserId());
		assertEquals("Ann Lee", uds.getUserProfile().getUserName());
		assertEquals("Chemist", uds.getUserProfile().getUserPosition());
		ContactsDataSource cds = new ContactsDataSource(activity);
		cds.open();
		assertTrue(cds.existContact(ann.id, bob.id, 4));
		cds.close();

		// A new login screen is expected to come pre-filled with the e-mail of the last successful
		// login.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(ann.email, ((TextView) again.findViewById(R.id.email_textField)).getText().toString());
	}

	@Test
	public void forgotPasswordMailsARecoveryCode() throws Exception {
		Account ann = newAccount("Ann");
		ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		type(activity, R.id.recover_password_field, ann.email);
		activity.findViewById(R.id.retrieve_password_btn).performClick();

		Intent confirm = waitForStart(activity, ConfirmPasswordRecoverActivity.class);
		// The recovery screen is the same kind of confirm screen as sign-up, told apart by the
		// CONFIRM_TYPE extra.
		assertEquals("recover", confirm.getStringExtra("CONFIRM_TYPE"));
		waitFor("the recovery code", () -> codeFromOutbox(ann.email).matches("\\d{4}"));
	}

	@Test
	public void theRecoveryCodeMailsANewPassword() throws Exception {
		Account ann = newAccount("Ann");
		JSONObject recovery = call("POST", "/sendrecover", "email=" + ann.email, null);
		new URL("http://localhost/tools/sendemails").openStream().close();
		UserDataSource seed = new UserDataSource(TestSupport.app());
		// The user id in the recovery reply is stored as the booking, where the recovery confirm
		// screen reads it.
		seed.getUserAccount().setUserBooking(data(recovery).getJSONObject("user").getString("id"));
		seed.saveAccount();
		String code = codeFromOutbox(ann.email);

		ConfirmPasswordRecoverActivity activity = Robolectric.buildActivity(ConfirmPasswordRecoverActivity.class).setup().get();
		type(activity, R.id.code1_text, code.substring(0, 1));
		type(activity, R.id.code2_text, code.substring(1, 2));
		type(activity, R.id.code3_text, code.substring(2, 3));
		type(activity, R.id.code4_text, code.substring(3, 4));

		Intent login = waitForStart(activity, LoginActivity.class);
		// The login screen is reopened with PASSWORD_RESET set instead of going to the main
		// screen.
		assertTrue(login.getBooleanExtra("PASSWORD_RESET", false));
		// After confirming, the newest mail in the outbox carries the new password, and /login
		// must accept it with status 1.
		waitFor("the new password", () -> status(call("POST", "/login", "email=" + ann.email + "&password=" + codeFromOutbox(ann.email), null)) == 1);
	}

	@Test
	public void linkedInLogsInThroughItsConsentPage() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		LoginWithLinkedInActivity activity = Robolectric.buildActivity(LoginWithLinkedInActivity.class).setup().get();
		String identity = "li" + System.nanoTime() + "@example.com";
		// a link of the sign-in pages, without a code, is followed
		WebView web = activity.findViewById(R.id.linkedin_webview);
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/api/linkedin/authorize?mode=login"));
		// approve reads the state and code from the consent page and hands the callback URL to the
		// same WebView client.
		LinkedInConsent.approve(activity, identity);

		waitForStart(activity, MainActivity.class);
		UserDataSource uds = new UserDataSource(activity);
		assertEquals("logged", uds.getUserAccount().getUserSession());
		// The identity given on the consent page is stored as the account's LinkedIn id.
		assertEquals(identity, uds.getUserAccount().getIdLinkedin());
	}

	@Test
	public void gettingInChecksWhatIsTyped() throws Exception {
		// an invalid e-mail
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.email_textField, "not-an-email");
		type(login, R.id.passwd_textField, "pw");
		login.findViewById(R.id.login_btn).performClick();
		// The e-mail format is checked before anything is sent, and a toast names the error.
		assertEquals(string(R.string.error_cuenta_correo), toast());

		// an empty field keeps the button off
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		type(signUp, R.id.fullname_textField, "Ann");
		type(signUp, R.id.email_textField, "ann@example.com");
		// With the password still empty, the sign-up button stays unclickable.
		assertFalse(signUp.findViewById(R.id.signup_btn).isClickable());

		// a wrong code clears the boxes
		UserDataSource seed = new UserDataSource(TestSupport.app());
		seed.getUserAccount().setUserBooking(bookingFor("wrong" + System.nanoTime() + "@example.com"));
		seed.saveAccount();
		ConfirmSignUpActivity confirm = Robolectric.buildActivity(ConfirmSignUpActivity.class).setup().get();
		for (int id : new int[] {R.id.code1_text, R.id.code2_text, R.id.code3_text, R.id.code4_text})
			type(confirm, id, "x");
		// The boxes are cleared on failure, so the wait ends once the fourth box is empty.
		waitFor("the error", () -> ((TextView) confirm.findViewById(R.id.code4_text)).length() == 0);
		assertEquals("The code is not right", toast());
		// A rejected code must not start any other screen.
		assertTrue(shadowOf(confirm).peekNextStartedActivity() == null);

		// no network
		TestSupport.setOnline(false);
		type(login, R.id.email_textField, "ann@example.com");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(string(R.string.no_internet_connection), toast());
	}
}
