/*
 * Uses the local data sources directly, with no screens: contacts written from a server reply or
 * as TestSupport rows, read back by owner, contact and type, and queue rows that Queue sends. Each
 * test opens a data source, uses it and closes it; the queue test reopens it inside its wait, so
 * each poll reads fresh rows.
 */
package com.peltetro.slid_android_app;

import static com.peltetro.slid_android_app.TestSupport.addContactRow;
import static com.peltetro.slid_android_app.TestSupport.app;
import static com.peltetro.slid_android_app.TestSupport.newAccount;
import static com.peltetro.slid_android_app.TestSupport.signIn;
import static com.peltetro.slid_android_app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltetro.slid_android_app.TestSupport.Account;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.datasource.QueueDataSource;
import com.peltetro.slid_android_app.database.entities.Contacts;
import com.peltetro.slid_android_app.queue.Queue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** Local storage: contacts as the server sends them, rows of one pair, and the offline queue. */
public class StorageTest extends AppTestCase {

	@Test
	public void aContactFromTheServerReadsBackWithItsFieldsAndPrivateFlag() throws Exception {
		// An account built by hand with id 42 is signed in, so the stored contacts belong to owner
		// 42 with no account on the server.
		Account me = new Account();
		me.id = 42;
		me.name = "Me";
		signIn(me);
		// Shaped like a server reply: the contact's id and private flag sit on the user, the card
		// fields sit in tbl_profiles, and vc_order is a JSON array held as a string.
		JSONObject reply = new JSONObject("{\"container\":{\"user\":{\"id_user\":\"77\",\"i_private\":\"1\","
				+ "\"tbl_profiles\":{\"vc_name\":\"Zoe Park\",\"vc_mobile\":\"600 100 200\",\"vc_company\":\"Acme\","
				+ "\"i_logo\":\"1\",\"i_bg\":\"0\",\"i_cache\":\"3\",\"vc_order\":\"[\\\"1\\\",\\\"0\\\"]\"}}}}");
		ContactsDataSource cds = new ContactsDataSource(app());
		cds.open();
		cds.addContactFromJSON(reply, app());
		addContactRow(42, 78, "adam Bell", 4, 0);

		// The contact from the reply is read back as type 4, the same type the manual row below
		// uses.
		Contacts zoe = cds.getContact(42, 77, 4);
		assertEquals("Zoe Park", zoe.getT_fullname());
		assertEquals("600 100 200", zoe.getT_mobilephone());
		assertEquals("Acme", zoe.getT_company());
		assertEquals(1, zoe.getB_hasLogo());
		assertEquals(1, zoe.getB_private());
		assertEquals("[\"1\",\"0\"]", zoe.getT_order());
		// Ordered by t_fullname without regard to case: lowercase "adam" comes before "Zoe", which
		// a plain byte order would put first.
		List<Contacts> byName = cds.getContacts(42, 4, "t_fullname");
		assertEquals("adam Bell", byName.get(0).getT_fullname());
		cds.close();
	}

	@Test
	public void rowsOfOnePairKeepTheirTypesApart() {
		ContactsDataSource cds = new ContactsDataSource(app());
		cds.open();
		// Two rows for the same pair that differ only in type, 2 and 3.
		addContactRow(42, 77, "Zoe from a message", 2, 0);
		addContactRow(42, 77, "Zoe", 3, 0);
		cds.updateToSLID(42, 77);
		cds.updateNote(42, 77, "met at the fair");

		assertEquals("met at the fair", cds.getNote(42, 77));
		// getNote takes no type, yet the type 2 row's note stays empty, so the note went to one
		// row only.
		assertEquals("", cds.getContact(42, 77, 2).getT_note());
		// After updateToSLID the pair has a type 4 row with the name from the type 3 row.
		assertEquals("Zoe", cds.getContact(42, 77, 4).getT_fullname());
		cds.deleteContactWithType(42, 77, 4);
		assertTrue(cds.existContact(42, 77, 2));
		assertFalse(cds.existContact(42, 77, 4));
		// all of one owner's rows of a type, and no other owner's
		addContactRow(43, 77, "Zoe on another account", 2, 0);
		cds.deleteContactsWithType(42, 2);
		assertFalse(cds.existContact(42, 77, 2));
		assertTrue(cds.existContact(43, 77, 2));
		cds.close();
	}

	@Test
	public void aQueuedOperationLeavesTheQueueOnlyWhenTheServerTookIt() throws Exception {
		Account me = newAccount("Ann");
		Account bob = newAccount("Bob");
		signIn(me);
		QueueDataSource queue = new QueueDataSource(app());
		queue.open();
		// Each kind of operation is queued twice, once for bob and once for 999999, an id the test
		// never creates, so the server cannot take it.
		queue.addSlidOperation(me.id, 2, bob.id, null, true);
		queue.addSlidOperation(me.id, 2, 999999, null, true);
		queue.addAgendaOperation(me.id, 1, bob.id, "[\"Free on Monday?\"]", true);
		queue.addAgendaOperation(me.id, 1, 999999, "[\"Free on Monday?\"]", true);
		queue.close();

		new Queue(app()).startSlidQueue();
		new Queue(app()).startAgendaQueue();

		// Waits only for bob's rows to leave the queue; the 999999 rows are checked after that and
		// must still be there.
		waitFor("bob's operations done", () -> {
			queue.open();
			boolean done = !queue.existSlidOperation(me.id, 2, bob.id) && !queue.existAgendaOperation(me.id, 1, bob.id);
			queue.close();
			return done;
		});
		queue.open();
		assertTrue(queue.existSlidOperation(me.id, 2, 999999));
		assertTrue(queue.existAgendaOperation(me.id, 1, 999999));
		queue.close();
	}
}
