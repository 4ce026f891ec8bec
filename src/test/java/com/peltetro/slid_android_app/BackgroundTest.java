/*
 * Tests of the app's background work: push registration and push handling, syncing contacts and
 * messages with the server, sending the offline queue, uploading the phone's position, and signing
 * out when the server refuses a session. Each test builds accounts and server state through
 * TestSupport's newAccount, call and signIn. It then starts a screen, a service or a sync, and
 * checks the local database, the Robolectric shadows and the server's own view of the same data.
 * The contact, locationsOn and madrid helpers are shared by several tests, so a lookup or location
 * setup is written once.
 */
package com.peltetro.slid_android_app;

import static com.peltetro.slid_android_app.TestSupport.addContactRow;
import static com.peltetro.slid_android_app.TestSupport.app;
import static com.peltetro.slid_android_app.TestSupport.call;
import static com.peltetro.slid_android_app.TestSupport.cardOnServer;
import static com.peltetro.slid_android_app.TestSupport.imageOnServer;
import static com.peltetro.slid_android_app.TestSupport.mainScreen;
import static com.peltetro.slid_android_app.TestSupport.messagesOnServer;
import static com.peltetro.slid_android_app.TestSupport.newAccount;
import static com.peltetro.slid_android_app.TestSupport.signIn;
import static com.peltetro.slid_android_app.TestSupport.slidOnServer;
import static com.peltetro.slid_android_app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.peltetro.slid_android_app.TestSupport.Account;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.datasource.NotificationsDataSource;
import com.peltetro.slid_android_app.database.datasource.QueueDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.Contacts;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.List;

/** The work that runs without a tap. */
public class BackgroundTest extends AppTestCase {

	/**
	 * Opens a ContactsDataSource for a single lookup and closes it again, so a waitFor condition
	 * can call it many times without keeping the database open. The tests compare its result with
	 * null to tell whether a row for that pair and type exists.
	 */
	private static Contacts contact(int me, int him, int type) {
		ContactsDataSource cds = new ContactsDataSource(app());
		cds.open();
		Contacts contact = cds.getContact(me, him, type);
		cds.close();
		return contact;
	}

	/**
	 * Registration is read back from the MainActivity shared preferences, where the stored
	 * registration_id must begin with BaseActivity.SENDER_ID.
	 */
	@Test
	public void theDeviceRegistersForPushMessages() throws Exception {
		mainScreen(newAccount("Ann"));
		waitFor("the registration", () -> app().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
				.getString("registration_id", "").startsWith(BaseActivity.SENDER_ID));
	}

	@Test
	public void aPushMessageIsShownAndSyncsTheMessages() throws Exception {
		// Ann gets id 42 and is signed in without newAccount, so a push whose i_recipient is 42 is
		// addressed to the signed-in user and one for 43 is not.
		Account ann = new Account();
		ann.id = 42;
		signIn(ann);
		// Gathers the action of each local new_push_notification broadcast. The receiver fills the
		// list and the waitFor condition below reads it.
		List<String> broadcasts = new ArrayList<String>();
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, new IntentFilter("new_push_notification"));
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("i_recipient", "42")
				.putExtra("message", "Bob accepted your card");

