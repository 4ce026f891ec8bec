package com.peltetro.slid_android_app.queue;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Replays locally queued card, agenda, notification and slid operations against the server for the
 * signed-in user. Each entry is sent by its own CallToServer task, and most entries are removed
 * from the queue only after the server answers with status 1.
 */
public class Queue {
	
	private static final String TAG = "Queue";

	private QueueDataSource queue 	=	null;
	private Context context			=	null;
	private UserDataSource user		=	null;
	
	public Queue(Context context) {

		this.context	=	context;
		queue 			=	new QueueDataSource(context);
		user 			= 	new UserDataSource(context);

	}
	
	/**
	 * Returns true as soon as every call is scheduled. Server results arrive later on the task
	 * threads, so the return value says nothing about success.
	 */
	public boolean startCardQueue() {
		
		List<QueueCard> queueList = new ArrayList<QueueCard>();
		
		queue.open();
		// The stored user id must parse as an int, or NumberFormatException leaves this method
		// before anything is sent.
		queueList 	=	queue.popCardOperations(Integer.parseInt(user.getUserAccount().getUserId()));
		queue.close();
			
		if (queueList != null && queueList.size() > 0) {
				
			for (int i = 0; i < queueList.size(); i++) {
				QueueCard queueItem = new QueueCard();
				queueItem		=	queueList.get(i);
				int operation	=	queueItem.getOperation();
					
				switch(operation) {
				
					// Whether to upload or delete is read from the current user images at replay
					// time, not from the queued entry. An avatar cleared after queueing is sent as
					// a delete.
					case 1:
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
							Crashlytics.logException(e);
						}
					
						break;
					
					case 2:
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
					
					// Sync takes no payload, so the null fifth argument is never read for this
					// operation.
					case 3: 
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
					
					// The payload must be a JSON array whose first element is an int, for example
					// "[1]".
					case 5: 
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
					
					case 6:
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
					
					case 7:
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
						
					default:
						break;
							
				}
					
			}
				
		}

