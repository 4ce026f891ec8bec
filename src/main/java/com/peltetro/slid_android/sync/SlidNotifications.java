/*
 * Pulls the current account's notifications from the Slid server on a background thread and
 * mirrors them into the local notification and contact stores. sync starts SyncActionTask. Its
 * doInBackground fetches the list, first stores each distinct sender profile as a type-2 contact,
 * then hands the same container to processNotifications. That method inserts new notifications or
 * updates the i_new flag of known ones, adds any missing profile contacts, and calls
 * flushNotifications to delete local notifications the server no longer returns. The outer user
 * data source supplies the account id for every query, and the context is cast to MainActivity
 * whenever the messages list must be refreshed.
 */
package com.peltetro.slid_android.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.peltetro.slid_android_app.MainActivity;
import com.peltetro.slid_android_app.MessagesFragment;
import com.peltetro.slid_android_app.controllers.NotificationsController;
import com.peltetro.slid_android_app.controllers.SlidServerResponse;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.datasource.NotificationsDataSource;
import com.peltetro.slid_android_app.database.datasource.QueueDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.Notifications;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlidNotifications {
	/**
	 * Used to build every data source; it must be a MainActivity whenever a messages-list refresh
	 * is reached, or the casts there throw.
	 */
	private Context context = null;
	private static final String TAG = "SlidNotifications";
	/**
	 * Read by the inner task for the account id; getUserId is parsed with Integer.parseInt on each
	 * use, so a non-numeric id throws NumberFormatException.
	 */
	private UserDataSource user = null;
	
	public SlidNotifications(Context context) {
		this.context = context;
		user = new UserDataSource(this.context);
	}
	
	/**
	 * Returns at once; each call starts a new task, and all network and database work runs in
	 * doInBackground, off the main thread.
	 */
	public void sync() {
        new SyncActionTask(context).execute();
	}

	
	/**
	 * Keeps its own copy of the context, which shadows the outer field; the outer user field is
	 * still reached through the enclosing instance.
	 */
	private class SyncActionTask extends AsyncTask<String, Void, SlidServerResponse> {
		private Context context = null;
		
		public SyncActionTask(Context context) {
			this.context = context;
		}

	    @Override
	    protected SlidServerResponse doInBackground(String... params) {
	        NotificationsController notificationsController = new NotificationsController(this.context);
	        
	        // Sync with Slid server
			SlidServerResponse result = notificationsController.getNotificationsAction(Integer.parseInt(user.getUserAccount().getUserId()));

			// Status 1 is the only case that touches the database; any other status leaves local
			// data as it is.
			if(result.getStatus() == 1) {
	    		ContactsDataSource cd = new ContactsDataSource(context);
		    	cd.open();
	    		 try {
	    			 // cleanUsers drops repeated profiles, so a sender with several notifications
	    			 // is looked up and added once here.
	    			 List<JSONObject> contacts = cleanUsers(result.getData().getJSONObject("container"));
	    			 if(contacts.size() > 0) {
		    			 for(int i = 0; i < contacts.size(); i++)
		    			 {
		    				 JSONObject contact = contacts.get(i);
		    				 // Added only when no type-2 contact with that id exists for this
		    				 // account, so existing contacts keep their stored fields.
		    				 if(!cd.existContact(Integer.parseInt(user.getUserAccount().getUserId()), Integer.parseInt(contact.getString("id_user")), 2)) {
			    					cd.addContact(Integer.parseInt(user.getUserAccount().getUserId()),
			    								Integer.parseInt(contact.getString("id_user")),
			    								contact.getString("vc_name"),
			    								contact.getString("vc_email"),
			    								contact.getString("vc_mobile"),
			    								contact.getString("vc_phone"),
			    								contact.getString("vc_website"),
			    								contact.getString("vc_address"),
			    								contact.getString("vc_company"),
			    								contact.getString("vc_position"),
			    								contact.getString("vc_city"),
			    								contact.getString("vc_about"),
			    								contact.getString("vc_facebook"),
			    								contact.getString("vc_twitter"),
			    								contact.getString("vc_linkedin"),
			    								contact.getString("vc_instagram"),
			    								contact.getString("vc_dribble"),
			    								contact.getString("vc_order"), 2, 0, "", false, false, false, false, 
			    								contact.getString("vc_skype"), contact.getString("vc_video"), 0, null, null, null, "1", null);
			    			   }
		    			   }
	    			 }
	    		 } catch (JSONException e) {
	    		 }
	    		 
	    		 // Reached after a JSONException too, since that catch is empty; contacts added
	    		 // before the failing entry stay stored.
	    		 cd.close();
	    	}
		    // The same container is walked again; processNotifications repeats the contact check
		    // per entry, finds the contacts just added and skips them.
		    if(result.getStatus() == 1) {
	    		try {
	    			 processNotifications(result.getData().getJSONObject("container"));
	    		} catch (JSONException e) {
	    			Crashlytics.logException(e);
	    		}
	    	}
	        return null;
		}
		
	   /**
	    * Returns the number of inserted notifications whose i_new is 1; e.g. two new entries with
	    * i_new 1 and 0 give 1, and updates never count. needRefresh becomes true on any insert,
	    * whatever i_new is.
	    */
	   protected int processNotifications(JSONObject container) {
	    	NotificationsDataSource nd = new NotificationsDataSource(context);
	    	Boolean needRefresh = false; 
	    	int iInserts = 0;
	    	nd.open();
	    	try {							
				JSONArray notifications = container.getJSONArray("notifications");
	    		if(notifications.length() > 0) {
		    		for(int i = 0;i < notifications.length(); i++) {
		    			JSONObject notification = notifications.getJSONObject(i).getJSONObject("notification");
		    			// Stays 0 when tbl_users_id_user_who is missing or not an integer, because
		    			// both getString's JSONException and parseInt's NumberFormatException are
		    			// caught.
		    			int iWho = 0;
		    			try {
		    				iWho = Integer.parseInt(notification.getString("tbl_users_id_user_who"));
		    			}catch(Exception e) {}
		    			// A notification is known by its id together with its type, so the same id
		    			// with another type is inserted as a separate row.
		    			if(!nd.checkNotificationByType(Integer.parseInt(notification.getString("id_notification")),
															Integer.parseInt(notification.getString("i_type")))) {
			    			// The stored time is the device clock at sync time, not a server
			    			// value.
			    			nd.addNotification(Integer.parseInt(notification.getString("id_notification")),
			    								Integer.parseInt(user.getUserAccount().getUserId()),
			    								Integer.parseInt(notification.getString("tbl_users_id_user_from")),
			    								iWho,
			    								notification.optString("t_job"),
			    								notification.optString("t_city"),
			    								Integer.parseInt(notification.getString("i_type")),
			    								new Date().getTime(),
			    								Integer.parseInt(notification.getString("i_new")),
			    								notification.optString("t_comments"));
			    			if(Integer.parseInt(notification.getString("i_new")) == 1)
			    				iInserts++;
			    			needRefresh = true;
		    			} else {
		    				// For a known notification only the i_new flag is copied from the
		    				// server; its other fields keep their stored values.
		    				nd.updateNotificationNew(Integer.parseInt(notification.getString("id_notification")),
															Integer.parseInt(notification.getString("i_type")),
															Integer.parseInt(notification.getString("i_new"))
		    											   );
		    			}
		    			// A data source is opened and closed per entry, separate from the one used
		    			// in doInBackground.
		    			ContactsDataSource cd = new ContactsDataSource(context);
		    			cd.open();
		    			JSONObject contact = notifications.getJSONObject(i).getJSONObject("profile");
		    			if(!cd.existContact(Integer.parseInt(user.getUserAccount().getUserId()), Integer.parseInt(contact.getString("id_user")), 2)) {
		    				cd.addContact(Integer.parseInt(user.getUserAccount().getUserId()),
		    								Integer.parseInt(contact.getString("id_user")),
		    								contact.getString("vc_name"),
		    								contact.getString("vc_email"),
		    								contact.getString("vc_mobile"),
		    								contact.getString("vc_phone"),
		    								contact.getString("vc_website"),
		    								contact.getString("vc_address"),
		    								contact.getString("vc_company"),
		    								contact.getString("vc_position"),
		    								contact.getString("vc_city"),
		    								contact.getString("vc_about"),
		    								contact.getString("vc_facebook"),
		    								contact.getString("vc_twitter"),
		    								contact.getString("vc_linkedin"),
		    								contact.getString("vc_instagram"),
		    								contact.getString("vc_dribble"),
		    								contact.getString("vc_order"), 2, 0, "", false, false, false, false, 
		    								contact.getString("vc_skype"), contact.getString("vc_video"), 0, null, null, null, "1", null);
		    			}
		    			cd.close();
		    		}
	    		}
	    		// Runs even for an empty array, in which case every local notification of the
	    		// account is deleted; a JSONException inside the loop skips it.
	    		flushNotifications(notifications);
			} catch (JSONException e) {
				e.printStackTrace();
			}

	    	nd.close();
	    	if(needRefresh) { 
	    		// The constructor's context must be a MainActivity, or this cast throws
	    		// ClassCastException. The list is reloaded on the main thread.
	    		final MessagesFragment messagesFragment = (MessagesFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("messages");
	    		if(messagesFragment != null) {
	    			((MainActivity) context).runOnUiThread(new Runnable() {
	    				public void run() {
	    					messagesFragment.refreshList();
	    				}
	    			});
	    		}
	    	}
	    	return iInserts;
	    }
	   
	   /**
	    * Removes each local notification of the account whose id is absent from the server array,
	    * matching on id alone. Before each removal the queued operations 1 and 6 for that id are
	    * flushed, and a messages-list refresh is posted to the UI thread.
	    */
	   protected void flushNotifications(JSONArray p_notifications) {
		   	NotificationsDataSource nd = new NotificationsDataSource(context);
		   	nd.open();
		   	
		   	QueueDataSource qd = new QueueDataSource(context);
		   	qd.open();
	    	List<Notifications> notifications = nd.getNotifications(Integer.parseInt(user.getUserAccount().getUserId()));
	    	
	    	for(int i = 0;i < notifications.size(); i++) {
	    		Notifications notification = notifications.get(i);
	    		boolean isInServer = false;
	    		for(int z = 0; z < p_notifications.length(); z++) {
	    			// A server entry with an unreadable id matches nothing, so it cannot keep a
	    			// local notification.
	    			try {
						if(Integer.parseInt(p_notifications.getJSONObject(z).getJSONObject("notification").getString("id_notification")) == notification.getId_notification()) {
							isInServer = true;
							break;
						}
					} catch (JSONException e) {
					}
	    		}

	    		if(!isInServer) {
	    			qd.flushNotificationOperation(Integer.parseInt(user.getUserAccount().getUserId()), 1, notification.getId_notification());
	    			qd.flushNotificationOperation(Integer.parseInt(user.getUserAccount().getUserId()), 6, notification.getId_notification());
	    			Log.d(TAG, "Deleting notification: " + notification.getId_notification());
	    			// Deletes by id and type, while the match above used the id only, so a local
	    			// row survives whenever any server entry shares its id.
	    			nd.deleteNotification(notification.getId_notification(), notification.getI_type());	    			
	    			// Like the refresh in processNotifications, this needs a MainActivity context,
	    			// and it posts one refresh for each deleted row.
	    			final MessagesFragment messagesFragment = (MessagesFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("messages");
		    		if(messagesFragment != null) {
		    			((MainActivity) context).runOnUiThread(new Runnable() {
		    				public void run() {
		    					messagesFragment.refreshList();
		    				}
		    			});
		    		}
	    		}
	    	}
	    	qd.close();
	    	nd.close();
	    }
	   
	   /**
	    * Returns the profile objects in first-seen order with repeated id_user values dropped;
	    * e.g. ids 5, 7, 5 give [5, 7]. A JSONException returns what was gathered so far, and a
	    * missing array gives an empty list.
	    */
	   protected List<JSONObject> cleanUsers(JSONObject container) {
		   List<JSONObject> contacts = new ArrayList<JSONObject>();
		   try {
			   JSONArray notifications = container.getJSONArray("notifications");
			   if(notifications.length() > 0) {
			     	for(int i = 0; i < notifications.length(); i++) {
			     		if(!checkLocalContact(contacts, Integer.parseInt(notifications.getJSONObject(i).getJSONObject("profile").getString("id_user")))) {
			     			contacts.add(notifications.getJSONObject(i).getJSONObject("profile"));
			     		}
			     	}
		     	}
		   } catch (JSONException e) {
			   
		   }
		   return contacts;
	   }
	   
	   /**
	    * Linear scan; entries whose id_user is missing or not an integer are passed over rather
	    * than matched.
	    */
	   protected boolean checkLocalContact(List<JSONObject> contacts,int id_user) {
		   for(int i = 0; i < contacts.size(); i++)
		   {
			   try {
					if(Integer.parseInt(contacts.get(i).getString("id_user")) == id_user)
						return true;
				} catch (NumberFormatException e) {
					
				} catch (JSONException e) {
					
				}
		   }
		   return false;
	   }
	}
}
