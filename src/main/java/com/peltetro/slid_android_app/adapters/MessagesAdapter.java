/*
 * Builds each row of a notifications list from Notifications items. It looks up the sender through
 * ContactsDataSource, and for referrals a second user, to fill the name, the message text, an icon
 * and one or two circular avatars loaded with Picasso. getView opens a contacts connection per
 * row, picks the text and icons by the notification's type, highlights unread items and closes the
 * connection. removeRecord deletes one notification locally, queues a matching operation for the
 * notifications queue, drops the item from the adapter and sends an analytics event. Every lookup,
 * queue entry and event parses the stored account's user id to an int.
 */
package com.peltetro.slid_android_app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.peltetro.slid_android_app.BaseActivity;
import com.peltetro.slid_android_app.R;
import com.peltetro.slid_android_app.SlidProperties;
import com.peltetro.slid_android_app.custom_widgets.CustomFontTextView;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.datasource.NotificationsDataSource;
import com.peltetro.slid_android_app.database.datasource.QueueDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.Contacts;
import com.peltetro.slid_android_app.database.entities.Notifications;
import com.peltetro.slid_android_app.queue.Queue;
import com.peltetro.slid_android_app.util.CircleTransform;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Items live in the inherited ArrayAdapter list; getItem(position) supplies the Notifications that
 * getView binds and removeRecord removes.
 */
public class MessagesAdapter extends ArrayAdapter<Notifications> {
	
	/**
	 * The constructor casts the application context to BaseActivity to get the tracker, so
	 * construction throws ClassCastException if the application object is of another type.
	 */
	private Tracker mTracker;	
	private static String TAG = "MessagesAdapter";
	private Context context;
	/**
	 * Read on every bind and every removal for the current user's id.
	 */
	private UserDataSource user;
	private LayoutInflater inflater;
	/**
	 * Both contacts are overwritten on each getView call, so they only hold the lookups for the
	 * row bound most recently. agendaContact is only tested for null, to switch the icon to
	 * ic_slid_no.
	 */
	private Contacts agendaContact;
	private Contacts notificationContact;
	
	public MessagesAdapter(Context context) {
		this.context = context;
		this.user = new UserDataSource(this.context);
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTracker = ((BaseActivity) context.getApplicationContext()).getTracker();
	}


