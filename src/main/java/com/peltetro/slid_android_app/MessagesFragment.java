/*
 * Shows the user's notifications in a list that a loader fills, with swipe-to-dismiss and undo
 * provided by a wrapper adapter. onCreateView builds the adapters and starts loader 0, and
 * onLoadFinished refills the adapter and switches the empty-state views on or off. Deleting a row,
 * or opening an unread one, updates the local database and, for reads, queues a server operation
 * and starts the notifications queue. Both then set the application-wide refresh flag and notify
 * the host activity through MessagesFragmentListener, which onAttach requires. Tapping a row
 * either shows its comment in a dialog or opens the contact card with a JSON payload.
 */
package com.peltetro.slid_android_app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;
import com.peltetro.slid_android_app.adapters.MessagesAdapter;
import com.peltetro.slid_android_app.database.datasource.NotificationsDataSource;
import com.peltetro.slid_android_app.database.datasource.QueueDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.Notifications;
import com.peltetro.slid_android_app.loaders.NotificationsDataLoader;
import com.peltetro.slid_android_app.queue.Queue;
import com.peltetro.slid_android_app.util.SlidUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesFragment extends Fragment implements ContextualUndoAdapter.DeleteItemCallback,
		LoaderManager.LoaderCallbacks<List> {

	/** The tag used to log to adb console. **/
	static private final String TAG = "MessagesTab";
	private ListView listMessages;
	private Button emptyText;
	private Button emptyText2;
	private RelativeLayout mainLayoutMessages;
	/**
	 * Read for the account's user id when queueing the mark-all-read operation.
	 */
	private UserDataSource user = null;
	private MessagesAdapter messagesAdapter;
	private ContextualUndoAdapter undoAdapter;
	private ImageView mBlurredBackground;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_messages,
				container, false);
		user = new UserDataSource(getActivity());
		listMessages = (ListView) rootView.findViewById(R.id.listViewMessages);
		mainLayoutMessages = (RelativeLayout) rootView
				.findViewById(R.id.mainLayoutMessages);
		emptyText = (Button) rootView.findViewById(R.id.empty_text_1);
		emptyText2 = (Button) rootView.findViewById(R.id.empty_text_2);
		mBlurredBackground = (ImageView) rootView.findViewById(R.id.blurred_background);
		messagesAdapter = new MessagesAdapter(getActivity());
		listMessages.setOnItemClickListener(messageUserClickedHandler);
		listMessages.setAdapter(messagesAdapter);
		listMessages.setVisibility(View.VISIBLE);
		// The default blurred bitmap is set first, so the view has an image before
		// loadUserBlurredBackground may replace it.
		mBlurredBackground.setImageBitmap(BaseActivity.getDefaultBlurredBg());
		SlidUtils.loadUserBlurredBackground(mBlurredBackground);
		// The wrapper delegates rows to messagesAdapter and calls deleteItem on this fragment to
		// carry out a removal. It needs the list view set before it is installed as the list's
		// adapter.
		undoAdapter = new ContextualUndoAdapter(messagesAdapter,
				R.layout.undo_row, R.id.undo_row_undobutton, this);
		undoAdapter.setAbsListView(listMessages);
		listMessages.setAdapter(undoAdapter);
		// restartLoader discards any earlier loader with id 0, so each newly created view queries
		// the notifications again.
		getLoaderManager().restartLoader(0, null, this);
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
        Tracker t = ((BaseActivity) getActivity().getApplication()).getTracker();
        // Set screen name.
        t.setScreenName("slid.notifications");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Commits any row still showing its undo button, so that deletion goes through deleteItem
		// instead of staying pending.
		undoAdapter.removePendingItem();
		// The flag is set by deleteItem and markSingleMessageAsRead. The list reloads once and the
		// flag is then cleared.
		if (((BaseActivity) getActivity().getApplication()).isRefreshMessagesList()) {
    		refreshList();
    		((BaseActivity) getActivity().getApplication()).setRefreshMessagesList(false);
    	}
	}

	@Override
	public void deleteItem(int position) {
		// Saved before the adapters are reset, because re-setting an adapter moves the list back
		// to its start.
		int firstItem = listMessages.getFirstVisiblePosition();
		messagesAdapter.removeRecord(position);
		// Setting both adapters again forces the list to rebuild from the changed data. The undo
		// wrapper goes last so that swiping keeps working.
		listMessages.setAdapter(messagesAdapter);
		listMessages.setAdapter(undoAdapter);
		((BaseActivity) getActivity().getApplication()).setRefreshMessagesList(true);
		mCallback.messageReadOrDeleted();
		// to avoid scrolling to bottom of list after a message is deleted		
        if (listMessages.getCount() -1 >= firstItem) {
        	listMessages.setSelection(firstItem);
        }
	}

	@Override
	public Loader<List> onCreateLoader(int id, Bundle args) {
		// The result reaches onLoadFinished. The id and args are not used.
		NotificationsDataLoader loader = new NotificationsDataLoader(
				getActivity());
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List> loader, List data) {
		// The adapter is cleared and then filled again, so repeated loads never duplicate rows.
		// Each element of the raw list is cast to Notifications.
		messagesAdapter.clear();
		for (int i = 0; i < data.size(); i++) {
			messagesAdapter.add((Notifications) data.get(i));
		}
		// Test if empty.
		if (messagesAdapter.getCount() == 0) {
			mainLayoutMessages.setBackgroundResource(R.drawable.bgcontactsempty);
			emptyText2.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.VISIBLE);
		} else {
			// Resource 0 removes the empty-list background.
			mainLayoutMessages.setBackgroundResource(0);
			emptyText2.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<List> loader) {
		// Drops the rows so the adapter no longer refers to data the loader is releasing.
		messagesAdapter.clear();
	}

	
	/**
	 * Set in onAttach and called after a delete or a single read so the host can update.
	 */
	MessagesFragmentListener mCallback;
	public interface MessagesFragmentListener {
        public void messageReadOrDeleted();
    }

	@Override 
    public void onAttach(Activity activity) {
       super.onAttach(activity);
       try {
           // If the host does not implement the listener, attaching fails at once with a message
           // that names the activity.
           mCallback = (MessagesFragmentListener) activity;
       } catch (ClassCastException e) {
           throw new ClassCastException(activity.toString() + " must implement MessagesFragmentListener");
       }
    }
	
	/**
	 * Re-runs loader 0, and onLoadFinished then replaces the adapter's contents.
	 */
	public void refreshList() {
		getLoaderManager().restartLoader(0, null, this);
	}
	
	public void markMessagesAsRead() {
		// First mark all pending as read in local DB.
		// Then mark all in server.
		NotificationsDataSource nds = new NotificationsDataSource(getActivity());
		nds.open();
		// This local update is outside the try block, so a failure here is not caught and reaches
		// the caller.
		nds.updateNotificationsNew(0);
		nds.close();
		// Fire and forget the server side mark as read.
		try {
			QueueDataSource qd = new QueueDataSource(getActivity());
			qd.open();
			// A parse failure of the user id, or any queue error, is only logged, and the local
			// change stays in place.
			qd.addNotificationOperation(Integer.parseInt(user.getUserAccount().getUserId()), 5, 0, null, false);
			qd.close();
			Queue q = new Queue(getActivity());
			q.startNotificationsQueue();
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}
	
	public void markSingleMessageAsRead(Notifications notification) {
		// First mark as read in local DB.
		// Then enqueue mark as read in server.
		NotificationsDataSource nds = new NotificationsDataSource(getActivity());
		nds.open();
		nds.updateNotificationNew(notification.getId_notification(), notification.getI_type(), 0);
		nds.close();
		// Then fire and forget mark as read in server.
		try {
			// The operation parameters are a JSON array of 0 and the notification type, so type 3
			// gives "[0,3]".
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(0);
			jsonArray.put(notification.getI_type());
			String params = jsonArray.toString();
			QueueDataSource qd = new QueueDataSource(getActivity());
			qd.open();
			qd.addNotificationOperation(notification.getId_user(), 1, notification.getId_notification(), params, false);
			qd.close();
			Queue q = new Queue(getActivity());
			q.startNotificationsQueue();
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		// refresh lists
		((BaseActivity) getActivity().getApplication()).setRefreshMessagesList(true);
		mCallback.messageReadOrDeleted();
	}
	
	private AdapterView.OnItemClickListener messageUserClickedHandler = new AdapterView.OnItemClickListener() {
		@SuppressLint("NewApi")
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rows are read from messagesAdapter, which the undo wrapper delegates to.
			Notifications notification = (Notifications) messagesAdapter.getItem(position);
			
			// welcome notifications are not clickable
			if(notification.getI_type() != BaseActivity.MESSAGE_WELCOME) {
				final JSONObject jsonObject = new JSONObject();
				// id_user_him is the sender by default. A recommendation sends id_user_who instead and
				// adds id_user_from separately.
				int id_from_or_who = notification.getId_user_from();
				// put can throw. The exception is logged, and the payload may then be only partly
				// filled.
				try {
					jsonObject.put("id_user", notification.getId_user());
					if (notification.getI_type() == BaseActivity.MESSAGE_USER_BEEN_REFERRED_BY) {
						id_from_or_who = notification.getId_user_who();
						jsonObject.put("id_user_from", notification.getId_user_from());
					}
					jsonObject.put("id_user_him", id_from_or_who);
					jsonObject.put("type", 2);
					jsonObject.put("notification_type", notification.getI_type());
					jsonObject.put("comments", notification.getT_comments());
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
				
				// Only rows still flagged new (1) are marked, so reopening a read message queues
				// nothing more.
				if(notification.getB_new() == 1) {
					markSingleMessageAsRead(notification);
				} 
				
				switch(notification.getI_type()) {
				// A question shows its comment text in a dialog instead of opening a contact card.
				case BaseActivity.MESSAGE_X_ASK_YOU:
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(notification.getT_comments())
					       .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					               // User clicked OK button
					           }
					       });
					// Create the AlertDialog object and show it
					AlertDialog dialog = builder.create();
					dialog.show();
					break;
				default:
					// The activity class is looked up by name at runtime. If it cannot be found,
					// the exception is logged and nothing opens.
					Class cls;
					try {
						cls = Class.forName("com.peltetro.slid_android_app.ContactCardActivity");
						Intent intent = new Intent(getActivity(), cls);
						// If the contact card is already in the task, the activities above it are
						// cleared instead of stacking a second copy.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("nonFromSignUp", "nonFromSignUp");
						intent.putExtra("extraJson", jsonObject.toString());
						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			        } catch (ClassNotFoundException e) {
			        	Crashlytics.logException(e);
					}
				}
			} 
		}
	};
}