		return true;
			
	}
	
	public boolean startAgendaQueue() {

		List<QueueAgenda> queueList = new ArrayList<QueueAgenda>();

		queue.open();
		queueList 	=	queue.popAgendaOperations(Integer.parseInt(user.getUserAccount().getUserId()));
		queue.close();

		if (queueList != null && queueList.size() > 0) {

			for (int i = 0; i < queueList.size(); i++) {
				QueueAgenda queueItem = new QueueAgenda();
				queueItem = queueList.get(i);
				int operation = queueItem.getOperation();

				// One try covers the whole switch, so a failure to schedule one entry is logged
				// and the loop moves on to the next.
				try {

					switch (operation) {

						case 1:
							new CallToServer().execute(
								"2",
								"1",
								String.valueOf(queueItem.getId_user()),
								String.valueOf(queueItem.getId_user_him()),
								queueItem.getParams(),
								String.valueOf(queueItem.getCode())
							);
							break;

						case 2:
							new CallToServer().execute(
								"2",
								"2",
								String.valueOf(queueItem.getId_user()),
								String.valueOf(queueItem.getId_user_him()),
								queueItem.getParams(),
								String.valueOf(queueItem.getCode())
							);
							break;

						case 3:
							new CallToServer().execute(
								"2", 
								"3",
								String.valueOf(queueItem.getId_user()),
								String.valueOf(queueItem.getId_user_him()),
								queueItem.getParams(),
								String.valueOf(queueItem.getCode())
							);
							break;

						case 4:
							new CallToServer().execute(
								"2", 
								"4",
								String.valueOf(queueItem.getId_user()),
								String.valueOf(queueItem.getId_user_him()), 
								queueItem.getParams(),
								String.valueOf(queueItem.getCode())
							);
							break;

						case 5:
							new CallToServer().execute(
								"2", 
								"5",
								String.valueOf(queueItem.getId_user()),
								String.valueOf(queueItem.getId_user_him()),
								queueItem.getParams(),
								String.valueOf(queueItem.getCode())
							);
							break;
							
						// Operation codes outside 1 to 5 are still forwarded. The task leaves such
						// calls with an empty response.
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
	 * Notification entries are sent but not removed here. Only operations 1 and 6 are removed, and
	 * only when the server answers with status 1.
	 */
	public boolean startNotificationsQueue() {

		List<QueueNotifications> queueList = new ArrayList<QueueNotifications>();
		
		queue.open();
		queueList 	=	queue.popNotificationOperations(Integer.parseInt(user.getUserAccount().getUserId()));
		queue.close();
		
		if (queueList != null && queueList.size() > 0) {

			for (int i = 0; i < queueList.size(); i++) {
				
				QueueNotifications queueItem = new QueueNotifications();
				queueItem		=	queueList.get(i);
				int operation	=	queueItem.getOperation();

				try {

					switch (operation) {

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
	 * Counts the pending notification entries without sending anything. A null list from the data
	 * source counts as 0.
	 */
	public int countNotificationsQueue() {

		List<QueueNotifications> queueList = new ArrayList<QueueNotifications>();
		
		queue.open();
		queueList 	=	queue.popNotificationOperations(Integer.parseInt(user.getUserAccount().getUserId()));
		queue.close();
		
		return queueList == null ? 0 : queueList.size();
		
	}

	public boolean startSlidQueue() {

		List<QueueSlid> queueList =	new ArrayList<QueueSlid>();
		
		queue.open();
		queueList =	queue.popSlidOperations(Integer.parseInt(user.getUserAccount().getUserId()));
		queue.close();
		
		if (queueList != null && queueList.size() > 0) {

			for (int i = 0; i < queueList.size(); i++) {

				QueueSlid queueItem = new QueueSlid();
				queueItem		=	queueList.get(i);
				int operation	=	queueItem.getOperation();

				try {

					switch (operation) {

						case 1:
							new CallToServer().execute(
								"4", 
								"1", 
								String.valueOf(queueItem.getId_user()), 
								String.valueOf(queueItem.getId_user_him()), 
								queueItem.getParams(), 
								"0"
							);
							break;

						case 2:
							new CallToServer().execute(
								"4", 
								"2", 
								String.valueOf(queueItem.getId_user()), 
								String.valueOf(queueItem.getId_user_him()), 
								queueItem.getParams(), 
								"0"
							);
							break;

						// Removes this pair's pending book and send entries before queueing the
						// delete, so they are not replayed for a pair that is being deleted.
						case 3:
							queue.open();
							queue.flushSlidOperation(queueItem.getId_user(), 1, queueItem.getId_user_him());
							queue.flushSlidOperation(queueItem.getId_user(), 2, queueItem.getId_user_him());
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

						// There is no second user for this operation. The slot carries "0", and
						// that 0 is the key later used to remove the entry.
						case 4:
							new CallToServer().execute(
								"4", 
								"4", 
								String.valueOf(queueItem.getId_user()), 
								"0", 
								queueItem.getParams(), 
								"0"
							);
							break;
						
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
	 * Empty. Calls inside CallToServer resolve to the task's own method with the same name, not to
	 * this one.
	 */
	public void manageNetworkResults(SlidServerResponse result) {

	};
	
	/**
	 * Argument contract: [0] category (1 card, 2 agenda, 3 notifications, 4 slid), [1] operation,
	 * [2] user id, [3] second id, [4] payload or action, [5] code. Every slot except [4] must
	 * parse as an int, or the task fails before any request is made.
	 */
	private class CallToServer extends AsyncTask<String, Void, Void> {

		private int op_type;
		private int operation;
		private int id_user;
		private int id_user_him;
		private int code;

		protected Void doInBackground(String... params) {

			op_type			=   Integer.parseInt(params[0]);
			operation		=   Integer.parseInt(params[1]);
			id_user			=   Integer.parseInt(params[2]);
			id_user_him		=   Integer.parseInt(params[3]);
			code			=   Integer.parseInt(params[5]);
	
			// Stays an empty response when no operation matches or when the payload cannot be
			// parsed.
			SlidServerResponse r = new SlidServerResponse();
			
			switch (op_type) {

				case 1:
					CardController slidCardController = new CardController(context);
					
					switch (operation) {
					
						case 1:
							r = params[4].equals("upload") ? 
								slidCardController.uploadImageAction("1") : slidCardController.deleteImageAction("1");
							break;
						
						case 2:
							r = params[4].equals("upload") ? 
								slidCardController.uploadImageAction("2") : slidCardController.deleteImageAction("2");
							break;
							
						case 3: 
							r = slidCardController.syncAction(context);
							break;
						
						case 5:
							try {
								// Any parse or call failure here is logged, and the empty response
								// is passed on.
								JSONArray paramsList = new JSONArray(params[4]);
								r = slidCardController.setUserPrivate(paramsList.getInt(0));
							} catch(Exception e) {
								Crashlytics.logException(e);
							}
							
							break;
							
						case 6:
							r = params[4].equals("upload") ? 
								slidCardController.uploadImageAction("3") : slidCardController.deleteImageAction("3");
							break;
						
						case 7:
							r = params[4].equals("upload") ? 
								slidCardController.uploadImageAction("4") : slidCardController.deleteImageAction("4");
							break;
						
						default:
							break;
					
					}
					
					break;
					
				case 2:
					AgendaController slidAgendaController = new AgendaController(context);
					
					switch (operation) {

						case 1:
							try {
								JSONArray paramsList = new JSONArray(params[4]);
								r = slidAgendaController.addRequestAction(id_user, 
										id_user_him, paramsList.getString(0));
							} catch(JSONException e) {
								e.printStackTrace();
							}
							
							break;
							
						case 2:
							try {
								JSONArray paramsList = new JSONArray(params[4]);
								r = slidAgendaController.addRecommendationAction(id_user, 
										id_user_him, paramsList.getInt(0), paramsList.getString(1));
							} catch(JSONException e) {
								e.printStackTrace();
							}	

							break;
							
						case 3:
							// Note and favorite take the raw payload string, not a JSON array.
							r = slidAgendaController.updateNote(id_user, id_user_him, params[4]);
							break;
							
						case 4:
							try {
								JSONArray paramsList = new JSONArray(params[4]);
								r = slidAgendaController.updateSync(Integer.parseInt(params[2]),
										Integer.parseInt(params[3]), paramsList.getInt(0), paramsList.getInt(1));
							} catch(JSONException e) {
								e.printStackTrace();
							}
							
							break;
							
						case 5:
							r = slidAgendaController.updateFavorite(id_user, id_user_him, params[4]);
							break;

						default:
							break;
							
					}
					
					break;
					
				case 3:
					NotificationsController notificationsController = new NotificationsController(context);
					
					switch (operation) {

						case 1:
							try {
								JSONArray paramsList = new JSONArray(params[4]);
								// The payload must be a JSON array of two ints, for example
								// "[3,1]".
								r = notificationsController.updateNotificationNewAction(id_user_him, 
										paramsList.getInt(0), paramsList.getInt(1));
							} catch(Exception e) {
								e.printStackTrace();
							}

							break;
						
						case 6:
							try {
								// Uses the notification id carried in slot [3].
								r = notificationsController.deleteNotificationAction(Integer.parseInt(params[3]));
							} catch(Exception e) {
								e.printStackTrace();
							}
							
							break;
							
						default:
							break;
					
					}
					
					break;
					
				case 4:
					SlidController slidController = new SlidController(context);
					
					switch (operation) {

						case 1: 
							r = slidController.bookingSlidsAction(id_user, id_user_him, params[4]);
							break;

						case 2: 
							r = slidController.sendSlids(id_user, id_user_him);
							break;
							
						case 3: 
							r = slidController.deleteSlidAction(id_user, id_user_him);
							break;
							
						case 4: 
							r = slidController.sendEmail(id_user, params[4]);
							break;
							
						default:
							break;
							
					}
					
					break;

				default:
					break;

			}
			
			// Runs on the background thread, so the queue data source is also opened and closed
			// off the main thread.
			manageNetworkResults(r);
			
			return null;
			
		}
		
		/**
		 * Status 1 is the only result that removes a queue entry. Any other status leaves it in
		 * place to be replayed on the next run.
		 */
		protected void manageNetworkResults(SlidServerResponse result) {
			
			if (result.getStatus() == 1) {

				switch (op_type) {

					case 1: 
						switch (operation) {
						
							case 1:
							case 2: 
							case 3: 
							case 5: 
							case 6: 
							case 7: 
								queue.open();
								queue.flushCardOperation(id_user, operation);
								queue.close();
								break;	
						}
						
						break;

					case 2: 
						switch (operation) {
	
							case 1:
							case 2: 
							case 5: 
								queue.open();
								// Agenda operations 1, 2 and 5 are removed by the code passed in
								// slot [5]. Operations 3 and 4 are removed by operation and partner id.
								queue.flushAgendaOperation(id_user, code);
								queue.close();
								break;
							
							case 3:
							case 4:
								queue.open();
								queue.flushAgendaOperation(id_user, operation, id_user_him);
								queue.close();
								break;
								
						}
						
						break;
	
					case 3:
						switch (operation) {
	
							case 1: 
							case 6:
								queue.open();
								// For notifications, id_user_him holds the notification id taken
								// from slot [3].
								queue.flushNotificationOperation(id_user, operation, id_user_him);
								queue.close();
								break;
							
						}
						
						break;
	
					case 4: 
						switch (operation) {
	
							case 1: 
							case 2: 
							case 3: 
							case 4: 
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