	/**
	 * Reuses convertView and its ViewHolder when given. Otherwise it inflates item_list_messages
	 * and caches its child views in the tag, so later binds skip findViewById.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		if (row == null) {
			row = inflater.inflate(R.layout.item_list_messages, null);
			holder = new ViewHolder();
			holder.container = (RelativeLayout) row.findViewById(R.id.message_item_container);
			holder.image = (ImageView) row.findViewById(R.id.message_item_image);
			holder.imageText = (CustomFontTextView) row.findViewById(R.id.message_item_image_text);
			holder.title = (CustomFontTextView) row.findViewById(R.id.message_item_title);
			holder.text = (CustomFontTextView) row.findViewById(R.id.message_item_text);
			holder.icon = (ImageView) row.findViewById(R.id.message_item_icon);
			holder.image2 = (ImageView) row.findViewById(R.id.message_item_image_2);
			holder.imageText2 = (CustomFontTextView) row.findViewById(R.id.message_item_image_text_2);
			row.setTag(holder);
		}
		
		// Read back from the tag on both paths, so a recycled row and a new one are bound the same
		// way.
		holder = (ViewHolder) row.getTag();
		final Notifications notification = this.getItem(position);
		
		// A new connection is opened for each bound row. It is closed after the try block,
		// including when a case throws and the catch only prints the trace.
		final ContactsDataSource cd = new ContactsDataSource(context);
		cd.open();
		// Both lookups use the current user id, the sender id and a kind number, and either result
		// may be null. The cases call methods on notificationContact directly, so a missing sender
		// throws inside the try and leaves the row with the reset values.
		agendaContact = cd.getContact(Integer.parseInt(this.user.getUserAccount().getUserId()), notification.getId_user_from(), 4);
		notificationContact = cd.getContact(Integer.parseInt(this.user.getUserAccount().getUserId()), notification.getId_user_from(), 2);
		
		try {

			// Every view a case may change is reset first because rows are recycled. Without this,
			// a reused row would keep the background, icon, texts or second avatar of the
			// notification it showed before.
			holder.container.setBackgroundResource(R.color.transparent);
			holder.icon.setImageBitmap(null);
			holder.icon.setVisibility(ImageView.VISIBLE);
			holder.title.setText("");
			holder.text.setText("");
			// The avatar stays hidden, with the initial letter visible, until Picasso reports
			// success in loadImage; after a failed load only the letter remains.
			holder.image.setVisibility(ImageView.INVISIBLE);
			holder.imageText.setVisibility(ImageView.VISIBLE); 
			holder.image2.setVisibility(ImageView.INVISIBLE);
			holder.imageText2.setVisibility(ImageView.INVISIBLE);
			String stringURL = ""; 
			

			// Types not listed here leave the row as reset: blank title and text, a visible icon
			// with no image, and only the initial letter area.
			switch (notification.getI_type()) {

				case BaseActivity.MESSAGE_X_ACCEPTED_YOUR_CARD:
					holder.title.setText(this.notificationContact.getT_fullname()); 
					holder.text.setText(context.getResources().getString(R.string.accepted_your_card)); 
					// The first character of the full name is the placeholder behind the avatar.
					// An empty name makes substring throw, and the catch takes that exception.
					holder.imageText.setText(this.notificationContact.getT_fullname().substring(0, 1));
					// The URL is built from protocol, host and endpoint in SlidProperties, the
					// locale, then /getimage/<sender id>/1 and the contact's cache value. For
					// example, sender 42 with cache value c gives
					// .../<locale>/getimage/42/1?cache=c, so a changed cache value yields a new
					// URL.
					stringURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/getimage/" + notification.getId_user_from() + "/1" + "?cache=" + this.notificationContact.getT_image_cache();
					loadImage(stringURL, holder.image);
					break;
					
				case BaseActivity.MESSAGE_USER_LOOKS_FOR:
					holder.title.setText(this.notificationContact.getT_fullname()); 
					holder.text.setText(context.getResources().getString(R.string.busca_el_mejor)); 
					// The text reads: the looks-for string, the job, the "en" string, then the
					// city, each joined by single spaces.
					holder.text.append(" " + notification.getT_job() + " ");
					holder.text.append(context.getResources().getString(R.string.en));
					holder.text.append(" " + notification.getT_city());
					holder.imageText.setText(this.notificationContact.getT_fullname().substring(0, 1));
					stringURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/getimage/" + notification.getId_user_from() + "/1" + "?cache=" + this.notificationContact.getT_image_cache();
					loadImage(stringURL, holder.image);

					// Only in this case and in the email and referral cases does a null agenda
					// contact swap the icon to ic_slid_no; otherwise the reset icon with no image
					// remains.
					if ( agendaContact == null ) {
						holder.icon.setImageResource(R.drawable.ic_slid_no);
					}
				break;
					
				case BaseActivity.MESSAGE_X_SENT_HIS_CARD_BY_EMAIL:
				case BaseActivity.MESSAGE_X_ADDED_YOU_BY_REFERRAL:
					holder.title.setText(this.notificationContact.getT_fullname()); 
					holder.text.setText(context.getResources().getString(R.string.sent_his_card)); 
					holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mail_white));
					holder.imageText.setText(this.notificationContact.getT_fullname().substring(0, 1));
					stringURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/getimage/" + notification.getId_user_from() + "/1" + "?cache=" + this.notificationContact.getT_image_cache();
					loadImage(stringURL, holder.image);
					// For a referral, the text becomes the recommendation string plus the
					// referring user's name, and the icon is hidden. The agenda check below then
					// only changes the image of a hidden view.
					if ( notification.getI_type() == BaseActivity.MESSAGE_X_ADDED_YOU_BY_REFERRAL ) {
						Contacts who = cd.getContact(Integer.parseInt(this.user.getUserAccount().getUserId()), notification.getId_user_who(), 2);
						holder.text.setText(R.string.added_on_recommendation);
						holder.text.append(" " +  who.getT_fullname());
						holder.icon.setVisibility(View.GONE);
					}
					if ( agendaContact == null ) {
						holder.icon.setImageResource(R.drawable.ic_slid_no);
					}
					break;
					
				case BaseActivity.MESSAGE_USER_BEEN_REFERRED_BY:
					// The recommended contact is looked up by id_user_who. If it is null, the next
					// use throws and the row stays partly filled.
					Contacts recommended = cd.getContact(Integer.parseInt(this.user.getUserAccount().getUserId()), notification.getId_user_who(), 2);
					holder.title.setText(this.notificationContact.getT_fullname()); 
					holder.text.setText(context.getResources().getString(R.string.te_ha_recomendado_a)); 
					holder.text.append(" " + recommended.getT_fullname());
					holder.imageText.setText(this.notificationContact.getT_fullname().substring(0, 1));
					stringURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/getimage/" + notification.getId_user_from() + "/1" + "?cache=" + this.notificationContact.getT_image_cache();
					loadImage(stringURL, holder.image);
					

					// This second avatar is for the recommended user: its initial letter is shown
					// and its image is loaded by id_user_who, while the type icon is set
					// invisible.
					holder.imageText2.setText(recommended.getT_fullname().substring(0, 1));
					holder.imageText2.setVisibility(ImageView.VISIBLE); 
					holder.icon.setVisibility(ImageView.INVISIBLE);
					
					stringURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/getimage/" + notification.getId_user_who() + "/1" + "?cache=" + recommended.getT_image_cache();
					loadImage(stringURL, holder.image2);
					break;
					
				case BaseActivity.MESSAGE_X_ADDED_NEW_BACKGROUND:
				case BaseActivity.MESSAGE_X_ADDED_INFO_CARD:
				case BaseActivity.MESSAGE_X_ADDED_NEW_LOGO:
				case BaseActivity.MESSAGE_X_ADDED_NEW_VIDEO:
				case BaseActivity.MESSAGE_X_ADDED_NEW_AVATAR:
				case BaseActivity.MESSAGE_X_ASK_YOU:
				case BaseActivity.MESSAGE_X_CONNECTED_WITH_YOU_LINKEDIN:
				case BaseActivity.MESSAGE_X_SENT_YOU_LINKEDIN_INVITATION: 
				
					// These eight types share the sender name and avatar; the inner switch then
					// sets the message text and icon for each one.
					holder.title.setText(this.notificationContact.getT_fullname()); 
					holder.text.setText(context.getResources().getString(R.string.accepted_your_card)); 
					holder.imageText.setText(this.notificationContact.getT_fullname().substring(0, 1));
					stringURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/getimage/" + notification.getId_user_from() + "/1" + "?cache=" + this.notificationContact.getT_image_cache();
					loadImage(stringURL, holder.image);
					
					switch (notification.getI_type()) {
						case BaseActivity.MESSAGE_X_SENT_YOU_LINKEDIN_INVITATION:
							holder.text.setText(context.getResources().getString(R.string.linkedin_invitation));
							holder.icon.setImageResource(R.drawable.ic_linkedin_not_connected);
							break;
						case BaseActivity.MESSAGE_X_CONNECTED_WITH_YOU_LINKEDIN:
							holder.text.setText(context.getResources().getString(R.string.linkedin_connected));
							holder.icon.setImageResource(R.drawable.ic_linkedin_connected);
							break;
						case BaseActivity.MESSAGE_X_ADDED_NEW_BACKGROUND:
							holder.text.setText(context.getResources().getString(R.string.x_added_background));
							holder.icon.setImageResource(R.drawable.ic_editcard);
							break;
						case BaseActivity.MESSAGE_X_ADDED_INFO_CARD:
							holder.text.setText(context.getResources().getString(R.string.x_added_new_info));
							holder.icon.setImageResource(R.drawable.ic_editcard);
							break;
						case BaseActivity.MESSAGE_X_ADDED_NEW_LOGO:
							holder.text.setText(context.getResources().getString(R.string.x_added_logo));
							holder.icon.setImageResource(R.drawable.ic_editcard);
							break;
						case BaseActivity.MESSAGE_X_ADDED_NEW_VIDEO:
							holder.text.setText(context.getResources().getString(R.string.x_added_video));
							holder.icon.setImageResource(R.drawable.ic_video_white);
							break;
						case BaseActivity.MESSAGE_X_ADDED_NEW_AVATAR:
							holder.text.setText(context.getResources().getString(R.string.x_added_avatar));
							holder.icon.setImageResource(R.drawable.ic_editcard);
							break;
						case BaseActivity.MESSAGE_X_ASK_YOU:
							holder.text.setText(context.getResources().getString(R.string.x_asked));
							holder.icon.setImageResource(R.drawable.ic_ask);
							break;
					}
					break;
			}		
			
			// This runs after the switch and after the reset to transparent, so only items whose
			// new flag equals 1 get the highlighted background. It is skipped when the switch
			// threw.
			if ( notification.getB_new() == 1 ) {
				holder.container.setBackgroundResource(R.color.white_50_alpha);
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
		cd.close();
		return row;
	}

	/**
	 * Returns the notification's own id. Together with hasStableIds, this lets the list track rows
	 * by notification rather than by position, for example across removeRecord.
	 */
	public long getItemId(int position) {
		Notifications notification = this.getItem(position);
		return notification.getId_notification();
	}

