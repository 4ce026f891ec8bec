/*
 * Shows favourite contacts in a list whose rows hold the name, a job-and-company line, a LinkedIn
 * connection icon and a circular avatar loaded over the network. A letter header appears above a
 * row when its name's accent-stripped first letter differs from the previous row's. Grouping
 * therefore depends on the items being ordered by name. Items live in the inherited ArrayAdapter
 * storage, since the constructor passes no list, and each row's views are cached in a holder kept
 * in the view's tag.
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

/*
    Class
            listview adapter set the title, subtitle image and section header in the list view
*/

public class FavoritesListAdapter extends ArrayAdapter<Contacts> implements Filterable {

    private static class ViewHolder {
        ImageView linkedinStatusIcon, image;
        CustomFontTextView header, title, text, imageText;
    }

    /**
     * Starts empty; contacts arrive through the inherited ArrayAdapter add methods.
     */
    public FavoritesListAdapter(Context context) {
        super(context, R.layout.item_list_favorites);
        this.context = context;
    }

    /**
     * Kept so getView can cast it to an Activity for its inflater and reach resources, so it must
     * be an Activity.
     */
    private Context context;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        /*
            check the population of the item layout view
                if not populated title, text, image and misc
	     */
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            //allocate the item layout view
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_list_favorites, parent, false);

            //find item layout views
            viewHolder.header = (CustomFontTextView) convertView.findViewById(R.id.favorites_list_header);
            viewHolder.imageText = (CustomFontTextView) convertView.findViewById(R.id.favorites_item_image_text);
            viewHolder.title = (CustomFontTextView) convertView.findViewById(R.id.favorites_item_title);
            viewHolder.text = (CustomFontTextView) convertView.findViewById(R.id.favorites_item_text);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.favorites_item_image);
            viewHolder.linkedinStatusIcon = (ImageView) convertView.findViewById(R.id.favorites_item_linkedin_status);

            //associate view holder object with view layout
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Avatar and header start hidden on every bind because rows are recycled; loadImage shows
        // the avatar on success, and the checks below show the header.
        viewHolder.image.setVisibility(View.GONE);
        viewHolder.header.setVisibility(View.GONE);

        //get current item contact
        Contacts contact = getItem(position);

        //fill views values
        viewHolder.title.setText(contact.getT_fullname());
        viewHolder.text.setText(contact.getT_job());
        // The joining word goes in only when both parts are non-empty. A job "Designer" with
        // company "Studio" reads "Designer", then the R.string.at text, then "Studio", each
        // separated by spaces. An empty job leaves just the company.
        if (!contact.getT_job().equals("") && !contact.getT_company().equals("")) {
            viewHolder.text.append(" " + context.getResources().getString(R.string.at) + " ");
        }
        viewHolder.text.append(contact.getT_company());
        // The first character of the full name is the text shown in the image_text view.
        viewHolder.imageText.setText(contact.getT_fullname().substring(0, 1));

        // Only a connected status sets that icon; any other shows the not-connected one.
        if (contact.getI_linkedin_status() == BaseActivity.LINKEDIN_STATUS_CONNECTED) {
            viewHolder.linkedinStatusIcon
                    .setImageDrawable(context.getResources().getDrawable(R.drawable.ic_linkedin_connected));
        } else {
            viewHolder.linkedinStatusIcon
                    .setImageDrawable(context.getResources().getDrawable(R.drawable.ic_linkedin_not_connected));
        }

        // NFD splits an accented letter into a base letter plus combining marks, and the regex
        // drops every non-ASCII character, so "É" becomes "E". A letter with no ASCII base becomes
        // an empty string.
        String headerLetter = contact.getT_fullname().substring(0, 1);
        headerLetter = Normalizer.normalize(headerLetter, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

        //Header
        if (position == 0) {
            viewHolder.header.setVisibility(View.VISIBLE);
            viewHolder.header.setText(headerLetter);
        }

        //Header detection
        if (position > 0) {
            Contacts prev_contact = getItem(position - 1);
            String previousLetter = prev_contact.getT_fullname().substring(0, 1);
            previousLetter = Normalizer.normalize(previousLetter, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

            // The comparison ignores case, so "e" after "E" stays in the same section; with "Ana"
            // followed by "Ben", the "Ben" row gets header "B".
            if (!previousLetter.equalsIgnoreCase(headerLetter)) {
                viewHolder.header.setVisibility(View.VISIBLE);
                viewHolder.header.setText(headerLetter);
            }
        }

        //load image
        String stringURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL
                + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT
                + SlidUtils.getLocale() + "/getimage/"
                + contact.getId_user_him() + "/1?cache=" + contact.getT_image_cache();
        loadImage(stringURL, viewHolder.image);

        return convertView;
    }

    /**
     * Loads the URL into the given view through Picasso, cropped by CircleTransform, and makes the
     * view visible only once the load succeeds; on error the view stays hidden, as getView left
     * it.
     */
    public void loadImage(String avatarURL, final ImageView avatar) {
        Picasso pic = Picasso.with(context);

        pic.load(avatarURL)
                .transform(new CircleTransform())
                .into(avatar, new Callback() {

                    @Override
                    public void onSuccess() {
                        avatar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                    }
                });
    }
}
