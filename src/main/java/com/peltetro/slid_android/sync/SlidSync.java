/*
 * Downloads the account's contact list from the Slid server and makes the local type-4 contacts
 * match it. sync runs SyncActionTask, which fetches the container on a background thread and
 * passes it to refreshUserContacts with refreshLocalData false. refreshUserContacts saves the
 * server hash to the account and inserts each unknown user. It updates each known user and pushes
 * it to the phone address book when it has an agenda reference, then calls flushContacts.
 * flushContacts deletes local contacts the server no longer lists and first flushes their queued
 * operations.
 */
package com.peltetro.slid_android.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.peltetro.slid_android_app.BaseActivity;
import com.peltetro.slid_android_app.controllers.SlidController;
import com.peltetro.slid_android_app.controllers.SlidServerResponse;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.datasource.QueueDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.Contacts;
import com.peltetro.slid_android_app.util.ContactsManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlidSync {
	final private String TAG = "SlidSync";
	private Context context = null;
	/**
	 * Supplies the account id; getUserId is parsed with Integer.parseInt at every use.
	 */
	private UserDataSource user = null;
	
	public SlidSync(Context context) {
		user = new UserDataSource(context);
		this.context = context;
	}
	
	/**
	 * Returns immediately; each call starts a new task whose work runs off the main thread.
	 */
	public void sync() {
        new SyncActionTask(context).execute();
	}
	/**
	 * Expects container to hold a users array and a hash string; if either is missing, the
	 * JSONException is logged to Crashlytics and nothing is stored. Fields such as i_logo and
	 * i_bg, and i_status or i_agendaref depending on the branch, are parsed without an empty
	 * check. An empty value there throws NumberFormatException, which this method does not catch.
	 */
	public void refreshUserContacts(JSONObject container,boolean refreshLocalData) {
		ContactsDataSource cd = new ContactsDataSource(context);
    	cd.open();
    	try {
			JSONArray users = container.getJSONArray("users");
			String userHash = container.getString("hash");
			// A separate UserDataSource stores the hash; the user field is only read for the
			// account id here.
			UserDataSource uds = new UserDataSource(context);
			uds.getUserAccount().setUserHash(userHash);
			uds.saveAccount();
		
			for(int i = 0;i < users.length(); i++) {
				// Existence is checked with type 4 for this account; a missing contact is inserted
				// with all server fields, and a present one is updated.
				if(!cd.existContact(Integer.parseInt(user.getUserAccount().getUserId()), Integer.parseInt(users.getJSONObject(i).getString("id_user")), 4)) {
					boolean bStatus = false;
					boolean bPrivate = false;
					boolean bHasLogo = false;
					boolean bHasBg = false;
					// Defaults kept when the server omits a value: 0 for the LinkedIn and favorite
					// status, null for the location fields.
					Integer linkedin_status = 0;
					Integer favorite_status = 0;
					Double latitude = null;
					Double longitude = null;
					Long location_date = null;
					
					// Unlike i_private, i_status has no empty check, so tbl_slid must carry an
					// integer i_status for a new contact.
					if(Integer.parseInt((users.getJSONObject(i).getJSONObject("tbl_slid").optString("i_status"))) == 1)
						bStatus = true;
					
					// An empty i_private counts as not private; only the value 1 sets the flag,
					// e.g. "1" gives true and "0" gives false.
					if(!users.getJSONObject(i).optString("i_private").equals("") && Integer.parseInt(users.getJSONObject(i).optString("i_private"))  == 1)
						bPrivate = true;
					
					
					if(Integer.parseInt((users.getJSONObject(i).getJSONObject("tbl_profiles").optString("i_logo"))) == 1)
						bHasLogo = true;
					
					if(Integer.parseInt((users.getJSONObject(i).getJSONObject("tbl_profiles").optString("i_bg"))) == 1)
						bHasBg = true;
					
					if(!users.getJSONObject(i).getJSONObject("tbl_slid").optString("i_status_linkedin").equals(""))
						linkedin_status = Integer.parseInt((users.getJSONObject(i).getJSONObject("tbl_slid").optString("i_status_linkedin")));
					
					// optDouble returns NaN for a missing or non-numeric value, and Double.equals
					// treats NaN as equal to NaN, so the coordinate stays null in that case. A
					// primitive comparison with NaN would never match.
					if(!(Double.valueOf(users.getJSONObject(i).getJSONObject("tbl_slid").optDouble("f_latitude"))).equals(Double.NaN))
						latitude = users.getJSONObject(i).getJSONObject("tbl_slid").optDouble("f_latitude");
					
					if(!(Double.valueOf(users.getJSONObject(i).getJSONObject("tbl_slid").optDouble("f_longitude"))).equals(Double.NaN))
						longitude = users.getJSONObject(i).getJSONObject("tbl_slid").optDouble("f_longitude");
					
					// optLong returns 0 when the key is absent, so a date is stored only when it
					// is positive; 0 or a negative value leaves it null.
					if(users.getJSONObject(i).getJSONObject("tbl_slid").optLong("d_location_date") > 0)
						location_date = users.getJSONObject(i).getJSONObject("tbl_slid").optLong("d_location_date");
					
					if(!users.getJSONObject(i).getJSONObject("tbl_slid").optString("ti_favorite").equals(""))
						favorite_status = Integer.parseInt(users.getJSONObject(i).getJSONObject("tbl_slid").optString("ti_favorite"));
					
					// Inserted with type 4 and the flags computed above; text fields use
					// optString, so missing profile fields are stored as empty strings, while a
					// missing tbl_profiles object throws JSONException.
					cd.addContact(Integer.parseInt(user.getUserAccount().getUserId()),
								Integer.parseInt(users.getJSONObject(i).getString("id_user")),
								users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_name"),
    							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_email"),
    							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_mobile"),
    							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_phone"),
    							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_website"),
    							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_address"),
    							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_company"),
    							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_position"),
    							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_city"),
    							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_about"),
    							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_facebook"),
    							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_twitter"),
    							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_linkedin"),
    							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_instagram"),
    							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_dribble"),
    							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_order"), 4, 0,
								users.getJSONObject(i).getJSONObject("tbl_slid").optString("t_note"), bStatus, bPrivate, bHasLogo, bHasBg, users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_skype"),
								users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_video"), linkedin_status, latitude, longitude, location_date,
								users.getJSONObject(i).getJSONObject("tbl_profiles").optString("i_cache"), favorite_status);		
				} else {
					// The update branch recomputes the same values except i_status, which
					// updateContact does not receive.
					boolean bPrivate = false;
					boolean bHasLogo = false;
					boolean bHasBg = false;
					Integer linkedin_status = 0;
					Integer favorite_status = 0;
					Double latitude = null;
					Double longitude = null;
					Long location_date = null;
					
					if(!users.getJSONObject(i).optString("i_private").equals("") && Integer.parseInt(users.getJSONObject(i).optString("i_private")) == 1)
						bPrivate = true;
					
					String note = null;
					
					// Only a caller that passes refreshLocalData true sends the server note;
					// otherwise updateContact gets null. sync passes false.
					if(refreshLocalData)
						note = users.getJSONObject(i).getJSONObject("tbl_slid").optString("t_note"); 
					
					if(Integer.parseInt((users.getJSONObject(i).getJSONObject("tbl_profiles").optString("i_logo"))) == 1)
						bHasLogo = true;
					
					if(Integer.parseInt((users.getJSONObject(i).getJSONObject("tbl_profiles").optString("i_bg"))) == 1)
						bHasBg = true;
					
					if(!users.getJSONObject(i).getJSONObject("tbl_slid").optString("i_status_linkedin").equals(""))
						linkedin_status = Integer.parseInt((users.getJSONObject(i).getJSONObject("tbl_slid").optString("i_status_linkedin")));
					
					if(!(Double.valueOf(users.getJSONObject(i).getJSONObject("tbl_slid").optDouble("f_latitude"))).equals(Double.NaN))
						latitude = users.getJSONObject(i).getJSONObject("tbl_slid").optDouble("f_latitude");
					
					if(!(Double.valueOf(users.getJSONObject(i).getJSONObject("tbl_slid").optDouble("f_longitude"))).equals(Double.NaN))
						longitude = users.getJSONObject(i).getJSONObject("tbl_slid").optDouble("f_longitude");
					
					if(users.getJSONObject(i).getJSONObject("tbl_slid").optLong("d_location_date") > 0)
						location_date = users.getJSONObject(i).getJSONObject("tbl_slid").optLong("d_location_date");
					
					if(!users.getJSONObject(i).getJSONObject("tbl_slid").optString("ti_favorite").equals(""))
						favorite_status = Integer.parseInt(users.getJSONObject(i).getJSONObject("tbl_slid").optString("ti_favorite"));
					
					// updateContact receives i_agendaref parsed as an int where the insert branch
					// passes fixed values, so an empty i_agendaref makes this parse throw.
					cd.updateContact(Integer.parseInt(user.getUserAccount().getUserId()),
							Integer.parseInt(users.getJSONObject(i).getString("id_user")),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_name"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_email"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_mobile"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_phone"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_website"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_address"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_company"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_position"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_city"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_about"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_facebook"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_twitter"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_linkedin"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_instagram"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_dribble"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_order"),
							Integer.parseInt(users.getJSONObject(i).getJSONObject("tbl_slid").optString("i_agendaref")),
							note, bPrivate, bHasLogo, bHasBg, users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_skype"),
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("vc_video"), linkedin_status, latitude, longitude, location_date,
							users.getJSONObject(i).getJSONObject("tbl_profiles").optString("i_cache"), favorite_status);
					
					// Read after updateContact, so the phone gets the server's new values.
					Contacts contact = cd.getContact(Integer.parseInt(user.getUserAccount().getUserId()),
															Integer.parseInt(users.getJSONObject(i).getString("id_user")), 4);
					// Kept as the raw string; "0" skips the phone sync, and any other value is
					// passed to ContactsManager.syncContact with the contact read back above.
					String agenda_ref = users.getJSONObject(i).getJSONObject("tbl_slid").optString("i_agendaref");
					
					if(!agenda_ref.equals("0"))
					{
						ContactsManager cm = new ContactsManager(context,null);
						cm.syncContact(agenda_ref,contact);
					}
				}
			}
			// Once all server users are stored, the local ones the server no longer lists go.
			flushContacts(users);
		} catch (JSONException e) {
			Crashlytics.logException(e);
		}
    	cd.close();
	}
	
	/**
	 * Deletes each local type-4 contact of the account whose id_user_him is not among the server
	 * users' id_user values; with an empty array, all of them are deleted. Before each delete, the
	 * queued booking, send and delete operations for that contact are flushed. The check is a
	 * nested scan, local count times server count.
	 */
	public void flushContacts(JSONArray users) {
		ContactsDataSource cd = new ContactsDataSource(context);
		QueueDataSource qd = new QueueDataSource(context);
		cd.open();
		qd.open();
		List<Contacts> contacts = cd.getContacts(Integer.parseInt(user.getUserAccount().getUserId()), 4, null);
   
		for(int i = 0;i < contacts.size(); i++) {
    		Contacts contact = contacts.get(i);
    		boolean isInServer = false;
    		for(int z = 0; z < users.length(); z++) {
    			// A server entry with a missing or non-integer id_user is skipped, so it cannot
    			// keep a local contact.
    			try {
					if(Integer.parseInt(users.getJSONObject(z).getString("id_user")) == contact.getId_user_him()) {
						isInServer = true;
						break;
					}
				} catch (NumberFormatException e) {					
				} catch (JSONException e) {					
				}
    		}

    		if(!isInServer) {
    			qd.flushSlidOperation(Integer.parseInt(user.getUserAccount().getUserId()), BaseActivity.SLID_OPERATION_BOOKING, contact.getId_user_him());
    			qd.flushSlidOperation(Integer.parseInt(user.getUserAccount().getUserId()), BaseActivity.SLID_OPERATION_SEND_SLID, contact.getId_user_him());
    			qd.flushSlidOperation(Integer.parseInt(user.getUserAccount().getUserId()), BaseActivity.SLID_OPERATION_DELETE, contact.getId_user_him());
				// Deleted with type 4 only, so contacts of other types with the same id remain.
				cd.deleteContactWithType(Integer.parseInt(user.getUserAccount().getUserId()), contact.getId_user_him(), 4);
    		}
    	}
		cd.close();
		qd.close();
    }
	
	/**
	 * Shadows the outer context with its own copy; user is still read from the enclosing SlidSync.
	 */
	private class SyncActionTask extends AsyncTask<String, Void, SlidServerResponse> {
		private Context context = null;
		
		public SyncActionTask(Context context) {
			this.context = context;
		}

	    @Override
	    protected SlidServerResponse doInBackground(String... params) {
	        SlidController slidController = new SlidController(context);
	        
	        // Sync with Slid server
			SlidServerResponse result = slidController.getSlidSyncAction(Integer.parseInt(user.getUserAccount().getUserId()));

			// Only status 1 leads to any local change; the task always returns null.
			if(result.getStatus() == 1) {
				// Catching Exception also takes the NumberFormatException that refreshUserContacts
				// lets through, so a bad field ends the sync with only a Crashlytics log.
				try {
					JSONObject container = result.getData().getJSONObject("container");
					// false makes known contacts receive a null note instead of the server's
					// t_note.
					refreshUserContacts(container, false);
	    		} catch (Exception e) {
	    			Crashlytics.logException(e);
	    		}
	    	}
	        return null;
		}
	}
}
