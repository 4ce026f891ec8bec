/*
 * Exercises the messages section of the main screen, using messages the server creates when one
 * account adds another's card. messagesOfAnn creates both accounts, adds the card, waits for the
 * local unread count to reach one, and opens the messages entry. The tests then act on the list
 * and check both the local notification store through unread and the server through
 * messagesOnServer. The ann and bob fields are set by whichever helper or test creates the
 * accounts, and unread relies on ann being set first.
 */
package com.peltetro.slid_android_app;

import static com.peltetro.slid_android_app.TestSupport.app;
import static com.peltetro.slid_android_app.TestSupport.call;
import static com.peltetro.slid_android_app.TestSupport.mainScreen;
import static com.peltetro.slid_android_app.TestSupport.messagesOnServer;
import static com.peltetro.slid_android_app.TestSupport.newAccount;
import static com.peltetro.slid_android_app.TestSupport.openDrawerEntry;
import static com.peltetro.slid_android_app.TestSupport.waitFor;
import static com.peltetro.slid_android_app.TestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltetro.slid_android_app.TestSupport.Account;
import com.peltetro.slid_android_app.database.datasource.NotificationsDataSource;

import org.json.JSONObject;
import org.junit.Test;

/** The messages. */
public class MessagesTest extends AppTestCase {

	/**
	 * Set per test by messagesOfAnn or by the test itself, and read by unread and by the
	 * assertions.
	 */
	private Account ann, bob;

	/** Bob added Ann's card, so Ann has a message; Ann's main screen shows her messages. */
	private MainActivity messagesOfAnn() throws Exception {
		ann = newAccount("Ann");
		bob = newAccount("Bob");
		call("POST", "/addslid/" + bob.id + "/" + ann.id + "/1", "", bob.cookie);
		MainActivity activity = mainScreen(ann);
		// The list is opened only after the message is in the local store, so it has something to
		// show.
		waitFor("bob's message", () -> unread() == 1);
		// Drawer entry 3 is the messages section, as the tag order in MyCardTest shows.
		openDrawerEntry(activity, 3);
		return activity;
	}

	/**
	 * Opens and closes its own data source on each call, so it can be polled from waitFor without
	 * leaking a connection.
	 */
	private int unread() {
		NotificationsDataSource nds = new NotificationsDataSource(app());
		nds.open();
		int count = nds.getNewNotificationsCount(String.valueOf(ann.id));
		nds.close();
		return count;
	}

	private static ListView list(MainActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.listViewMessages);
		waitFor("the messages", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Lays the list out so getChildAt returns row views; before layout there are none.
		ShadowLooperHelper.layout(list);
		return list;
	}

	@Test
	public void theMessagesAreListed() throws Exception {
		MainActivity activity = messagesOfAnn();
		ListView list = list(activity);
		assertEquals(1, list.getCount());
		assertEquals(TestSupport.string(R.string.accepted_your_card),
				((TextView) list.getChildAt(0).findViewById(R.id.message_item_text)).getText().toString());
	}

	@Test
	public void anOpenedMessageIsReadAndShowsTheSendersCard() throws Exception {
		MainActivity activity = messagesOfAnn();
		ListView list = list(activity);
		list.performItemClick(list.getChildAt(0), 0, 0);

		Intent card = waitForStart(activity, ContactCardActivity.class);
		JSONObject extra = new JSONObject(card.getStringExtra("extraJson"));
		assertEquals(bob.id, extra.getInt("id_user_him"));
		// The extra is built from the message's sender, so the card shown belongs to Bob.
		assertEquals(2, extra.getInt("type"));
		// Opening the message marks it read locally at once, while the server copy is awaited
		// below.
		assertEquals(0, unread());
		waitFor("the message read on the server", () -> messagesOnServer(ann).getJSONObject(0).getJSONObject("notification").getString("i_new").equals("0"));
	}

	@Test
	public void aDeletedMessageIsGoneHereAndOnTheServer() throws Exception {
		MainActivity activity = messagesOfAnn();
		list(activity);
		((MessagesFragment) activity.getSupportFragmentManager().findFragmentByTag("messages")).deleteItem(0);

		assertEquals(0, unread());
		waitFor("the message gone from the server", () -> messagesOnServer(ann).length() == 0);
	}

	@Test
	public void noMessagesShowTheEmptyScreen() throws Exception {
		MainActivity activity = mainScreen(newAccount("Ann"));
		openDrawerEntry(activity, 3);
		View empty = activity.findViewById(R.id.empty_text_1);
		waitFor("the empty screen", () -> empty.getVisibility() == View.VISIBLE);
		assertTrue(activity.findViewById(R.id.empty_text_2).getVisibility() == View.VISIBLE);
	}

	@Test
	public void arrivingMessagesHideTheEmptyScreen() throws Exception {
		ann = newAccount("Ann");
		MainActivity activity = mainScreen(ann);
		openDrawerEntry(activity, 3);
		View empty = activity.findViewById(R.id.empty_text_1);
		waitFor("the empty screen", () -> empty.getVisibility() == View.VISIBLE);
		bob = newAccount("Bob");
		call("POST", "/addslid/" + bob.id + "/" + ann.id + "/1", "", bob.cookie);
		// The broadcast the app listens for on a new push message makes the open list reload from
		// the server, with no real push involved.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("new_push_notification"));

		// list waits until the adapter has rows, so the count is read after the reload.
		assertEquals(1, list(activity).getCount());
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.empty_text_2).getVisibility());
	}
}
