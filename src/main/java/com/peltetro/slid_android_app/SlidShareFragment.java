/*
 * Shows the signed-in user's card and lets them share a personal permalink through several apps.
 * onCreateView binds the views, then loadData fills the card from UserDataSource, makes this
 * fragment the click listener for the five share rows and stores userHash, which the shown
 * permalink and every share path are built from. loadUserAvatar runs afterwards and swaps the
 * initial letter for the stored avatar image when one exists. onClick dispatches on the view id:
 * the Facebook and Twitter paths target an installed app by package prefix, the WhatsApp path
 * first checks that its package is installed, email goes through a system chooser, and the
 * permalink row copies the displayed link to the clipboard.
 */
package com.peltetro.slid_android_app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peltetro.slid_android_app.custom_widgets.CustomFontTextView;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.UserProfile;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.peltetro.slid_android_app.util.ToastNotification;

import java.util.List;

public class SlidShareFragment extends Fragment implements View.OnClickListener {
    private final String TAG = "SlidShareTab";

    /**
     * Account hash appended to the permalink base; it is set in loadData, so it is null until
     * onCreateView has run, and every share method reads it.
     */
    private String userHash;

    private ImageView userAvatar;
    private CustomFontTextView userAvatarText;
    private CustomFontTextView userName, userJob, userCity, userCompany, userPermalinkText;

