/*
 * Checks that syncing an app contact into an existing phone raw contact writes only its non-empty
 * fields. Robolectric's content resolver records each operation sent to the contacts authority,
 * and the test reads those back. It counts the deletes, and joins each insert's MIME type and
 * first data column into one string, so the kinds of rows and their order are checked by one
 * assertion.
 */
package com.peltetro.slid_android_app;

import static com.peltetro.slid_android_app.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.peltetro.slid_android_app.database.entities.Contacts;
import com.peltetro.slid_android_app.util.ContactsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A contact exported to the phone is brought up to date in the contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class ContactsManagerTest {

	@Test
	public void syncWritesTheContactOverThePhonesRawContact() {
		Contacts zoe = new Contacts();
		zoe.setT_fullname("Zoe Park");
		zoe.setT_mobilephone("600 100 200");
		// An empty home phone must produce no phone row, which is why the expected string below
		// holds only the mobile number.
		zoe.setT_homephone("");

		new ContactsManager(app(), null).syncContact("17", zoe);

		List<ContentProviderOperation> ops = shadowOf(app().getContentResolver())
				.getContentProviderOperations(ContactsContract.AUTHORITY);
		int deletes = 0;
		StringBuilder written = new StringBuilder();
		for (ContentProviderOperation op : ops) {
			if (op.isDelete()) {
				deletes++;
				continue;
			}
			// The values are read with no earlier results to resolve against, and each insert must
			// name raw contact 17 itself.
			ContentValues values = op.resolveValueBackReferences(new android.content.ContentProviderResult[0], 0);
			assertEquals("17", values.getAsString(ContactsContract.Data.RAW_CONTACT_ID));
			written.append(values.getAsString(ContactsContract.Data.MIMETYPE)).append('=')
					.append(values.getAsString(ContactsContract.Data.DATA1)).append(';');
		}
		assertEquals(7, deletes);
		// The name row comes first and the mobile row second, so the order of the inserts is part
		// of the assertion.
		assertEquals(StructuredName.CONTENT_ITEM_TYPE + "=Zoe Park;" + Phone.CONTENT_ITEM_TYPE + "=600 100 200;",
				written.toString());
	}
}
