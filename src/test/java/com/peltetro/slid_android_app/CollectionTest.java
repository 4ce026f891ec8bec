/*
 * Tests of the card collection screen and the favourites screen: listing, searching and opening
 * cards, marking favourites, removing cards, calling a favourite and the empty collection.
 * annWithTwoCards fills the shared static accounts and signs in as Ann. collection opens drawer
 * entry 2, waits for the two cards, and lays out the list so its rows exist as child views. Each
 * test then checks the local ContactsDataSource, the server through slidOnServer, and the
 * Robolectric shadows for started activities, dialogs and toasts.
 */
package com.peltetro.slid_android_app;

import static com.peltetro.slid_android_app.TestSupport.addToCollection;
import static com.peltetro.slid_android_app.TestSupport.app;
import static com.peltetro.slid_android_app.TestSupport.call;
import static com.peltetro.slid_android_app.TestSupport.mainScreen;
import static com.peltetro.slid_android_app.TestSupport.newAccount;
import static com.peltetro.slid_android_app.TestSupport.openDrawerEntry;
import static com.peltetro.slid_android_app.TestSupport.signIn;
import static com.peltetro.slid_android_app.TestSupport.slidOnServer;
import static com.peltetro.slid_android_app.TestSupport.waitFor;
import static com.peltetro.slid_android_app.TestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltetro.slid_android_app.TestSupport.Account;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The card collection and the favourites. */
public class CollectionTest extends AppTestCase {

	/**
	 * Static fields, assigned again by each test that uses them. A test must set them before any
	 * helper or lambda reads them.
	 */
	private static Account ann, bob, zoe;

	/** Ann, with Bob and Zoe in her collection; the device is signed in as Ann. */
	private static void annWithTwoCards() throws Exception {
		ann = newAccount("Ann");
		bob = newAccount("Bob");
		zoe = newAccount("Zoe");
		signIn(ann);
		addToCollection(ann, bob);
		addToCollection(ann, zoe);
	}