    /**
     * Clickable share rows; each is wired to onClick in loadData and told apart there by its view
     * id.
     */
    private LinearLayout shareFacebook, shareTwitter, shareWhatsapp, shareEmail, sharePermaLink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_share_card,
                container, false);

        userAvatar = (ImageView) rootView
                .findViewById(R.id.share_card_user_image);

        userAvatarText = (CustomFontTextView) rootView
                .findViewById(R.id.share_card_user_image_text);

        userName = (CustomFontTextView) rootView
                .findViewById(R.id.share_card_user_name);

        userJob = (CustomFontTextView) rootView
                .findViewById(R.id.share_card_user_job);

        userCity = (CustomFontTextView) rootView
                .findViewById(R.id.share_card_user_city);

        userCompany = (CustomFontTextView) rootView
                .findViewById(R.id.share_card_user_company);

        shareFacebook = (LinearLayout) rootView
                .findViewById(R.id.share_card_share_facebook);

        shareTwitter = (LinearLayout) rootView
                .findViewById(R.id.share_card_share_twitter);

        shareWhatsapp = (LinearLayout) rootView
                .findViewById(R.id.share_card_share_whatsapp);

        shareEmail = (LinearLayout) rootView
                .findViewById(R.id.share_card_share_email);

        sharePermaLink = (LinearLayout) rootView
                .findViewById(R.id.share_card_permalink);

        userPermalinkText = (CustomFontTextView) rootView
                .findViewById(R.id.share_card_permalink_text);

        // loadData must follow the findViewById calls because it writes into these views;
        // loadUserAvatar comes after it so that a stored avatar can hide the initial that loadData
        // set.
        loadData();
        loadUserAvatar();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The profile is read again from the data source on every click rather than kept in a
        // field, so the Twitter and email text use the current stored name.
        UserDataSource uds = new UserDataSource(getActivity());
        UserProfile userProfile = uds.getUserProfile();

        switch (v.getId()) {
            case R.id.share_card_share_facebook:
                shareViaFacebook();
                break;

            case R.id.share_card_share_twitter:
                shareViaTwitter(userProfile.getUserName());
                break;

            case R.id.share_card_share_whatsapp:
                shareViaWhatsApp();
                break;

            case R.id.share_card_share_email:
                // Subject and body are filled from format strings; the body gets the user name and
                // the full permalink as its two arguments.
                String subject = getResources().
                        getString(R.string.share_email_subject, userProfile.getUserName());

                String body = getResources().
                        getString(R.string.share_email_body, userProfile.getUserName(),
                                "http://share.example/" + userHash);

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                // The chooser offers any app that handles plain-text sends, not only email
                // clients, and its title is left empty.
                startActivity(Intent.createChooser(emailIntent, ""));
                break;

            case R.id.share_card_permalink:
                // Copies whatever the permalink view currently shows, which loadData set to the
                // base address plus userHash.
                SlidUtils.copyToClipboard(getActivity(), userPermalinkText.getText().toString());
                break;
        }
    }

    private void loadData() {
        shareFacebook.setOnClickListener(this);
        shareTwitter.setOnClickListener(this);
        shareWhatsapp.setOnClickListener(this);
        shareEmail.setOnClickListener(this);
        sharePermaLink.setOnClickListener(this);

        UserDataSource uds = new UserDataSource(getActivity());
        UserProfile userProfile = uds.getUserProfile();

        // The initial is the first character of the user name, so "abc" gives "a"; the empty check
        // keeps substring(0, 1) from throwing on a zero-length name.
        if (!userProfile.getUserName().equals("")) {
            userAvatarText.setText(userProfile.getUserName().substring(0, 1));
        }

        // Each profile field is shown only when non-empty; an empty field hides its view with
        // GONE, so the remaining lines close up instead of leaving a blank row.
        if (!userProfile.getUserName().equals("")) {
            userName.setText(userProfile.getUserName());
        } else
            userName.setVisibility(View.GONE);

        if (!userProfile.getUserPosition().equals("")) {
            userJob.setText(userProfile.getUserPosition());
        } else
            userJob.setVisibility(View.GONE);

        if (!userProfile.getUserCity().equals("")) {
            userCity.setText(userProfile.getUserCity());
        } else
            userCity.setVisibility(View.GONE);

        if (!userProfile.getUserCompany().equals("")) {
            userCompany.setText(userProfile.getUserCompany());
        } else
            userCompany.setVisibility(View.GONE);

        userHash = uds.getUserAccount().getUserHash();
        // Each share method rebuilds the same base-plus-hash string, so the link shown here is the
        // one that gets shared.
        userPermalinkText.setText("http://share.example/" + userHash);
    }

    private void loadUserAvatar() {
        UserDataSource uds = new UserDataSource(getActivity());
        byte[] image = uds.getUserImages().getUserAvatar();

        // A null or zero-length avatar leaves the layout as loadData set it, with the initial
        // showing; otherwise the image view is shown, the initial is made INVISIBLE so it still
        // keeps its space, and the bytes are decoded into a bitmap.
        if (image != null && image.length > 0) {
            userAvatar.setVisibility(View.VISIBLE);
            userAvatarText.setVisibility(View.INVISIBLE);
            userAvatar.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        }
    }

    private void shareViaWhatsApp() {
        PackageManager pm = getActivity().getPackageManager();

        try {
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");
            String text = getResources().
                    getString(R.string.share_via_whatsapp,
                            "http://share.example/" + userHash);

            // getPackageInfo throws NameNotFoundException when the package is absent, which jumps
            // to the catch and shows the not-installed message before any intent is started.
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            // Restricting the intent to that package means the chooser can offer only that app's
            // activities.
            waIntent.setPackage("com.whatsapp");
            waIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(waIntent, "Share with"));

        } catch (PackageManager.NameNotFoundException e) {
            ToastNotification.showErrorMessage(getActivity(), getResources().
                    getString(R.string.whatsapp_not_installed));
        }
    }

    private void shareViaTwitter(String userName) {
        String tweet = getResources().
                getString(R.string.share_via_twitter,
                        userName, "http://share.example/" + userHash);

        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.putExtra(Intent.EXTRA_TEXT, tweet);
        tweetIntent.setType("text/plain");

        PackageManager packManager = getActivity().getPackageManager();
        // Lists every activity that accepts a plain-text send as a default action; the loop then
        // takes the first whose package name starts with the Twitter prefix.
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        boolean resolved = false;
        for(ResolveInfo resolveInfo: resolvedInfoList){
            if(resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")){
                // Setting the class makes the intent explicit, so it is started directly with no
                // chooser.
                tweetIntent.setClassName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name );
                resolved = true;
                break;
            }
        }
        // When the list is empty or no entry matched the prefix, an error message is shown instead
        // of starting anything.
        if(resolved){
            startActivity(tweetIntent);
        }else{
            ToastNotification.showErrorMessage(getActivity(), "Twitter app isn't found");
        }
    }

    /**
     * Same lookup as shareViaTwitter but with the Facebook package prefix, and the shared text is
     * the bare permalink with no user name or format string.
     */
    private void shareViaFacebook() {
        Intent facebookIntent = new Intent(Intent.ACTION_SEND);
        facebookIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/" + userHash);
        facebookIntent.setType("text/plain");

        PackageManager packManager = getActivity().getPackageManager();

        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(facebookIntent, PackageManager.MATCH_DEFAULT_ONLY);

        boolean resolved = false;
        for (ResolveInfo resolveInfo : resolvedInfoList) {
            if (resolveInfo.activityInfo.packageName.startsWith("com.facebook.katana")) {
                facebookIntent.setClassName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name);
                resolved = true;
                break;
            }
        }
        if (resolved) {
            startActivity(facebookIntent);
        } else {
            ToastNotification.showErrorMessage(getActivity(), "Facebook app isn't found");
        }
    }
}