	public boolean hasStableIds() { 
		return true; 
	}
	
	/**
	 * The local row is deleted first. Then an operation with code 6 and the notification id is
	 * queued for the current user, and the notifications queue is started. A queuing failure is
	 * only logged to Crashlytics, and the item is still removed from the adapter and the event
	 * still sent.
	 */
	public void removeRecord(int position) {
		Notifications notification = getItem(position);

		NotificationsDataSource nds = new NotificationsDataSource(this.context);
		nds.open();
		// The delete takes both the id and the type of the notification.
		nds.deleteNotification(notification.getId_notification(), notification.getI_type());
		nds.close();

		try {

			QueueDataSource qd = new QueueDataSource(context);
			qd.open();
			qd.addNotificationOperation(Integer.parseInt(this.user.getUserAccount().getUserId()), 6, notification.getId_notification(), null, true);
			qd.close();
			
			/* Start queue service */

			Queue q = new Queue(context);
			q.startNotificationsQueue();
		} catch(Exception e) {
			Crashlytics.logException(e);
		}

		// notifyDataSetChanged makes the list redraw without the removed item.
		remove(notification);
		notifyDataSetChanged();
		
		mTracker.send(new HitBuilders.EventBuilder()
	    	.setCategory("Notifications")
	    	.setAction("notifications.delete")
	    	.setLabel("success")
	    	.setValue(Integer.parseInt(this.user.getUserAccount().getUserId()))
	    	.build());
	}
	
	/**
	 * Holds the child views of one row, stored in the row's tag by getView.
	 */
	private static class ViewHolder {
		public RelativeLayout container;
		public ImageView image;
		public CustomFontTextView imageText;
		public CustomFontTextView title;
		public CustomFontTextView text;
		public ImageView icon;
		public ImageView image2;
		public CustomFontTextView imageText2;
	}

	/**
	 * Picasso cancels any earlier request bound to the same ImageView, so a recycled row does not
	 * later show the previous item's avatar. The image is made visible only in onSuccess; onError
	 * leaves the view as getView set it.
	 */
	public void loadImage(String avatarURL, ImageView avatar) {
		Picasso pic = Picasso.with(context);
		pic.load(avatarURL).transform(new CircleTransform()).into(avatar, new Callback() {
		@Override
			public void onSuccess() {
				avatar.setVisibility(ImageView.VISIBLE);
			}

			@Override
			public void onError() {
			}
		});
	}

}
