/*
 * Loads the account's contacts ordered by t_fullname: buildList reads the user id from
 * UserDataSource, parses it as an integer and queries a ContactsDataSource that it opens and
 * closes around the call.
 */
package com.peltetro.slid_android_app.loaders;

import android.content.Context;

import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.Contacts;

import java.util.List;

public class ContactsDataLoader extends AbstractDataLoader
{
	private UserDataSource user;
	private List<Contacts> contacts;
	private Context context;
	
	public ContactsDataLoader(Context context)
	{
		super(context);
		this.context = context;
	}

	@Override
	protected List<Contacts> buildList()
	{
		//get user contacts, ordered by full name
		this.user = new UserDataSource(this.context);
		ContactsDataSource cd = new ContactsDataSource(this.context);
		cd.open();
		// Integer.parseInt throws NumberFormatException if the stored user id is not numeric.
		this.contacts = cd.getContacts(Integer.parseInt(this.user.getUserAccount().getUserId()),4,"t_fullname");
		cd.close();
		
		return this.contacts;
	}
}
