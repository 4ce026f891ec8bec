/*
 * Gets a Slid contact into the phone's contacts in two ways: dispatchSyncContactIntent hands the
 * fields to the system editor for the user to save, and syncContact rewrites the rows of an
 * existing raw contact through the contacts provider. syncContact needs that raw contact's id as
 * agendaRef and sends all its deletes and inserts in one batch.
 */
package com.peltetro.slid_android_app.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;

import com.crashlytics.android.Crashlytics;
import com.peltetro.slid_android_app.BaseActivity;
import com.peltetro.slid_android_app.database.entities.Contacts;

import java.util.ArrayList;

/**
 * Puts a Slid contact into the phone's contacts and keeps it up to date there.
 */
public class ContactsManager {

	private final Context context;
	/**
	 * The activity starts the editor and receives its result; the context only reaches the content
	 * resolver.
	 */
	private final Activity activity;

	public ContactsManager(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

	/**
	 * Opens the phone's new-contact editor filled with the contact. The editor answers the activity
	 * with request code REQUEST_SYNC_CONTACT_CODE and the new contact's URI.
	 */
	public void dispatchSyncContactIntent(Contacts contact) {
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getT_fullname());
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contact.getT_email());
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.getT_mobilephone());
		// In the editor the first number is marked mobile and the secondary one home.
		intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, Phone.TYPE_MOBILE);
		intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, contact.getT_homephone());
		intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, Phone.TYPE_HOME);
		intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contact.getT_company());
		intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact.getT_job());
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL, contact.getT_address());
		intent.putExtra(ContactsContract.Intents.Insert.NOTES, contact.getT_note());
		// Newer contacts apps only answer with the new contact when asked to.
		intent.putExtra("finishActivityOnSaveCompleted", true);
		activity.startActivityForResult(intent, BaseActivity.REQUEST_SYNC_CONTACT_CODE);
	}

	/**
	 * Writes the contact's current values over those of the phone's raw contact agendaRef. A
	 * failure is reported and leaves the phone's contact as it was.
	 */
	public void syncContact(String agendaRef, Contacts contact) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		String[] mimeTypes = {StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
				Organization.CONTENT_ITEM_TYPE, Website.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE,
				Note.CONTENT_ITEM_TYPE};
		// One delete for each kind of row this method writes, so no old value survives beside a
		// new one; rows of other kinds, such as a photo, are left alone.
		for (String mimeType : mimeTypes) {
			ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
					.withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
							new String[] {agendaRef, mimeType}).build());
		}
		// Each insert is dropped for a blank value, so a cleared field ends up deleted, not
		// written empty: a contact with only a mobile number yields seven deletes and one insert.
		insert(ops, agendaRef, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, contact.getT_fullname(), null);
		insert(ops, agendaRef, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, contact.getT_mobilephone(), Phone.TYPE_MOBILE);
		insert(ops, agendaRef, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, contact.getT_homephone(), Phone.TYPE_HOME);
		insert(ops, agendaRef, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, contact.getT_email(), Email.TYPE_WORK);
		insert(ops, agendaRef, Website.CONTENT_ITEM_TYPE, Website.URL, contact.getT_website(), Website.TYPE_WORK);
		insert(ops, agendaRef, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS,
				contact.getT_address(), StructuredPostal.TYPE_WORK);
		insert(ops, agendaRef, Note.CONTENT_ITEM_TYPE, Note.NOTE, contact.getT_note(), null);
		// Company and title share one Organization row, so it is built here rather than through
		// insert; it is written when either is non-blank, with the other passed as it is.
		if (!isEmpty(contact.getT_company()) || !isEmpty(contact.getT_job())) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValue(Data.RAW_CONTACT_ID, agendaRef)
					.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, contact.getT_company())
					.withValue(Organization.TITLE, contact.getT_job()).build());
		}
		try {
			// The deletes come first in the list, so the batch removes the old rows before adding
			// the new ones.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			// Any exception is only logged to Crashlytics; the caller gets no signal.
			Crashlytics.logException(e);
		}
	}

	/**
	 * Appends one Data row insert for the raw contact unless value is blank; type goes into DATA2,
	 * the type column of the Phone, Email, Website and StructuredPostal kinds.
	 */
	private static void insert(ArrayList<ContentProviderOperation> ops, String agendaRef, String mimeType,
			String column, String value, Integer type) {
		if (isEmpty(value))
			return;
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValue(Data.RAW_CONTACT_ID, agendaRef)
				.withValue(Data.MIMETYPE, mimeType)
				.withValue(column, value);
		if (type != null)
			builder.withValue(Data.DATA2, type);
		ops.add(builder.build());
	}

	/**
	 * Null or whitespace-only counts as empty, so "  " is skipped like null.
	 */
	private static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}
}
