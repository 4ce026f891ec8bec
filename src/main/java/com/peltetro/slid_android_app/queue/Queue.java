/*
 * Sends operations stored locally for the current user to the server on background tasks, and
 * clears each sent entry from local storage once the server reports success. Each start method
 * reads one group of entries (card, agenda, notification or slid) through QueueDataSource, keyed
 * by the numeric user id from UserDataSource. It packs every entry into six strings for a new
 * CallToServer: group, operation, user id, partner or notification id, payload and code.
 * CallToServer parses those strings back, calls the matching controller, then hands the response
 * to its own manageNetworkResults, which flushes the entry when the status is 1. The single
 * QueueDataSource field is shared by the calling thread and every running task, and each access is
 * wrapped in its own open and close pair.
 */
package com.peltetro.slid_android_app.queue;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.peltetro.slid_android_app.BaseActivity;
import com.peltetro.slid_android_app.controllers.AgendaController;
import com.peltetro.slid_android_app.controllers.CardController;
import com.peltetro.slid_android_app.controllers.NotificationsController;
import com.peltetro.slid_android_app.controllers.SlidController;
import com.peltetro.slid_android_app.controllers.SlidServerResponse;
import com.peltetro.slid_android_app.database.datasource.QueueDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.QueueAgenda;
import com.peltetro.slid_android_app.database.entities.QueueCard;
import com.peltetro.slid_android_app.database.entities.QueueNotifications;
import com.peltetro.slid_android_app.database.entities.QueueSlid;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Queue {
	
	private static final String TAG = "Queue";

	/**
	 * Opened and closed around each read or flush, both here on the caller's thread and inside
	 * CallToServer on its background thread.
	 */
	private QueueDataSource queue 	=	null;
	private Context context			=	null;
	/**
	 * Supplies the user id that selects whose entries are read. For card image entries it also
	 * supplies the current images that decide between upload and delete.
	 */
	private UserDataSource user		=	null;
	
	/**
	 * Builds both data sources from the given context; the same context is later handed to every
	 * controller that CallToServer creates.
	 */
	public Queue(Context context) {

		this.context	=	context;
		queue 			=	new QueueDataSource(context);
		user 			= 	new UserDataSource(context);

	}
	
	/**
	 * Sends each stored card entry for the current user, using one new CallToServer per entry
	 * because an AsyncTask instance can be executed only once. The user id string is parsed after
	 * open and outside any try, so a non-numeric id throws out of this method before anything is
	 * sent. A null or empty list sends nothing, and the method returns true whenever it returns.
	 */
	public boolean startCardQueue() {
		
		queue.open();
		List<QueueCard> queueList = queue.popCardOperations(Integer.parseInt(user.getUserAccount().getUserId()));
		queue.close();
			
		if (queueList != null && queueList.size() > 0) {
				
			for (int i = 0; i < queueList.size(); i++) {
				QueueCard queueItem = queueList.get(i);
				int operation	=	queueItem.getOperation();
					
				switch(operation) {
				
					// Image entries carry no payload of their own: slot [4] is decided now from
					// the user's current avatar, so a null avatar sends "delete" and any other
					// value sends "upload". Partner and code are "0" so that CallToServer's
					// parseInt on slots [3] and [5] succeeds.
					case BaseActivity.CARD_OPERATION_AVATAR:
						try {
							new CallToServer().execute(
								"1", 
								"1", 
								String.valueOf(queueItem.getId_user()), 
								"0", 
								user.getUserImages().getUserAvatar() == null ? "delete" : "upload",
								"0"
							);
						}
						catch(Exception e) {
							// Any exception while building the arguments or starting the task is
							// logged, and the loop moves on to the next entry.
							Crashlytics.logException(e);
						}
					
						break;
					
					case BaseActivity.CARD_OPERATION_LOGO:
						try {
							new CallToServer().execute(
								"1", 
								"2", 
								String.valueOf(queueItem.getId_user()), 
								"0", 
								user.getUserImages().getUserLogo() == null ? "delete" : "upload",
								"0"
							);
						}
						catch(Exception e) {	
							Crashlytics.logException(e);
						}
						
						break;
					
					// Slot [4] is null here; CallToServer's card-info branch calls syncAction and
					// never reads slot [4], and parseInt is only applied to slots 0, 1, 2, 3 and
					// 5.
					case BaseActivity.CARD_OPERATION_CARD_INFO:
						try {
							new CallToServer().execute(
								"1", 
								"3",
								String.valueOf(queueItem.getId_user()),
								"0",
								null,
								"0"
							);
						}
						catch(Exception e) {	
							Crashlytics.logException(e);
						}
						
						break;
					
					// Privacy forwards the stored params unchanged; CallToServer reads them as a
					// JSON array whose first element is an int, e.g. "[1]" leads to
					// setUserPrivate(1).
					case BaseActivity.CARD_OPERATION_PRIVACY:
						try {
							new CallToServer().execute(
								"1", 
								"5", 
								String.valueOf(queueItem.getId_user()), 
								"0", 
								queueItem.getParams(),
								"0"
							);
						}
						catch(Exception e) {	
							Crashlytics.logException(e);
						}
						
						break;
					
					case BaseActivity.CARD_OPERATION_BACKGROUND:
						try {
							new CallToServer().execute(
								"1", 
								"6", 
								String.valueOf(queueItem.getId_user()), 
								"0", 
								user.getUserImages().getUserBg() == null ? "delete" : "upload",
								"0"
							);
						}
						catch(Exception e) {
							Crashlytics.logException(e);
						}
						
						break;
					
					case BaseActivity.CARD_OPERATION_BACKGROUND_BIO:
						try {
							new CallToServer().execute(
								"1", 
								"7", 
								String.valueOf(queueItem.getId_user()), 
								"0", 
								user.getUserImages().getUserBgBio() == null ? "delete" : "upload",
								"0"
							);
						}
						catch(Exception e) {
							Crashlytics.logException(e);						
						}
						
						break;
						
					// Unrecognised card operations start no task.
					default:
						break;
							
				}
					
			}
				
		}

		return true;
			
	}
	
	/**
	 * Follows the same flow as startCardQueue for agenda entries, except that one try covers the
	 * whole switch. Every entry passes its partner id in slot [3] and its own code in slot [5];
	 * the code is later used to flush requests, recommendations and favorites.
	 */
	public boolean startAgendaQueue() {

		queue.open();
		List<QueueAgenda> queueList = queue.popAgendaOperations(Integer.parseInt(user.getUserAccount().getUserId()));
		queue.close();

		if (queueList != null && queueList.size() > 0) {

			for (int i = 0; i < queueList.size(); i++) {
				QueueAgenda queueItem = queueList.get(i);
				int operation = queueItem.getOperation();

				try {

					switch (operation) {

						case BaseActivity.AGENDA_OPERATION_REQUEST:
							new CallToServer().execute(
								"2",
								"1",
								String.valueOf(queueItem.getId_user()),
								String.valueOf(queueItem.getId_user_him()),
								queueItem.getParams(),
								String.valueOf(queueItem.getCode())
							);
							break;

						case BaseActivity.AGENDA_OPERATION_RECOMMENDATION:
							new CallToServer().execute(
								"2",
								"2",
								String.valueOf(queueItem.getId_user()),
								String.valueOf(queueItem.getId_user_him()),
								queueItem.getParams(),
								String.valueOf(queueItem.getCode())
							);
							break;

						case BaseActivity.AGENDA_OPERATION_NOTE:
							new CallToServer().execute(
								"2", 
								"3",
								String.valueOf(queueItem.getId_user()),
								String.valueOf(queueItem.getId_user_him()),
								queueItem.getParams(),
								String.valueOf(queueItem.getCode())
							);
							break;

						case BaseActivity.AGENDA_OPERATION_SYNC:
							new CallToServer().execute(
								"2", 
								"4",
								String.valueOf(queueItem.getId_user()),
								String.valueOf(queueItem.getId_user_him()), 
								queueItem.getParams(),
								String.valueOf(queueItem.getCode())
							);
							break;

						case BaseActivity.AGENDA_OPERATION_FAVORITE:
							new CallToServer().execute(
								"2", 
								"5",
								String.valueOf(queueItem.getId_user()),
								String.valueOf(queueItem.getId_user_him()),
								queueItem.getParams(),
								String.valueOf(queueItem.getCode())
							);
							break;
							
						// Unlike the card and slid queues, unrecognised agenda operations are
						// still sent, with the raw operation number in slot [1]. CallToServer's
						// agenda switch has no branch for them, so the response stays the default
						// one.
						default:
							new CallToServer().execute(
									"2",
									String.valueOf(operation),
									String.valueOf(queueItem.getId_user()),
									String.valueOf(queueItem.getId_user_him()), 
									queueItem.getParams(),
									String.valueOf(queueItem.getCode())
								);
							break;
							
					}
					
				} catch (Exception e) {
					Crashlytics.logException(e);
				} 

			}
			
		}
		
		return true;
		
	}

	/**
	 * Sends stored notification entries; slot [3] carries the notification id rather than a
	 * partner id, and slot [5] is always "0".
	 */
	public boolean startNotificationsQueue() {

		queue.open();
		List<QueueNotifications> queueList = queue.popNotificationOperations(Integer.parseInt(user.getUserAccount().getUserId()));
		queue.close();
		
		if (queueList != null && queueList.size() > 0) {

			for (int i = 0; i < queueList.size(); i++) {
				
				QueueNotifications queueItem = queueList.get(i);
				int operation	=	queueItem.getOperation();

				try {

					switch (operation) {

						// Each numbered case, like the default, passes the operation number itself
						// as slot [1]. Only operations 1 and 6 reach a controller in CallToServer;
						// for the others the task ends with the default response and nothing is
						// flushed.
						case 1:
							new CallToServer().execute(
								"3", 
								"1", 
								String.valueOf(queueItem.getId_user()), 
								String.valueOf(queueItem.getId_notification()), 
								queueItem.getParams(), 
								"0"
							);
							break;

						case 2:
							new CallToServer().execute(
								"3", 
								"2", 
								String.valueOf(queueItem.getId_user()), 
								String.valueOf(queueItem.getId_notification()), 
								queueItem.getParams(), 
								"0"
							);
							break;

						case 3:
							new CallToServer().execute(
								"3", 
								"3", 
								String.valueOf(queueItem.getId_user()), 
								String.valueOf(queueItem.getId_notification()), 
								queueItem.getParams(), 
								"0"
							);
							break;

						case 4:
							new CallToServer().execute(
								"3", 
								"4", 
								String.valueOf(queueItem.getId_user()), 
								String.valueOf(queueItem.getId_notification()), 
								queueItem.getParams(), 
								"0"
							);
							break;

						case 5:
							new CallToServer().execute(
								"3", 
								"5", 
								String.valueOf(queueItem.getId_user()), 
								String.valueOf(queueItem.getId_notification()), 
								queueItem.getParams(), 
								"0"
							);
							break;
						
						case 6:
							new CallToServer().execute(
								"3", 
								"6", 
								String.valueOf(queueItem.getId_user()), 
								String.valueOf(queueItem.getId_notification()), 
								queueItem.getParams(), 
								"0"
							);
							break;
							
						default:
							new CallToServer().execute(
								"3", 
								String.valueOf(operation), 
								String.valueOf(queueItem.getId_user()),
								String.valueOf(queueItem.getId_notification()), 
								queueItem.getParams(), 
								"0"
							);
							break;

					}

				} catch (Exception e) {
					Crashlytics.logException(e);
				}
				
			}
		
		}
		
		return true;
		
	}
	
	/**
	 * Counts stored notification entries for the current user by reading the same list that
	 * startNotificationsQueue reads, returning 0 when the data source gives null.
	 */
	public int countNotificationsQueue() {

		queue.open();
		List<QueueNotifications> queueList = queue.popNotificationOperations(Integer.parseInt(user.getUserAccount().getUserId()));
		queue.close();
		
		return queueList == null ? 0 : queueList.size();
		
	}

	/**
	 * Sends stored slid entries. Send-email entries put "0" in slot [3], so their later flush is
	 * keyed on partner id 0.
	 */
	public boolean startSlidQueue() {

		queue.open();
		List<QueueSlid> queueList = queue.popSlidOperations(Integer.parseInt(user.getUserAccount().getUserId()));
		queue.close();
		
		if (queueList != null && queueList.size() > 0) {

			for (int i = 0; i < queueList.size(); i++) {

				QueueSlid queueItem = queueList.get(i);
				int operation	=	queueItem.getOperation();

				try {

					switch (operation) {

						case BaseActivity.SLID_OPERATION_BOOKING:
							new CallToServer().execute(
								"4", 
								"1", 
								String.valueOf(queueItem.getId_user()), 
								String.valueOf(queueItem.getId_user_him()), 
								queueItem.getParams(), 
								"0"
							);
							break;

						case BaseActivity.SLID_OPERATION_SEND_SLID:
							new CallToServer().execute(
								"4", 
								"2", 
								String.valueOf(queueItem.getId_user()), 
								String.valueOf(queueItem.getId_user_him()), 
								queueItem.getParams(), 
								"0"
							);
							break;

						// Before the delete is sent, this flushes the booking and send-slid
						// entries stored for the same user and partner. The flush runs
						// synchronously on the calling thread, ahead of the task start.
						case BaseActivity.SLID_OPERATION_DELETE:
							queue.open();
							queue.flushSlidOperation(queueItem.getId_user(), BaseActivity.SLID_OPERATION_BOOKING, queueItem.getId_user_him());
							queue.flushSlidOperation(queueItem.getId_user(), BaseActivity.SLID_OPERATION_SEND_SLID, queueItem.getId_user_him());
							queue.close();
							
							new CallToServer().execute(
								"4", 
								"3", 
								String.valueOf(queueItem.getId_user()), 
								String.valueOf(queueItem.getId_user_him()), 
								queueItem.getParams(), 
								"0"
							);
							break;

						case BaseActivity.SLID_OPERATION_SEND_EMAIL:
							new CallToServer().execute(
								"4", 
								"4", 
								String.valueOf(queueItem.getId_user()), 
								"0", 
								queueItem.getParams(), 
								"0"
							);
							break;
						
						// Unrecognised slid operations start no task.
						default:
							break;

					}

				} catch (Exception e) {		
					Crashlytics.logException(e);
				}

			}

		}

		return true;

	}
	
	/**
	 * The body is empty. The call inside CallToServer.doInBackground resolves to the
	 * manageNetworkResults declared in the inner class, so that call never reaches this method.
	 */
	public void manageNetworkResults(SlidServerResponse result) {

	};
	
	/**
	 * Runs one queued operation off the caller's thread. Slots are [0] group, [1] operation, [2]
	 * user id, [3] partner or notification id, [4] payload and [5] code. Every slot except [4]
	 * must be a decimal integer string, or parseInt throws before any server call.
	 */
	private class CallToServer extends AsyncTask<String, Void, Void> {

		/**
		 * Set from the slots at the start of doInBackground and read by manageNetworkResults,
		 * which runs afterwards on the same background thread to decide what to flush.
		 */
		private int op_type;
		private int operation;
		private int id_user;
		private int id_user_him;
		private int code;

		/**
		 * Parses the numeric slots into fields, creates the controller for the group, and stores
		 * its response in r. When no branch assigns r, because the operation is unrecognised or a
		 * payload fails to parse, r stays the freshly constructed SlidServerResponse. Whether the
		 * entry is flushed then depends on that object's status.
		 */
		protected Void doInBackground(String... params) {

			op_type			=   Integer.parseInt(params[0]);
			operation		=   Integer.parseInt(params[1]);
			id_user			=   Integer.parseInt(params[2]);
			id_user_him		=   Integer.parseInt(params[3]);
			code			=   Integer.parseInt(params[5]);
	
			SlidServerResponse r = new SlidServerResponse();
			
			switch (op_type) {

				case BaseActivity.CARD_OPERATION:
					CardController slidCardController = new CardController(context);
					
					switch (operation) {
					
						// Slot [4] is compared with "upload", and any other value calls
						// deleteImageAction. Avatar, logo, background and bio background pass "1"
						// to "4" in that order to pick the image.
						case BaseActivity.CARD_OPERATION_AVATAR:
							r = params[4].equals("upload") ? 
								slidCardController.uploadImageAction("1") : slidCardController.deleteImageAction("1");
							break;
						
						case BaseActivity.CARD_OPERATION_LOGO:
							r = params[4].equals("upload") ? 
								slidCardController.uploadImageAction("2") : slidCardController.deleteImageAction("2");
							break;
							
						case BaseActivity.CARD_OPERATION_CARD_INFO:
							r = slidCardController.syncAction(context);
							break;
						
						case BaseActivity.CARD_OPERATION_PRIVACY:
							// Any failure while parsing the payload or calling the controller is
							// logged and leaves r at its default.
							try {
								JSONArray paramsList = new JSONArray(params[4]);
								r = slidCardController.setUserPrivate(paramsList.getInt(0));
							} catch(Exception e) {
								Crashlytics.logException(e);
							}
							
							break;
							
						case BaseActivity.CARD_OPERATION_BACKGROUND:
							r = params[4].equals("upload") ? 
								slidCardController.uploadImageAction("3") : slidCardController.deleteImageAction("3");
							break;
						
						case BaseActivity.CARD_OPERATION_BACKGROUND_BIO:
							r = params[4].equals("upload") ? 
								slidCardController.uploadImageAction("4") : slidCardController.deleteImageAction("4");
							break;
						
						default:
							break;
					
					}
					
					break;
					
				case BaseActivity.AGENDA_OPERATION:
					AgendaController slidAgendaController = new AgendaController(context);
					
					switch (operation) {

						// Request expects a one-element JSON array holding a string. A
						// JSONException is printed and r is left at its default.
						case BaseActivity.AGENDA_OPERATION_REQUEST:
							try {
								JSONArray paramsList = new JSONArray(params[4]);
								r = slidAgendaController.addRequestAction(id_user, 
										id_user_him, paramsList.getString(0));
							} catch(JSONException e) {
								e.printStackTrace();
							}
							
							break;
							
						// Recommendation expects a JSON array of an int followed by a string, e.g.
						// [3,"text"] calls addRecommendationAction(id_user, id_user_him, 3,
						// "text").
						case BaseActivity.AGENDA_OPERATION_RECOMMENDATION:
							try {
								JSONArray paramsList = new JSONArray(params[4]);
								r = slidAgendaController.addRecommendationAction(id_user, 
										id_user_him, paramsList.getInt(0), paramsList.getString(1));
							} catch(JSONException e) {
								e.printStackTrace();
							}	

							break;
							
						case BaseActivity.AGENDA_OPERATION_NOTE:
							// Note and favorite pass slot [4] through as a raw string without
							// parsing it as JSON.
							r = slidAgendaController.updateNote(id_user, id_user_him, params[4]);
							break;
							
						// Sync expects two ints, e.g. "[1,0]" calls updateSync(id_user,
						// id_user_him, 1, 0).
						case BaseActivity.AGENDA_OPERATION_SYNC:
							try {
								JSONArray paramsList = new JSONArray(params[4]);
								r = slidAgendaController.updateSync(id_user,
										id_user_him, paramsList.getInt(0), paramsList.getInt(1));
							} catch(JSONException e) {
								e.printStackTrace();
							}
							
							break;
							
						case BaseActivity.AGENDA_OPERATION_FAVORITE:
							r = slidAgendaController.updateFavorite(id_user, id_user_him, params[4]);
							break;

						default:
							break;
							
					}
					
					break;
					
				case BaseActivity.NOTIFICATION_OPERATION:
					NotificationsController notificationsController = new NotificationsController(context);
					
					switch (operation) {

						// Operation 1 uses the notification id from slot [3], which is held in
						// id_user_him, together with a two-int JSON array.
						case 1:
							try {
								JSONArray paramsList = new JSONArray(params[4]);
								r = notificationsController.updateNotificationNewAction(id_user_him, 
										paramsList.getInt(0), paramsList.getInt(1));
							} catch(Exception e) {
								e.printStackTrace();
							}

							break;
						
						case 6:
							try {
								// Delete parses slot [3] again directly; it is the same value
								// already stored in id_user_him.
								r = notificationsController.deleteNotificationAction(Integer.parseInt(params[3]));
							} catch(Exception e) {
								e.printStackTrace();
							}
							
							break;
							
						default:
							break;
					
					}
					
					break;
					
				case BaseActivity.SLID_OPERATION:
					SlidController slidController = new SlidController(context);
					
					switch (operation) {

						// Booking passes the raw payload, send-slid and delete need only the two
						// ids, and send-email uses the user id and the payload.
						case BaseActivity.SLID_OPERATION_BOOKING:
							r = slidController.bookingSlidsAction(id_user, id_user_him, params[4]);
							break;

						case BaseActivity.SLID_OPERATION_SEND_SLID:
							r = slidController.sendSlids(id_user, id_user_him);
							break;
							
						case BaseActivity.SLID_OPERATION_DELETE:
							r = slidController.deleteSlidAction(id_user, id_user_him);
							break;
							
						case BaseActivity.SLID_OPERATION_SEND_EMAIL:
							r = slidController.sendEmail(id_user, params[4]);
							break;
							
						default:
							break;
							
					}
					
					break;

				default:
					break;

			}
			
			// Called here on the background thread rather than in onPostExecute, so the flushes
			// below use the shared data source off the main thread.
			manageNetworkResults(r);
			
			return null;
			
		}
		
		/**
		 * Flushes the just-sent entry only when the status is 1; any other status leaves storage
		 * untouched. Group and operation pairs not listed in the inner switches flush nothing.
		 */
		protected void manageNetworkResults(SlidServerResponse result) {
			
			if (result.getStatus() == 1) {

				switch (op_type) {

					case BaseActivity.CARD_OPERATION:
						switch (operation) {
						
							case BaseActivity.CARD_OPERATION_AVATAR:
							case BaseActivity.CARD_OPERATION_LOGO:
							case BaseActivity.CARD_OPERATION_CARD_INFO:
							case BaseActivity.CARD_OPERATION_PRIVACY:
							case BaseActivity.CARD_OPERATION_BACKGROUND:
							case BaseActivity.CARD_OPERATION_BACKGROUND_BIO:
								queue.open();
								// Card entries are flushed by user and operation alone, since they
								// carry no partner id or code.
								queue.flushCardOperation(id_user, operation);
								queue.close();
								break;	
						}
						
						break;

					case BaseActivity.AGENDA_OPERATION:
						switch (operation) {
	
							case BaseActivity.AGENDA_OPERATION_REQUEST:
							case BaseActivity.AGENDA_OPERATION_RECOMMENDATION:
							case BaseActivity.AGENDA_OPERATION_FAVORITE:
								queue.open();
								// Agenda operations 1, 2 and 5 are removed by the code passed in
								// slot [5]. Operations 3 and 4 are removed by operation and partner id.
								queue.flushAgendaOperation(id_user, code);
								queue.close();
								break;
							
							case BaseActivity.AGENDA_OPERATION_NOTE:
							case BaseActivity.AGENDA_OPERATION_SYNC:
								queue.open();
								queue.flushAgendaOperation(id_user, operation, id_user_him);
								queue.close();
								break;
								
						}
						
						break;
	
					case BaseActivity.NOTIFICATION_OPERATION:
						switch (operation) {
	
							// These are the only notification operations that doInBackground sends
							// to a controller. The flush key is the notification id held in
							// id_user_him.
							case 1: 
							case 6:
								queue.open();
								queue.flushNotificationOperation(id_user, operation, id_user_him);
								queue.close();
								break;
							
						}
						
						break;
	
					case BaseActivity.SLID_OPERATION:
						switch (operation) {
	
							// Every slid operation is flushed by user, operation and partner id;
							// for send-email the partner id is the 0 that startSlidQueue passed.
							case BaseActivity.SLID_OPERATION_BOOKING:
							case BaseActivity.SLID_OPERATION_SEND_SLID:
							case BaseActivity.SLID_OPERATION_DELETE:
							case BaseActivity.SLID_OPERATION_SEND_EMAIL:
								queue.open();
								queue.flushSlidOperation(id_user, operation, id_user_him);
								queue.close();
								break;
							
						}
						
						break;
				}

			}

		}

	}

}
