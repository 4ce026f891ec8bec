/*
 * Shows contacts as cards with name, job, company and city, an alphabetical header, a cover image,
 * an avatar and status icons. getView binds each contact into a recycled card through a
 * ViewHolder, and loadImages fetches the avatar and background with Picasso. Each card's favorite
 * button carries its row position in its tag, so one shared listener can find the contact, toggle
 * its favorite status in memory and in the database, queue an agenda operation and start the
 * agenda queue. removeContact deletes the card-collection record, queues a delete operation and
 * removes the contact from the list. No filter is defined here, so filtering uses ArrayAdapter's
 * own getFilter.
 */
package com.peltetro.slid_android_app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.peltetro.slid_android_app.BaseActivity;
import com.peltetro.slid_android_app.R;
import com.peltetro.slid_android_app.SlidProperties;
import com.peltetro.slid_android_app.custom_widgets.CustomFontTextView;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.datasource.QueueDataSource;
import com.peltetro.slid_android_app.database.entities.Contacts;
import com.peltetro.slid_android_app.queue.Queue;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.Normalizer;
import java.util.ArrayList;

public class CardCollectionListAdapter extends ArrayAdapter<Contacts> implements Filterable {

    private Context context;

    private static class ViewHolder {
        CustomFontTextView avatarText;
        CustomFontTextView name;
        CustomFontTextView job;
        CustomFontTextView company;
        CustomFontTextView city;
        ImageView avatar;
        ImageView background;
        ImageView videoIcon;
        ImageView infoIcon;
        ImageView syncIcon;
        ImageView linkedinIcon;
        ImageView favoriteBtn;
        TextView header;
    }
    
    public CardCollectionListAdapter(Context context) {
        super(context, R.layout.item_list_card_collection);
        this.context = context;
    }

    /**
     * Returns a new list holding the current items, so changing it does not change the adapter.
     */
    public ArrayList<Contacts> getContacts() {
        ArrayList<Contacts> contactList = new ArrayList<Contacts>();
        for (int i = 0; i < getCount(); i++)
            contactList.add(getItem(i));

        return contactList;
    }
    