		// In Robolectric the broadcast only records a service start and does not run the service.
		// The test therefore takes the started intent, checks that it names GcmIntentService, and
		// runs handleIntent on a new instance itself.
		app().sendBroadcast(push);
		waitFor("the service started", () -> shadowOf((Application) app()).peekNextStartedService() != null);
		Intent started = shadowOf((Application) app()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		IntentServiceController.of(new GcmIntentService(), started).create().handleIntent();
		waitFor("the broadcast", () -> !broadcasts.isEmpty());

		// The notification is looked up under GcmIntentService.NOTIFICATION_ID. Its text must be
		// the message extra, and its content intent must carry FROM_PUSH=yes, the flag that
		// aPushOpensTheMessagesOnce uses to open the messages.
		Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Bob accepted your card", shadowOf(shown).getContentText().toString());
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("yes", open.getStringExtra("FROM_PUSH"));

		// a push for another user
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Because every notification was cancelled just before, any notification found afterwards
		// could only come from this copy of the push, whose recipient is 43 and not the signed-in
		// 42.
		IntentServiceController.of(new GcmIntentService(), new Intent(push).putExtra("i_recipient", "43")).create()
				.handleIntent();
		assertNull(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GcmIntentService.NOTIFICATION_ID));
	}

	@Test
	public void theContactsFollowTheServer() throws Exception {
		// Ann starts with a local type 4 row for id 999 that the server never had, and the app is
		// refused the read-phone-state permission. The sync that runs when the main screen opens
		// must add Bob's row, drop the 999 row, and still store a non-empty user hash.
		Account ann = newAccount("Ann");
		Account bob = newAccount("Bob");
		// The addslid call gives Ann a connection to Bob on the server, so the sync has a row to
		// bring down.
		call("POST", "/addslid/" + ann.id + "/" + bob.id + "/1", "", ann.cookie);
		signIn(ann);
		// a card the server no longer holds
		addContactRow(ann.id, 999, "Gone", 4, 0);
		// and the phone's identity refused to the app
		shadowOf((android.telephony.TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
				.setReadPhoneStatePermission(false);

		mainScreen(ann);
		waitFor("bob's card", () -> contact(ann.id, bob.id, 4) != null);
		waitFor("the old card gone", () -> contact(ann.id, 999, 4) == null);
		assertFalse(new UserDataSource(app()).getUserAccount().getUserHash().isEmpty());
	}

	@Test
	public void aContactOnThePhoneGetsTheServersNewCard() throws Exception {
		Account ann = newAccount("Ann");
		Account bob = newAccount("Bob");
		call("POST", "/addslid/" + ann.id + "/" + bob.id + "/1", "", ann.cookie);
		// Records reference 17 on the server for Ann's copy of Bob. The local row added below
		// carries the same 17, and Bob then renames his card to Robert Brown.
		call("POST", "/updatesync/1?from=" + ann.id + "&to=" + bob.id + "&ref=17&device=null", "", ann.cookie);
		call("POST", "/cardsync", "id=" + bob.id + "&name=Robert%20Brown&order=%5B%5D", bob.cookie);
		signIn(ann);
		addContactRow(ann.id, bob.id, "Bob", 4, 17);

		mainScreen(ann);
		// The stored type 4 row must take Bob's new name, and the same name must also be written
		// into the phone's contacts.
		waitFor("the new name", () -> "Robert Brown".equals(contact(ann.id, bob.id, 4).getT_fullname()));
		// The shadow content resolver keeps the batch operations applied to the contacts
		// authority. Each insert has its values resolved with no earlier results and index 0, and
		// a DATA1 of Robert Brown proves the write happened. Operations that are not inserts are
		// skipped.
		waitFor("the phone's contact updated", () -> {
			for (ContentProviderOperation op : shadowOf(app().getContentResolver())
					.getContentProviderOperations(ContactsContract.AUTHORITY)) {
				ContentValues values = op.isInsert()
						? op.resolveValueBackReferences(new android.content.ContentProviderResult[0], 0) : null;
				if (values != null && "Robert Brown".equals(values.getAsString(ContactsContract.Data.DATA1)))
					return true;
			}
			return false;
		});
	}

	@Test
	public void theMessagesFollowTheServer() throws Exception {
		Account ann = newAccount("Ann");
		Account bob = newAccount("Bob");
		Account zoe = newAccount("Zoe");
		// Bob recommends Zoe to Ann on the server with a comment, so after the sync Ann's store
		// should hold one recommendation message and rows of type 2 for both Bob and Zoe.
		call("POST", "/addrecomendationwithcomments/" + bob.id + "/" + ann.id + "/" + zoe.id, "comments=Meet%20her",
				bob.cookie);
		signIn(ann);
		// a message the server no longer holds, with what is queued for it
		NotificationsDataSource nds = new NotificationsDataSource(app());
		nds.open();
		// The 6 passed here is the type that the later getNotifications(ann.id, 6) call must find
		// empty. The queue entry below points at the same message, 999.
		nds.addNotification(999, ann.id, bob.id, 0, null, null, 6, 1L, 1, null);
		nds.close();
		QueueDataSource queue = new QueueDataSource(app());
		queue.open();
		queue.addNotificationOperation(ann.id, 1, 999, "[0,6]", false);
		queue.close();

		mainScreen(ann);
		waitFor("the recommendation", () -> {
			NotificationsDataSource n = new NotificationsDataSource(app());
			n.open();
			// Both halves are needed: the recommendation, read as type 3, must have arrived, and
			// the stale type 6 row must be gone.
			boolean has = n.getNotifications(ann.id, 3).size() == 1 && n.getNotifications(ann.id, 6).isEmpty();
			n.close();
			return has;
		});
		assertNotNull(contact(ann.id, bob.id, 2));
		assertNotNull(contact(ann.id, zoe.id, 2));
		queue.open();
		// The queued operation for message 999 must also have been dropped, not left to be sent
		// later.
		assertFalse(queue.existNotificationOperation(ann.id, 1, 999));
		queue.close();
	}

	@Test
	public void whatWasQueuedOfflineIsSentWhenTheNetworkIsBack() throws Exception {
		Account ann = newAccount("Ann");
		Account bob = newAccount("Bob");
		Account zoe = newAccount("Zoe");
		call("POST", "/addslid/" + ann.id + "/" + zoe.id + "/1", "", ann.cookie);
		call("POST", "/addslid/" + bob.id + "/" + ann.id + "/1", "", bob.cookie);
		// The message id is taken from the server after Bob's addslid, so the queued message
		// operation refers to a real message. Index 0 is read as Ann's only message at this point.
		int message = messagesOnServer(ann).getJSONObject(0).getJSONObject("notification").getInt("id_notification");
		signIn(ann);
		UserDataSource uds = new UserDataSource(app());
		uds.getUserProfile().setUserName("Ann Lee");
		// The background image's bytes come from a solid blue test picture file, so
		// imageOnServer(ann, 3) has an uploaded image to find.
		uds.getUserImages().setUserBg(java.nio.file.Files.readAllBytes(new java.io.File(
				TestSupport.picture(android.graphics.Color.BLUE).getPath()).toPath()));
		uds.saveProfile();
		uds.saveImages();
		QueueDataSource queue = new QueueDataSource(app());
		queue.open();
		// Every queued operation is written before any screen exists. Building MainActivity is
		// then the only thing that can send them.
		queue.addCardOperation(ann.id, 3, null);
		queue.addCardOperation(ann.id, 6, null);
		queue.addCardOperation(ann.id, 7, null);
		queue.addAgendaOperation(ann.id, 5, zoe.id, "1", false);
		queue.addNotificationOperation(ann.id, 6, message, null, true);
		queue.addSlidOperation(ann.id, 2, bob.id, null, true);
		queue.close();

		Robolectric.buildActivity(MainActivity.class).setup();
		// One condition covers each queued kind: Ann's new name on her card, image 3, Zoe's
		// ti_favorite of 1 as given to the agenda operation, Ann's messages emptied, and a
		// connection from Ann to Bob.
		waitFor("everything sent", () -> cardOnServer(ann).getString("name").equals("Ann Lee") && imageOnServer(ann, 3) && slidOnServer(ann, zoe).getString("ti_favorite").equals("1") && messagesOnServer(ann).length() == 0 && slidOnServer(ann, bob) != null);
		// The queue is opened for each check and closed after it. The check passes only when all
		// four kinds come back empty for Ann.
		waitFor("the queue empty", () -> {
			queue.open();
			boolean empty = queue.popCardOperations(ann.id).isEmpty() && queue.popSlidOperations(ann.id).isEmpty()
					&& queue.popNotificationOperations(ann.id).isEmpty() && queue.popAgendaOperations(ann.id).isEmpty();
			queue.close();
			return empty;
		});
	}

	/** The phone's location service, with both providers on. */
	private static LocationManager locationsOn() {
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Both the global location switch and each of the two providers are turned on in the
		// shadow, so every test that uses this helper starts with GPS and network available.
		shadowOf(locations).setLocationEnabled(true);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return locations;
	}

	/** A fix in Madrid, now, within the accuracy given in metres. */
	private static Location madrid(String provider, float accuracy) {
		// The coordinates are fixed and the time is now. The accuracy and provider are passed in,
		// so one test can send a precise GPS fix and another a coarse network one.
		Location here = new Location(provider);
		here.setLatitude(40.4168);
		here.setLongitude(-3.7038);
		here.setAccuracy(accuracy);
		here.setTime(System.currentTimeMillis());
		return here;
	}

	@Test
	public void myPositionIsSentAndMarksWhereWeMet() throws Exception {
		// A GPS fix accurate to 10 m is given while Ann's main screen is open. The position is
		// then expected on her connection to Bob on the server.
		Account ann = newAccount("Ann");
		Account bob = newAccount("Bob");
		LocationManager locations = locationsOn();
		mainScreen(ann);
		shadowOf(locations).simulateLocation(madrid(LocationManager.GPS_PROVIDER, 10f));

		// Each check posts addslid again and reads f_latitude back from Ann's connection to Bob,
		// because the position appears on that connection record.
		waitFor("the position on the server", () -> {
			call("POST", "/addslid/" + ann.id + "/" + bob.id + "/1", "", ann.cookie);
			return slidOnServer(ann, bob).optDouble("f_latitude") == 40.4168;
		});
	}

	@Test
	public void positionIsListenedToOnlyOnScreenAndOnce() throws Exception {
		Account ann = newAccount("Ann");
		Account bob = newAccount("Bob");
		LocationManager locations = locationsOn();
		// The location listener count is read straight from the shadow LocationManager. It must be
		// one while resumed, zero after pause, and one again after resume, so the app removes its
		// listener on pause and does not register it twice.
		org.robolectric.android.controller.ActivityController<MainActivity> controller = mainScreen(ann, null);
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
		controller.pause();
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		controller.resume();
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

		// fixes whose upload the server refuses, as it does another user's
		app().getSharedPreferences("SessionCookie", Context.MODE_PRIVATE).edit().putString("session_id", bob.cookie).commit();
		for (int i = 0; i < 3; i++) {
			shadowOf(locations).simulateLocation(madrid(LocationManager.NETWORK_PROVIDER, 500f));
			// After each coarse network fix, the test waits 300 ms of wall time through waitFor
			// before sending the next. Three refused uploads must still leave exactly one
			// listener.
			long end = System.currentTimeMillis() + 300;
			waitFor("a while", () -> System.currentTimeMillis() > end);
		}
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
	}

	@Test
	public void aPushOpensTheMessagesOnce() throws Exception {
		// The launch intent carries FROM_PUSH=yes, the same extra that the push notification's
		// content intent holds.
		Intent push = new Intent(app(), MainActivity.class).putExtra("FROM_PUSH", "yes");
		org.robolectric.android.controller.ActivityController<MainActivity> controller = mainScreen(newAccount("Ann"), push);
		// Idling the main looper runs the fragment transactions posted during launch before the
		// fragment manager is asked for the messages fragment.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("messages"));

		// After moving to drawer entry 0 and pausing and resuming, the content frame must hold the
		// card fragment. This shows the push flag opens the messages only the first time.
		TestSupport.openDrawerEntry(controller.get(), 0);
		controller.pause().resume();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals("card", controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag());
	}

	@Test
	public void aRefusedSessionSignsTheUserOut() throws Exception {
		Account ann = newAccount("Ann");
		// The expired cookie makes the server refuse the directly run SlidSync. Afterwards the
		// UserAccount file must be gone and the stored session empty.
		ann.cookie = "SLIDSESSION=expired";
		signIn(ann);
		new com.peltetro.slid_android.sync.SlidSync(app()).sync();
		waitFor("the account gone", () -> !new java.io.File(app().getFilesDir(), "UserAccount").exists());
		assertEquals("", new UserDataSource(app()).getUserAccount().getUserSession());

		// Once signed out, WelcomeActivity must stay open rather than finish straight away.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertFalse(welcome.isFinishing());
	}
}
