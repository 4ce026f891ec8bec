/*
 * Loads the account's notifications as one list, new ones first and old ones after: buildList
 * opens a NotificationsDataSource, runs both queries with the same parsed user id, and closes it
 * before returning.
 */
package com.peltetro.slid_android_app.loaders;

import android.content.Context;

import com.peltetro.slid_android_app.database.datasource.NotificationsDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.Notifications;

import java.util.List;

public class NotificationsDataLoader extends AbstractDataLoader
{
	private UserDataSource user;
	private List<Notifications> notifications;
	private Context context;
	
	public NotificationsDataLoader(Context context)
	{
		super(context);
		this.context = context;
	}

	@Override
	protected List buildList()
	{
		//get new notifications followed by old ones
		this.user = new UserDataSource(this.context);
		NotificationsDataSource nd = new NotificationsDataSource(this.context);
		nd.open();
		this.notifications = nd.getNewNotifications(Integer.parseInt(this.user.getUserAccount().getUserId()));
		// Appends to the list returned by getNewNotifications, so that list must support addAll;
		// old entries follow the new ones in the result.
		this.notifications.addAll(nd.getOldNotifications(Integer.parseInt(this.user.getUserAccount().getUserId())));
		nd.close();
		
		return this.notifications;
	}
}