    /**
     * The database record is deleted before anything else. An exception there leaves the queue and
     * the list untouched.
     */
    public void removeContact(int position) {
    	Contacts contact = getItem(position);
    	
    	// Delete Contact in the DB (contacts)
    	ContactsDataSource cds = new ContactsDataSource(context);
        cds.open();
        cds.deleteContactWithType(contact.getId_user(), contact.getId_user_him(), 4); // 4: Card Collection
        cds.close();
        
        // A failure while queuing the delete is only logged, and the contact is still removed from
        // the list below.
        try {
        	// Add operation to queue_operations
        	QueueDataSource qd = new QueueDataSource(context);
        	qd.open();
        	qd.addSlidOperation(contact.getId_user(), BaseActivity.SLID_OPERATION_DELETE, contact.getId_user_him(), null, true);
        	qd.close();

        	// Start the Slid Queue
        	Queue q = new Queue(context);
        	q.startSlidQueue();
        } catch (Exception e) {
			Crashlytics.logException(e);
		}
        
        remove(contact);

        notifyDataSetChanged();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		// Create new cell
		if (convertView == null) {
			// The context must be an Activity, or this cast throws ClassCastException.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			viewHolder = new ViewHolder();
			
			// Inflate the view and initialize the components within the view
			convertView = inflater.inflate(R.layout.item_list_card_collection, parent, false);
			viewHolder.background = (ImageView)convertView.findViewById(R.id.card_collection_background);
			viewHolder.header = (TextView)convertView.findViewById(R.id.card_collection_list_header);
			viewHolder.avatar = (ImageView)convertView.findViewById(R.id.card_collection_contact_image);
			viewHolder.avatarText = (CustomFontTextView)convertView.findViewById(R.id.card_collection_contact_image_text);
			viewHolder.name = (CustomFontTextView)convertView.findViewById(R.id.card_collection_contact_name);
			viewHolder.job = (CustomFontTextView)convertView.findViewById(R.id.card_collection_contact_job);
			viewHolder.company = (CustomFontTextView)convertView.findViewById(R.id.card_collection_contact_company);
			viewHolder.city = (CustomFontTextView)convertView.findViewById(R.id.card_collection_contact_city);
			viewHolder.syncIcon = (ImageView)convertView.findViewById(R.id.card_collection_sync_icon);
			viewHolder.videoIcon = (ImageView)convertView.findViewById(R.id.card_collection_video_icon);
			viewHolder.linkedinIcon = (ImageView)convertView.findViewById(R.id.card_collection_linkedin_icon);
			viewHolder.infoIcon = (ImageView)convertView.findViewById(R.id.card_collection_info_icon);
			viewHolder.favoriteBtn = (ImageView)convertView.findViewById(R.id.card_collection_favorite_btn);
			// The tag records which row the button belongs to. Recycled cards get it again in the
			// else branch, so a click always refers to the row currently shown.
			viewHolder.favoriteBtn.setTag(position);
			
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.favoriteBtn.setTag(position);
		}
		
		// Show parameters
		viewHolder.job.setVisibility(View.VISIBLE);
		viewHolder.company.setVisibility(View.VISIBLE);
		viewHolder.city.setVisibility(View.VISIBLE);
		viewHolder.avatarText.setVisibility(View.VISIBLE);
		
		// Clear parameters
		viewHolder.syncIcon.setVisibility(View.GONE);
		viewHolder.videoIcon.setVisibility(View.GONE);
		viewHolder.infoIcon.setVisibility(View.GONE);
		viewHolder.avatar.setVisibility(View.GONE);
		viewHolder.header.setVisibility(View.GONE);
		viewHolder.linkedinIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_linkedin_not_connected));
		
		// Get the contact information
		Contacts contact = getItem(position);

		// Favorite icon setup
		viewHolder.favoriteBtn.setOnClickListener(favoriteClickListener);
		// Only status 1 shows the filled icon; any other value shows the empty one.
		if (contact.getI_favorite_status() == 1)
			viewHolder.favoriteBtn.setImageResource(R.drawable.ic_favorite);
		else
			viewHolder.favoriteBtn.setImageResource(R.drawable.ic_favorite_no);
		
		// Set the contact name and default icon's text
		String name = contact.getT_fullname();
		viewHolder.name.setText(name);

		// Load first letter as a picture
		viewHolder.avatarText.setText(name.substring(0, 1));
		
		// NFD plus removal of non-ASCII characters turns "Ñuria" into "N", so accented initials
		// share a header with their base letter.
		String headerLetter = Normalizer.normalize((name.substring(0, 1)),
                Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        // Check for header
		if (position == 0) {
			viewHolder.header.setVisibility(View.VISIBLE);
			viewHolder.header.setText(headerLetter);
		}
		
		if (position > 0) {
			Contacts prev_contact = getItem(position - 1);
			String prevName = prev_contact.getT_fullname();
			String header_prev_letter = Normalizer.normalize((prevName.substring(0, 1)), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
			// The header appears only when the initial differs from the previous row's, ignoring
			// case. For example, "Bea" after "Ana" gets a "B" header.
			if (!header_prev_letter.equalsIgnoreCase(headerLetter)) {
				viewHolder.header.setVisibility(View.VISIBLE);
				viewHolder.header.setText(headerLetter);
			}
		}

		// Show, hide or set the contact's job
		if (!contact.getT_job().equals(""))
			viewHolder.job.setText(contact.getT_job());
		else
			viewHolder.job.setVisibility(View.GONE);
		// Show, hide or set the contact's company
		if (!contact.getT_company().equals(""))
			viewHolder.company.setText(contact.getT_company());
		else
			viewHolder.company.setVisibility(View.GONE);
		// Show, hide or set the contact's city
		if (!contact.getT_city().equals(""))
			viewHolder.city.setText(contact.getT_city());
		else
			viewHolder.city.setVisibility(View.GONE);

		// The avatar URL ends in "/1?cache=" and the background URL in "/3?cache=". Both include
		// the contact's cache value, so a new value yields new URLs.
		String avatarURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL
				+ SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT
				+ SlidUtils.getLocale() + "/getimage/" 
				+ contact.getId_user_him() + "/1?cache=" + contact.getT_image_cache();
		String backgroundURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL
				+ SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT
				+ SlidUtils.getLocale() + "/getimage/"
				+ contact.getId_user_him() + "/3?cache=" + contact.getT_image_cache();
		// Load the background image and the contact avatar asynchronously
		loadImages(avatarURL, backgroundURL, viewHolder.avatar, viewHolder.background, viewHolder.avatarText);
		
		// Show video indicator if contact has a video
		if (contact.getT_video() != null
				&& !contact.getT_video().equals(""))
			viewHolder.videoIcon.setVisibility(View.VISIBLE);

		// Show indicator of contact in the phone's address book
		if (contact.getI_agendaref() != 0)
			viewHolder.syncIcon.setVisibility(View.VISIBLE);

		// Show the LinkedIn indicator
		if (contact.getI_linkedin_status() == BaseActivity.LINKEDIN_STATUS_CONNECTED) {
			// Only the connected status changes the icon. Pending and every other status keep the
			// not-connected icon set above.
			viewHolder.linkedinIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_linkedin_connected));
		}
		
		// Show, hide the aditional info indicator
		if (contact.getT_note() != null && !contact.getT_note().equals(""))
			viewHolder.infoIcon.setVisibility(View.VISIBLE);
		else if (contact.getD_latitude() != 0 && contact.getD_longitude() != 0)
			viewHolder.infoIcon.setVisibility(View.VISIBLE);
		
		return convertView;
	}
	
	// ON CLICK Listener for the favorite button
	private View.OnClickListener favoriteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A tag that is not an Integer gives -1, and the click is then ignored.
			int position = (v.getTag() instanceof Integer) ? (Integer)(v.getTag()) : -1;
			if (position != -1) {
				Contacts c = getItem(position);
				// Status 0 becomes 1, and any other value becomes 0. The in-memory contact is
				// updated too, so the next bind shows the new icon without reloading.
				if (c.getI_favorite_status() == 0) {
					c.setI_favorite_status(1);
					updateContactFavorite(c, 1);
					((ImageView) v).setImageResource(R.drawable.ic_favorite);
				}
				else {
					c.setI_favorite_status(0);
					updateContactFavorite(c, 0);
					((ImageView) v).setImageResource(R.drawable.ic_favorite_no);
				}
			}
		}
		
		
	};

	private void updateContactFavorite(Contacts c, Integer favoriteStatus) {
		// Uses BaseActivity.getContext() rather than the adapter's context, for both the database
		// and the queue.
		ContactsDataSource cds = new ContactsDataSource(BaseActivity.getContext());
		cds.open();
		cds.updateFavorite(c.getId_user(), c.getId_user_him(), favoriteStatus);
		cds.close();
		
		// Add operation to queue_agenda_operations (AGENDA OPERATION)
		QueueDataSource qds = new QueueDataSource(BaseActivity.getContext());
		qds.open();
		// The favorite operation carries the new favorite status as a string.
		qds.addAgendaOperation(c.getId_user(), BaseActivity.AGENDA_OPERATION_FAVORITE, c.getId_user_him(), favoriteStatus.toString(), false);
		qds.close();
		
		Queue q = new Queue(BaseActivity.getContext());
		q.startAgendaQueue();
		
	}

	private void loadImages(String avatarURL,
			String backgroundURL, ImageView avatar, ImageView background, final CustomFontTextView avatarText) {
		
		// Load image asynchronously
		final ImageView img_avatar = avatar;
		Picasso pic_avatar = Picasso.with(context);
		// A successful avatar load shows the image and hides the letter placeholder. On error, the
		// letter stays and the image stays hidden.
		pic_avatar.load(avatarURL).into(avatar, new Callback() {

			@Override
			public void onSuccess() {
				img_avatar.setVisibility(View.VISIBLE);
				avatarText.setVisibility(View.GONE);
			}

			@Override
			public void onError() {
			}
		});
		
		// Load image asynchronously
		Picasso pic_background = Picasso.with(context);
		// The background is resized to 640 by 440 and shows the cover_main drawable while loading.
		// Neither callback does anything, so on error Picasso's own handling of the target
		// applies.
		pic_background.load(backgroundURL).resize(640, 440).placeholder(R.drawable.cover_main).into(background, new Callback() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onError() {
			}
		});

	}

}