	private static ListView collection(MainActivity activity) {
		// Expects exactly two cards, so it suits only tests set up through annWithTwoCards. A
		// ListView creates its child rows only when laid out, so without the layout step
		// getChildAt would return null.
		openDrawerEntry(activity, 2);
		ListView list = (ListView) activity.findViewById(R.id.card_collection_list);
		waitFor("the cards", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		ShadowLooperHelper.layout(list);
		return list;
	}

	@Test
	public void theCollectionIsBrowsedSearchedAndOpened() throws Exception {
		annWithTwoCards();
		MainActivity activity = mainScreen(ann);
		ListView list = collection(activity);
		// Row 0 must be Bob, so Bob is listed before Zoe.
		assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.card_collection_contact_name)).getText().toString());

		// The search action is clicked and the looper idled so the SearchView is in the decor tree
		// before searchView looks for it.
		activity.findViewById(R.id.action_search).performClick();
		ShadowLooper.idleMainLooper();
		// The query zo is set without submitting it, and it must filter the list down to one card,
		// Zoe's.
		searchView(activity.getWindow().getDecorView()).setQuery("zo", false);
		waitFor("the search", () -> list.getAdapter().getCount() == 1);

		// The list is laid out again because filtering changes which card sits at child 0. The
		// click must then start ContactCardActivity with Zoe's id inside the extraJson extra.
		ShadowLooperHelper.layout(list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent card = waitForStart(activity, ContactCardActivity.class);
		assertEquals(zoe.id, new JSONObject(card.getStringExtra("extraJson")).getInt("id_user_him"));
	}

	/**
	 * Depth-first search of the view tree that returns the first SearchView found, or null if the
	 * tree holds none.
	 */
	private static SearchView searchView(View view) {
		if (view instanceof SearchView)
			return (SearchView) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				SearchView found = searchView(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void aFavouriteIsMarkedHereAndOnTheServer() throws Exception {
		annWithTwoCards();
		MainActivity activity = mainScreen(ann);
		ListView list = collection(activity);
		// The favourite flag of Bob's type 4 row is checked right after the click. The server copy
		// is checked only through waitFor, after the upload has had time to happen.
		list.getChildAt(0).findViewById(R.id.card_collection_favorite_btn).performClick();

		ContactsDataSource cds = new ContactsDataSource(app());
		cds.open();
		assertEquals(1, cds.getContact(ann.id, bob.id, 4).getI_favorite_status());
		cds.close();
		waitFor("the favourite on the server", () -> slidOnServer(ann, bob).getString("ti_favorite").equals("1"));
	}

	@Test
	public void aRemovedCardLeavesTheCollectionAndTheServer() throws Exception {
		annWithTwoCards();
		MainActivity activity = mainScreen(ann);
		collection(activity);
		CardCollectionFragment fragment = (CardCollectionFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("card_collection");
		// deleteItem(0) is called straight on the fragment found under the tag card_collection.
		// Position 0 is Bob, as in the browse test.
		fragment.deleteItem(0);

		ContactsDataSource cds = new ContactsDataSource(app());
		cds.open();
		assertFalse(cds.existContact(ann.id, bob.id, 4));
		cds.close();
		waitFor("bob gone from the server", () -> slidOnServer(ann, bob) == null);
	}

	@Test
	public void aFavouriteIsCalledFromTheFavourites() throws Exception {
		ann = newAccount("Ann");
		bob = newAccount("Bob");
		zoe = newAccount("Zoe");
		// Only Bob's card gets a mobile number on the server. With both cards marked favourite,
		// row 0 must start ACTION_CALL to tel:600100200, and row 1 must show the no_call_options
		// toast and start nothing.
		call("POST", "/cardsync", "id=" + bob.id + "&name=Bob&mobile=600100200&order=%5B%5D", bob.cookie);
		signIn(ann);
		addToCollection(ann, bob);
		addToCollection(ann, zoe);
		ContactsDataSource cds = new ContactsDataSource(app());
		cds.open();
		cds.updateFavorite(ann.id, bob.id, 1);
		cds.updateFavorite(ann.id, zoe.id, 1);
		cds.close();

		FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.favorites_list);
		ShadowLooperHelper.layout(list);
		assertEquals(2, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:600100200", call.getDataString());

		// a favourite without a number
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(TestSupport.string(R.string.no_call_options), TestSupport.toast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aFavouriteWithTwoNumbersOrNoneStored() throws Exception {
		ann = newAccount("Ann");
		signIn(ann);
		// Bob is stored locally with two numbers and Zoe with none, so Zoe's row gives the toast
		// and Bob's row opens a choice of numbers.
		TestSupport.addContactRow(ann.id, 1, "Bob", "600100200", "911222333", 4, 0);
		TestSupport.addContactRow(ann.id, 2, "Zoe", null, null, 4, 0);
		ContactsDataSource cds = new ContactsDataSource(app());
		cds.open();
		cds.updateFavorite(ann.id, 1, 1);
		cds.updateFavorite(ann.id, 2, 1);
		cds.setContactLinkedinStatus(1, 3);
		cds.close();
		ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.favorites_list);
		ShadowLooperHelper.layout(list);

		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(TestSupport.string(R.string.no_call_options), TestSupport.toast());

		// the choice of number outlives a restart
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper();
		// The activity is recreated while the choice is open, and the latest dialog is then taken
		// from the new activity. Choosing item 1 must still call the second number, 911222333.
		controller.recreate();
		ShadowLooper.idleMainLooper();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("tel:911222333", shadowOf(controller.get()).getNextStartedActivity().getDataString());

		// Bob's row drawn again for Zoe, who is not connected on LinkedIn
		list = (ListView) controller.get().findViewById(R.id.favorites_list);
		ShadowLooperHelper.layout(list);
		// Bob's laid-out row is passed as the recycled view for Zoe's position 1. The status icon
		// must then show not connected, so the adapter sets the icon again rather than keeping
		// Bob's.
		View zoesRow = list.getAdapter().getView(1, list.getChildAt(0), list);
		ImageView linkedin = zoesRow.findViewById(R.id.favorites_item_linkedin_status);
		assertEquals(R.drawable.ic_linkedin_not_connected, shadowOf(linkedin.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anEmptyCollectionShowsItsMessage() throws Exception {
		// With no cards, the empty message must become visible and the list must be GONE, not just
		// left empty.
		MainActivity activity = mainScreen(newAccount("Ann"));
		openDrawerEntry(activity, 2);
		View empty = activity.findViewById(R.id.card_collection_empty);
		waitFor("the empty message", () -> empty.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.card_collection_list).getVisibility());
	}
}
