/*
 * Builds each row of the navigation drawer from a list of titles, reusing inflated rows through a
 * holder stored in the view's tag. Every bind first resets the row's image, badge and edit icon,
 * then handles three positions specially. The my-card row shows the user's name and a round
 * avatar, or the name's first letter when the avatar can't be shown. The slid row gets the bold
 * face, and the notifications row swaps its icon for the count of new notifications read from the
 * local database.
 */
package com.peltetro.slid_android_app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltetro.slid_android_app.BaseActivity;
import com.peltetro.slid_android_app.R;
import com.peltetro.slid_android_app.custom_widgets.AktivGroteskStdBdTypeface;
import com.peltetro.slid_android_app.database.datasource.NotificationsDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.RoundImage;

import java.util.List;

/**
 * The context must be an Activity, because getView casts it to get the layout inflater.
 */
public class CustomDrawerListAdapter extends ArrayAdapter<String>{

    Context context;
    int layoutResID;
    List<String> drawerItemList;

    public CustomDrawerListAdapter(Context context, int layoutResourceID,
                                   List<String> listItems) {
        super(context, layoutResourceID, listItems);
        this.context = context;
        this.layoutResID = layoutResourceID;
        this.drawerItemList = listItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        DrawerItemHolder drawerHolder = null;

        Typeface fontBold = AktivGroteskStdBdTypeface.getInstance(context);

        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached in a holder tag; later binds then skip findViewById.
        if (view == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            drawerHolder = new DrawerItemHolder();

            view = inflater.inflate(layoutResID, parent, false);
            drawerHolder.messageNumber = (TextView) view.findViewById(R.id.drawer_message_number);
            drawerHolder.image = (ImageView) view.findViewById(R.id.drawer_item_image);
            drawerHolder.itemName = (TextView) view.findViewById(R.id.drawer_item_text);
            drawerHolder.imageText = (TextView) view.findViewById(R.id.drawer_item_image_text);
            drawerHolder.editCard = (ImageView) view.findViewById(R.id.drawer_item_edit_card);

            view.setTag(drawerHolder);

        } else {
            drawerHolder = (DrawerItemHolder) view.getTag();
        }

        // Recycled rows may still carry an earlier row's avatar, badge or edit icon, so these are
        // cleared before the position-specific branches below.
        drawerHolder.image.setImageBitmap(null);
        drawerHolder.itemName.setText(drawerItemList.get(position));
        drawerHolder.imageText.setVisibility(View.GONE);
        drawerHolder.image.setVisibility(View.VISIBLE);
        drawerHolder.messageNumber.setVisibility(View.GONE);
        drawerHolder.editCard.setVisibility(View.GONE);

        // Positions are matched against BaseActivity's screen constants, so the order of
        // drawerItemList must match those constants.
        if (position == BaseActivity.MY_CARD_SCREEN) {
            UserDataSource user = new UserDataSource(context);
            // The title stored at this position is replaced by the profile's user name.
            drawerHolder.itemName.setText(user.getUserProfile().getUserName());
            drawerHolder.itemName.setTextColor(context.getResources().getColor(R.color.white));
            drawerHolder.editCard.setVisibility(View.VISIBLE);
            // A missing avatar (null bytes make .length throw) or any exception while decoding or
            // wrapping the image lands in the catch, which shows the name's first letter instead.
            try {
                byte[] bitmapData = user.getUserImages().getUserAvatar();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                Drawable dr = new RoundImage(bitmap);

                drawerHolder.image.setImageDrawable(dr);
            } catch (Exception e) {

                drawerHolder.imageText.setText(user.getUserProfile().getUserName().substring(0, 1));
                drawerHolder.imageText.setVisibility(View.VISIBLE);
                drawerHolder.image.setVisibility(View.GONE);
            }
        } else {
            // bold component name
            if (position == BaseActivity.SLID_SCREEN) {
                drawerHolder.itemName.setTypeface(fontBold);
            }
            if (position == BaseActivity.NOTIFICATIONS_SCREEN) {
                NotificationsDataSource nds = new NotificationsDataSource(context);
                // The data source is opened only for this one count query and is closed right
                // after it.
                nds.open();

                UserDataSource user = new UserDataSource(context);

                int nCount = nds.getNewNotificationsCount(user.getUserAccount().getUserId());

                nds.close();
                // A count of zero leaves the icon visible and the badge hidden, as reset above; 3
                // new notifications shows "3" in place of the icon.
                if (nCount != 0) {
                    drawerHolder.messageNumber.setVisibility(View.VISIBLE);
                    drawerHolder.messageNumber.setText(String.valueOf(nCount));
                    drawerHolder.image.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    /**
     * Child views of one inflated row, kept as the row's tag so a recycled row is bound without
     * looking them up again.
     */
    private static class DrawerItemHolder {
        TextView itemName, messageNumber, imageText;
        ImageView image, editCard;
    }
}
