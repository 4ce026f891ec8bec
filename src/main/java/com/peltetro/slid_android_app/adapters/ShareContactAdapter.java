/*
 * Lists contacts for sharing; each row shows the name, job and company, a LinkedIn status icon, an
 * initial letter and a circular avatar loaded with Picasso. A row starts an alphabetic section
 * with a header when its accent-stripped first letter differs, ignoring case, from the previous
 * contact's. As rows are drawn, getView records each contact's user id at its position in a list
 * that getids returns.
 */
package com.peltetro.slid_android_app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.peltetro.slid_android_app.BaseActivity;
import com.peltetro.slid_android_app.R;
import com.peltetro.slid_android_app.SlidProperties;
import com.peltetro.slid_android_app.custom_widgets.CustomFontTextView;
import com.peltetro.slid_android_app.database.entities.Contacts;
import com.peltetro.slid_android_app.util.CircleTransform;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ShareContactAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private static String TAG = "SlidContactsAdapter";
	private List<Contacts> contacts; 
	/**
	 * Aligned with list positions; positions not yet drawn hold 0 until their row is bound.
	 */
	private ArrayList<Integer> arrayListIds;
	
	public ShareContactAdapter(Context context, List<Contacts> contacts) {
		this.contacts = contacts;
		this.context = context;
		this.arrayListIds = new ArrayList<Integer>();
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Returns the live list, not a copy, so later binds keep changing what the caller holds.
	 */
	public ArrayList<Integer> getids(){
		return  this.arrayListIds;
		
	}
	
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		View view = convertView;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = this.inflater.inflate(R.layout.item_list_share_contact, null);
			viewHolder.header = (CustomFontTextView) view.findViewById(R.id.share_contact_list_header); 
			viewHolder.imageText = (CustomFontTextView) view.findViewById(R.id.share_contact_item_image_text);
			viewHolder.title = (CustomFontTextView) view.findViewById(R.id.share_contact_item_title);
			viewHolder.text = (CustomFontTextView) view.findViewById(R.id.share_contact_item_text);
			viewHolder.image = (ImageView) view.findViewById(R.id.share_contact_item_image);
			viewHolder.linkedinStatusIcon = (ImageView) view.findViewById(R.id.share_contact_item_linkedin_status);
			view.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// Both views are hidden on each bind, recycled or not. The avatar reappears only when its
		// load succeeds, and the header only when the checks below call for it.
		viewHolder.image.setVisibility(ImageView.GONE);
		viewHolder.header.setVisibility(View.GONE);
		Contacts contact = this.contacts.get(position);		
		// One slot per row, whatever the order rows are drawn in or how often.
		while (this.arrayListIds.size() <= position)
			this.arrayListIds.add(0);
		this.arrayListIds.set(position, contact.getId_user_him());	
		viewHolder.title.setText(contact.getT_fullname());
		viewHolder.text.setText(contact.getT_job());
		// The "at" word is added only when both job and company are non-empty. For example, job J
		// and company C give "J at C", while an empty job gives just the company.
		if ( !contact.getT_job().equals("") && !contact.getT_company().equals("") ) {
			viewHolder.text.append(" " + this.context.getResources().getString(R.string.at) + " ");
		}
		viewHolder.text.append(contact.getT_company());
		viewHolder.imageText.setText(contact.getT_fullname().substring(0, 1));
		// Only a connected status sets that icon; any other shows the not-connected one.
		if ( contact.getI_linkedin_status() == BaseActivity.LINKEDIN_STATUS_CONNECTED) {
			viewHolder.linkedinStatusIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_linkedin_connected));
		} else {
			viewHolder.linkedinStatusIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_linkedin_not_connected));
		}
		
		// NFD splits accented letters into a base letter plus a combining mark, and the regex
		// drops the non-ASCII marks, so "Á" becomes "A". A first character with no ASCII part
		// becomes empty.
		String headerLetter = Normalizer.normalize(contact.getT_fullname().substring(0, 1), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
		
		// Check if the header is set
		if ( position == 0 ) {
			viewHolder.header.setVisibility(View.VISIBLE);
			viewHolder.header.setText(headerLetter);
		}
		
		// Check if the header for each element need to be set
		if ( position > 0 ) {
			Contacts prev_contact = (Contacts) this.getItem(position - 1);
			String prev_headerLetter = Normalizer.normalize(prev_contact.getT_fullname().substring(0, 1), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
			if ( !prev_headerLetter.equalsIgnoreCase(headerLetter) ) {
				viewHolder.header.setVisibility(View.VISIBLE);
				viewHolder.header.setText(headerLetter);
			}
		}

		String stringURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/getimage/" + contact.getId_user_him() + "/1" + "?cache=" + contact.getT_image_cache();
		loadImage(stringURL, viewHolder.image);

		return view;
	}
	
	public void loadImage(String avatarURL, ImageView avatar) {
		Picasso pic = Picasso.with(this.context);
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

	public int getCount() {
		return this.contacts.size();
	}

	public Object getItem(int position) {
		return this.contacts.get(position);
	}

	/**
	 * Always 0, so rows have no distinct ids.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public List<Contacts> getContacts() {
		return contacts;
	}

	/**
	 * Replaces the list without notifying observers or clearing the recorded ids.
	 */
	public void setContacts(List<Contacts> contacts) {
		this.contacts = contacts;
	}
	
	private static class ViewHolder {
		ImageView image;
		CustomFontTextView header;
		CustomFontTextView imageText;
		CustomFontTextView title;
		CustomFontTextView text;
		ImageView linkedinStatusIcon;
	}

}
