/*
 * Runs the sound swap from both ends on the main screen: playing the user's id, hearing another
 * account's sound, and answering each id the listener broadcasts. The tests connect through the
 * speaker and microphone of the test host, SoundTest's play and listenTo, and the contacts table,
 * where a held card is a type 4 row for the pair.
 */
package com.peltetro.slid_android_app;

import static com.peltetro.slid_android_app.TestSupport.app;
import static com.peltetro.slid_android_app.TestSupport.mainScreen;
import static com.peltetro.slid_android_app.TestSupport.newAccount;
import static com.peltetro.slid_android_app.TestSupport.string;
import static com.peltetro.slid_android_app.TestSupport.toast;
import static com.peltetro.slid_android_app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageButton;

import com.peltetro.slid_android_app.TestSupport.Account;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sending my card by sound, and receiving one. */
public class SwapBySoundTest extends AppTestCase {

	private static boolean hasContact(Account me, Account him) {
		ContactsDataSource cds = new ContactsDataSource(app());
		cds.open();
		// Type 4 is the type of a card taken into the collection.
		boolean has = cds.existContact(me.id, him.id, 4);
		cds.close();
		return has;
	}

	@Test
	public void myCardIsPlayedAsMyId() throws Exception {
		Account ann = newAccount("Ann");
		MainActivity activity = mainScreen(ann);
		// Empties the speaker so the take below holds only the sound from the click.
		SpeakerShadow.takePlayed();
		ImageButton play = (ImageButton) activity.findViewById(R.id.slid_play_sound);
		play.performClick();
		// The button's image goes back to ic_play_sound once playing ends, so after the wait every
		// sample is written.
		waitFor("the sound played", () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_play_sound);

		// A new SoundTest is used only as a listener, with its own list of ids.
		SoundTest heard = new SoundTest();
		heard.listenTo(SpeakerShadow.takePlayed());
		assertEquals(String.valueOf(ann.id), heard.ids.get(0));
	}

	@Test
	public void aCardHeardIsAddedToTheCollection() throws Exception {
		Account ann = newAccount("Ann");
		Account bob = newAccount("Bob");
		// %09d pads the id to nine digits, the form play takes: 42 becomes 000000042.
		short[] bobsSound = SoundTest.play(String.format("%09d", bob.id));
		MainActivity activity = mainScreen(ann);
		Microphone.hear(bobsSound);

		Intent monster = null;
		// Takes the started activities off the application one at a time until a MonsterActivity
		// intent has been seen and bob's card is stored; any other started activity is dropped.
		while (monster == null || !hasContact(ann, bob)) {
			waitFor("the monster, then bob's card", () -> shadowOf((android.app.Application) app()).peekNextStartedActivity() != null || hasContact(ann, bob));
			Intent started = shadowOf((android.app.Application) app()).getNextStartedActivity();
			if (started != null && started.getComponent().getClassName().equals(MonsterActivity.class.getName()))
				monster = started;
		}
		// Either the collection fragment shows or the new contact toast does; both count.
		waitFor("the card collection", () -> activity.getSupportFragmentManager().findFragmentByTag("card_collection") != null
				|| string(R.string.new_contact_received).equals(toast()));
	}

	@Test
	public void receivingChecksWhoWasHeard() throws Exception {
		Account ann = newAccount("Ann");
		Account bob = newAccount("Bob");
		// the screen restarted once: only the one on screen answers
		MainActivity activity = mainScreen(ann, null).recreate().get();
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);

		// my own sound
		broadcasts.sendBroadcast(new Intent("userid_sound_received").putExtra("idUser", String.valueOf(ann.id)));
		waitFor("the toast", () -> string(R.string.self_contact_received).equals(toast()));
		// One toast, not two, shows that the instance dropped by the restart does not answer as
		// well.
		assertEquals(1, ShadowToast.shownToastCount());

		// a garbled sound
		broadcasts.sendBroadcast(new Intent("userid_sound_received").putExtra("idUser", "-1"));
		waitFor("the toast", () -> string(R.string.error_decoding).equals(toast()));

		// no network: the card goes to the queue, which sends it (the server stays reachable here)
		TestSupport.setOnline(false);
		broadcasts.sendBroadcast(new Intent("userid_sound_received").putExtra("idUser", String.valueOf(bob.id)));
		waitFor("the toast", () -> string(R.string.no_internet_to_receive_contact).equals(toast()));
		// Polls the server until the swap between ann and bob is there, sent later by the queue.
		waitFor("the queued card sent", () -> TestSupport.slidOnServer(ann, bob) != null);

		// a card already held
		TestSupport.setOnline(true);
		broadcasts.sendBroadcast(new Intent("userid_sound_received").putExtra("idUser", String.valueOf(bob.id)));
		waitFor("bob's card", () -> hasContact(ann, bob));
		// The first broadcast while online stores bob's card; this second one finds it already
		// held and only shows the toast.
		broadcasts.sendBroadcast(new Intent("userid_sound_received").putExtra("idUser", String.valueOf(bob.id)));
		waitFor("the toast", () -> string(R.string.contact_already_in_contact_list).equals(toast()));
	}
}
