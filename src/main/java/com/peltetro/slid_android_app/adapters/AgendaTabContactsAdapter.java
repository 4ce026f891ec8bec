/*
 * Shows contacts as list rows with an alphabetical header, an avatar, status icons, name filtering
 * and a fast-scroll index. getView binds each contact into a recycled row through a ViewHolder and
 * asks Picasso to load the avatar asynchronously. The filter searches mContactList, a snapshot
 * copied once from the adapter's items on the first filter run, and replaces the adapter's items
 * with the matches. deleteContact removes the contact from the local database, queues a delete
 * operation, starts the queue, and then drops the contact from both the adapter and the snapshot.
 * The section index maps the letters A–Z and the digits 0–9 to the first row whose normalized
 * initial matches.
 */
package com.peltetro.slid_android_app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.peltetro.slid_android_app.BaseActivity;
import com.peltetro.slid_android_app.R;
import com.peltetro.slid_android_app.SlidProperties;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.datasource.QueueDataSource;
import com.peltetro.slid_android_app.database.entities.Contacts;
import com.peltetro.slid_android_app.queue.Queue;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AgendaTabContactsAdapter extends ArrayAdapter<Contacts> implements
		SectionIndexer, Filterable {

	private static String TAG = AgendaTabContactsAdapter.class
			.getSimpleName();

	private LayoutInflater inflater;
	/**
	 * The filter reads from this snapshot. populateContactList fills it only while it is empty, so
	 * contacts added to the adapter after the first filter run never enter it. Only deleteContact
	 * takes items out of it again.
	 */
	private ArrayList<Contacts> mContactList = new ArrayList<Contacts>();
	/**
	 * Section index 0–25 is A–Z and 26–35 is 0–9. getSections and getPositionForSection both index
	 * into this string.
	 */
	private static String sections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private AgendaFilter agendaFilter;
	private Context context;

	/**
	 * Constructor
	 * */
	public AgendaTabContactsAdapter(Context context) {
		super(context, R.layout.item_list_contacts_agenda_tab);
		this.context = context;

		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * This method is used for displaying data in the source list view.
	 * */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A row is inflated only when there is no view to recycle. Recycled rows reuse the holder
		// kept in their tag, so every field below must be set or reset on each bind.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.item_list_contacts_agenda_tab, null);

			holder = new ViewHolder();
			holder.lblName = (TextView) convertView.findViewById(R.id.lbl_name);
			holder.lblCompanyJob = (TextView) convertView
					.findViewById(R.id.lbl_company_job);
			holder.linearRow = (LinearLayout) convertView
					.findViewById(R.id.linear_row);
			holder.lblHeader = (TextView) convertView
					.findViewById(R.id.lbl_item_list_contacts_header);
			holder.imgAvatar = (ImageView) convertView
					.findViewById(R.id.imgAvatar);
			holder.icLinkedin = (ImageView) convertView
					.findViewById(R.id.agenda_contact_linkedin_icon);
			holder.icSync = (ImageView) convertView
					.findViewById(R.id.agenda_contact_sync_icon);
			holder.icVideo = (ImageView) convertView
					.findViewById(R.id.agenda_contact_video_icon);
			// Keeps the name label's layout params as they were inflated. A later bind can then
			// restore them after a row with no job or company has swapped in full-size params.
			holder.params = holder.lblName.getLayoutParams();

			convertView.setTag(holder);

		}

		holder = (ViewHolder) convertView.getTag();

		// Icons go back to their defaults first, because a recycled row may still show the
		// previous contact's icons.
		holder.icVideo.setVisibility(View.GONE);
		holder.icSync.setVisibility(View.GONE);
		holder.icLinkedin.setImageDrawable(context.getResources().getDrawable(
				R.drawable.ic_linkedin_not_connected_black));

		Contacts contact = getItem(position);

		try {

			String name = contact.getT_fullname();
			holder.lblName.setText(name);

			// Check if the job or company fields are empty to hide or show them
			if (contact.getT_job().equals("")
					&& contact.getT_company().equals(""))
				holder.lblCompanyJob.setText("");
			else if (!contact.getT_job().equals("")
					&& !contact.getT_company().equals(""))
				holder.lblCompanyJob.setText(contact.getT_job() + " "
						+ context.getResources().getString(R.string.en) + " "
						+ contact.getT_company());
			else {
				// Only one of the two fields is non-empty here, so only one of these calls runs.
				// For example, job "Engineer" with an empty company shows "Engineer".
				if (!contact.getT_job().equals(""))
					holder.lblCompanyJob.setText(contact.getT_job());
				if (!contact.getT_company().equals(""))
					holder.lblCompanyJob.setText(contact.getT_company());
			}

			holder.lblCompanyJob.setVisibility(View.VISIBLE);
			// Restores the saved params, since this view may last have been bound to a contact
			// whose name was stretched to full size.
			holder.lblName.setLayoutParams(holder.params);

			if (holder.lblCompanyJob.getText().equals("")) {
				holder.lblCompanyJob.setVisibility(View.GONE);
				// When there is no job or company line, the name fills the whole RelativeLayout
				// parent.
				holder.lblName.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}

			// NFD splits an accented letter into base letter plus mark, and the mark is then
			// dropped. "Élodie" therefore gives "E" and is grouped with plain E names. An empty
			// name throws here, and a null name throws earlier; either way control goes to the
			// catch block.
			String headerLetter = Normalizer.normalize(
					(name.substring(0, 1)), Normalizer.Form.NFD).replaceAll(
					"[^\\p{ASCII}]", "");
			// Check for header
			holder.lblHeader.setVisibility(View.GONE);
			if (position == 0) {
				holder.lblHeader.setVisibility(View.VISIBLE);
				holder.lblHeader.setText(headerLetter);
			}
			if (position > 0) {
				Contacts prev_contact = getItem(position - 1);
				String header_prev_letter = Normalizer.normalize(
						(prev_contact.getT_fullname().substring(0, 1)),
						Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
				// The comparison ignores case, so "adam" following "Alba" gets no header of its
				// own.
				if (!header_prev_letter.equalsIgnoreCase(headerLetter)) {
					holder.lblHeader.setVisibility(View.VISIBLE);
					holder.lblHeader.setText(headerLetter);
				}
			}
			// Rows 0, 2, 4… are grey and rows 1, 3, 5… are white.
			if (position % 2 == 0) {
				holder.linearRow
						.setBackgroundColor(context.getResources().getColor(
								R.color.grey_contacts));
			} else {
				holder.linearRow.setBackgroundColor(context.getResources()
						.getColor(R.color.white));
			}

			// Load letter
			TextView lblInicialNombre = (TextView) convertView
					.findViewById(R.id.user_image_text);
			// The placeholder shows the raw first character, not the normalized header letter, so
			// "Élodie" shows "É". This label is looked up on every bind instead of being held in
			// the ViewHolder.
			lblInicialNombre.setText(name.substring(0, 1));
			// The avatar stays hidden until loadImage's success callback makes it visible. If the
			// load fails, it stays hidden.
			holder.imgAvatar.setVisibility(View.GONE);

			// The final segment and the cache query go into the URL. A changed cache value
			// therefore gives a different URL, and Picasso does not reuse an image cached under
			// the old one.
			String thumbnailURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL
					+ SlidProperties.CONTROLLERS_HOST
					+ SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/getimage/"
					+ contact.getId_user_him() + "/1?cache="
					+ contact.getT_image_cache();
			// Load image asynchronously
			loadImage(thumbnailURL, holder.imgAvatar);

			if (contact.getT_video() != null
					&& !contact.getT_video().equals(""))
				holder.icVideo.setVisibility(View.VISIBLE);

			// The sync icon appears for any non-zero agenda reference, negative values included.
			if (contact.getI_agendaref() != 0)
				holder.icSync.setVisibility(View.VISIBLE);

			int linkedinStatus = contact.getI_linkedin_status();
			// Pending and connected show their icons; any other value keeps the not-connected icon
			// set above.
			if (linkedinStatus == BaseActivity.LINKEDIN_STATUS_PENDING)
				holder.icLinkedin.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_linkedin_pending));
			else if (linkedinStatus == BaseActivity.LINKEDIN_STATUS_CONNECTED)
				holder.icLinkedin.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_linkedin_connected));

		} catch (Exception e) {
			// Any exception while binding hides the header and makes the row content invisible,
			// but the row still takes up its slot in the list.
			e.printStackTrace();
			holder.lblHeader.setVisibility(View.GONE);
			holder.linearRow.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	// Method for deleting contact from the DB
	public void deleteContact(int position) {

		// Delete Contact in the DB (contacts)
		ContactsDataSource cds = new ContactsDataSource(getContext());
		// The contact is read before anything is deleted, because its user ids and type identify
		// both the database record and the queued operation.
		Contacts contact = getItem(position);
		cds.open();
		cds.deleteContactWithType(contact.getId_user(),
				contact.getId_user_him(), contact.getI_type());
		cds.close();

		// A failure while queuing is only logged, so the contact still leaves the list. An
		// exception from the database delete above is not caught and leaves the list unchanged.
		try {
			// Add operation to queue_operations
			QueueDataSource qd = new QueueDataSource(context);
			qd.open();
			qd.addSlidOperation(contact.getId_user(), BaseActivity.SLID_OPERATION_DELETE,
					contact.getId_user_him(), null, true);
			qd.close();

			// Start the Slid Queue
			Queue q = new Queue(context);
			q.startSlidQueue();
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		remove(contact);
		// Gone from the snapshot too, so a later filter does not bring it back.
		mContactList.remove(contact);

		notifyDataSetChanged();
	}

	/**
	 * This static class is used for maintaining references to various views for
	 * each cell in the AgendaTabContactsAdapter to optimize the performance of
	 * the ListView.
	 * 
	 * 
	 */
	static class ViewHolder {
		public TextView lblName, lblCompanyJob, lblHeader;
		/**
		 * The name label's layout params as inflated, saved in getView.
		 */
		public ViewGroup.LayoutParams params;
		public LinearLayout linearRow;
		public ImageView imgAvatar, icLinkedin, icSync, icVideo;
	}

	// Filters the contacts by full name
	private class AgendaFilter extends Filter {

		/**
		 * Performs filtering operation on contacts. If the key text is present
		 * in the full name, then the contact is considered as filtered.
		 * 
		 * Included in the result contact list.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// Runs before matching so that the first filter copies the full, still unfiltered item
			// list into the snapshot.
			populateContactList();

			// A null or empty query returns the whole snapshot, which brings back every contact.
			if (constraint == null || constraint.length() == 0) {
				results.values = mContactList;
				results.count = mContactList.size();
				return results;
			} else {
				List<Contacts> nContactsList = new ArrayList<Contacts>();
				for (Contacts c : mContactList) {
					// Matching is a case-insensitive substring test: "ar" matches "Maria" because
					// "MARIA" contains "AR". Accents are not normalized here, so "E" does not
					// match "É".
					if ((c.getT_fullname())
							.toUpperCase(Locale.ENGLISH)
							.contains(
									constraint.toString().toUpperCase(
											Locale.ENGLISH)))
						nContactsList.add(c);
				}
				results.values = nContactsList;
				results.count = nContactsList.size();
			}
			return results;
		}

		/**
		 * Notifies the view to populate the filtered contacts.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The adapter is cleared first. When nothing matches, the list stays empty, because
			// ArrayAdapter.clear already notifies by default.
			clear();
			if (results.count != 0) {
				for (Contacts c : (List<Contacts>) results.values)
					add(c);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Copies the adapter's current items to {@link #mContactList} if it is
	 * still empty.
	 */
	public void populateContactList() {
		// Copies only while the snapshot is empty, so later calls keep the original list even
		// though the adapter then holds only filtered items.
		if (mContactList.size() == 0) {
			for (int i = 0; i < getCount(); i++)
				mContactList.add(getItem(i));
		}
	}

	@Override
	public Object[] getSections() {
		// Builds a new array of 36 one-character strings on each call.
		String[] sectionsArr = new String[sections.length()];
		for (int i = 0; i < sections.length(); i++)
			sectionsArr[i] = "" + sections.charAt(i);
		return sectionsArr;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {

		for (int i = 0; i < getCount(); i++) {
			Contacts item = getItem(i);
			// sectionIndex must be between 0 and 35, or charAt throws. This scans the current,
			// possibly filtered, items, so the positions it returns refer to the visible list.
			String headerItem = Normalizer.normalize(
					(item.getT_fullname().substring(0, 1)),
					Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
			// Returns the first row whose normalized, upper-cased initial matches the section;
			// when no row matches, returns 0. An initial with no ASCII part matches none.
			if (headerItem.toUpperCase(Locale.ENGLISH).startsWith(String.valueOf(sections
					.charAt(sectionIndex))))
				return i;
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	// Lazily creates the filter
	@Override
	public Filter getFilter() {
		// Reusing one filter instance means repeated filtering works from the same snapshot.
		if (agendaFilter == null)
			agendaFilter = new AgendaFilter();

		return agendaFilter;
	}

	
	public void loadImage(String thumbnailURL, ImageView image) {

		// Load image asynchronously
		final ImageView img = image;
		Picasso pic = Picasso.with(context);
		// The success callback reveals the view, which getView hides before each load. onError
		// changes nothing, so a failed load leaves the image hidden.
		pic.load(thumbnailURL).into(image, new Callback() {

			@Override
			public void onSuccess() {
				img.setVisibility(View.VISIBLE);
			}

			@Override
			public void onError() {
			}
		});

	}
}
