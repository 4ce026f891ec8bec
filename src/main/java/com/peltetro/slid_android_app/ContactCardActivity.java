/*
 * Shows one contact's card: a swipeable header of up to four slides above a list of the contact's
 * fields, with a note area, share, ask and agenda-sync buttons, location maps and the LinkedIn
 * status. onCreate inflates and binds the header, then loadCardData reads the extras JSON, loads
 * the contact from the local store, builds the slides and starts background loads of the blurred
 * photo and the address text. loadListData then fills the field list and chooses between the
 * stored-contact buttons and the add-contact button. Note, sync and add changes are written to
 * local tables first, then queued as agenda or slid operations, and the matching queue is started.
 * Most changes also set the application's flag that asks for the contacts list to be refreshed.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetro.slid_android_app.adapters.ListViewFieldsTextAdapter;
import com.peltetro.slid_android_app.adapters.ScreenSlidePagerAdapter;
import com.peltetro.slid_android_app.adapters.TouchInterceptor;
import com.peltetro.slid_android_app.controllers.LinkedinController;
import com.peltetro.slid_android_app.controllers.NotificationsController;
import com.peltetro.slid_android_app.controllers.SlidServerResponse;
import com.peltetro.slid_android_app.custom_widgets.CustomFontButton;
import com.peltetro.slid_android_app.custom_widgets.CustomFontTextView;
import com.peltetro.slid_android_app.custom_widgets.GoogleMapsImage;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.datasource.QueueDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.Contacts;
import com.peltetro.slid_android_app.database.entities.Field;
import com.peltetro.slid_android_app.queue.Queue;
import com.peltetro.slid_android_app.util.ContactsManager;
import com.peltetro.slid_android_app.util.OnSingleClickListener;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.peltetro.slid_android_app.util.ToastNotification;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, page-change and note-click listener, so the dots, the buttons and the
 * note toggle of the header slide all report back to this one object.
 */
public class ContactCardActivity extends FragmentActivity implements
        CardMainSlideFragment.onContactNoteClickListener,
        ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Contact loaded by the type given in the extras JSON; every slide, button and save below
     * reads from it, so it must be set before anything else runs.
     */
    private Contacts mContact;
    /**
     * The same user pair looked up under type 4; non-null means the contact is already stored,
     * which selects the stored-contact layout in loadListData.
     */
    private Contacts mAgendaContact;
    /**
     * Starts as an empty list, so when the contact is not stored the field list shows no rows.
     */
    private ArrayList<Field> arrayListFields = new ArrayList<Field>();
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private TouchInterceptor listViewFields;
    private ImageButton btn_recommend;
    private CustomFontTextView txt_recommend;
    private ImageButton btn_ask;
    private CustomFontTextView txt_ask;
    private ImageButton btn_sync;
    private RelativeLayout btn_add_contact_container;
    private CustomFontButton btn_add_contact;
    private CustomFontTextView txt_sync;
    private ImageView dot0;
    private ImageView dot1;
    private ImageView dot2;
    private ImageView dot3;
    private View slidMapContainer;
    private GoogleMapsImage slidMapImage;
    private TextView slidAddressText;
    private View addressMapContainer;
    private GoogleMapsImage addressMapImage;
    private TextView addressText;
    private LinearLayout contact_card_buttons;
    private ImageView linkedin_status_icon;
    /**
     * True while the note area shows notification comments rather than the user's own note, which
     * keeps saveNote from writing those comments as the note.
     */
    private boolean openNotes = false;
    final Activity context = this;
    private LinearLayout noteView;
    private EditText notesText;
    /**
     * id_user and id_user_him come from the extras JSON and key every local read and queued
     * operation for this card.
     */
    private Integer id_user;
    private Integer id_user_him;
    /**
     * Referring user from the notification; only used to report an add made through a referral.
     */
    private Integer id_user_from;
    /**
     * Read with optInt, so it is 0 when the extras JSON has no notification type.
     */
    private Integer notification_type;
    private ImageView contactCardBlurredBg;
    private CustomFontButton btn_connect_linkedin;
    private RelativeLayout connect_linkedin_container;
    private RelativeLayout pending_linkedin_container;

    /**
     * Order matters: every header view is bound before loadCardData, since that method fills the
     * note, map, dots and sync icon, and the header is added to the list before loadListData sets
     * the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_card);

        contactCardBlurredBg = (ImageView) findViewById(R.id.contact_card_bg);

        // The header is inflated without a parent so it can be handed to the list as a header view
        // below.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cardSlider = inflater.inflate(R.layout.contact_card_slider, null,
                false);
        slidMapContainer = (RelativeLayout) cardSlider
                .findViewById(R.id.slidMapContainer);
        slidMapImage = (GoogleMapsImage) cardSlider.findViewById(R.id.slidMap);
        slidAddressText = (TextView) cardSlider.findViewById(R.id.slidMapText);
        // The address map is a separate view, only attached as a list footer when the contact has
        // an address.
        addressMapContainer = inflater.inflate(R.layout.map_imageview, null,
                false);
        addressMapImage = (GoogleMapsImage) addressMapContainer
                .findViewById(R.id.addressMap);
        addressText = (TextView) addressMapContainer
                .findViewById(R.id.addressText);

        listViewFields = (TouchInterceptor) findViewById(R.id.contact_field_list);
        dot0 = (ImageView) cardSlider.findViewById(R.id.contact_card_dot_0);
        dot1 = (ImageView) cardSlider.findViewById(R.id.contact_card_dot_1);
        dot2 = (ImageView) cardSlider.findViewById(R.id.contact_card_dot_2);
        dot3 = (ImageView) cardSlider.findViewById(R.id.contact_card_dot_3);
        noteView = (LinearLayout) cardSlider.findViewById(R.id.notesContainer);
        notesText = (EditText) cardSlider.findViewById(R.id.notes_content);
        btn_recommend = (ImageButton) cardSlider
                .findViewById(R.id.contact_card_btn_recommend);
        txt_recommend = (CustomFontTextView) cardSlider.findViewById(R.id.shareText);
        btn_sync = (ImageButton) cardSlider
                .findViewById(R.id.contact_card_btn_sync);
        txt_sync = (CustomFontTextView) cardSlider.findViewById(R.id.syncText);
        btn_ask = (ImageButton) cardSlider
                .findViewById(R.id.contact_card_btn_ask);
        txt_ask = (CustomFontTextView) cardSlider.findViewById(R.id.askText);
        contact_card_buttons = (LinearLayout) cardSlider
                .findViewById(R.id.contact_card_buttons);
        linkedin_status_icon = (ImageView) cardSlider
                .findViewById(R.id.linkedin_status_icon);
        btn_connect_linkedin = (CustomFontButton) cardSlider
                .findViewById(R.id.btn_connect_on_linkedin);
        connect_linkedin_container = (RelativeLayout) cardSlider
                .findViewById(R.id.btn_connect_on_linkedin_container);
        pending_linkedin_container = (RelativeLayout) cardSlider
                .findViewById(R.id.btn_pending_linkedin_container);
        btn_add_contact_container = (RelativeLayout) cardSlider
                .findViewById(R.id.btn_add_contact_container);
        btn_add_contact = (CustomFontButton) cardSlider
                .findViewById(R.id.btn_add_contact);

        // Puts the slider, dots, notes and buttons at the top of the scrolling field list, so they
        // scroll together with the fields.
        listViewFields.addHeaderView(cardSlider);

        // Fills mContact and mAgendaContact, which the next check needs to choose the list layout.
        loadCardData();
        if (mAgendaContact != null) {
            loadListData(true);
        } else {
            loadListData(false);
        }

        // Add Listeners to buttons
        addListeners();
    }

    /**
     * The typed note is saved after the default back handling, and the exit uses a right-side
     * slide animation.
     */
    public void onBackPressed() {
        super.onBackPressed();

        saveNote();
        overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
    }

    /**
     * Paired with onPause so BaseActivity's static methods hear when this screen becomes visible
     * or hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseActivity.activityPaused();
    }

    /**
     * Toggles the note area: expanding scrolls the list to just below the header and puts the
     * cursor at the end of the note, collapsing hides the keyboard.
     */
    @Override
    public void onContactNoteClick() {

        if (noteView.getVisibility() == View.GONE) {
            SlidUtils.expand(noteView);
            // Moves the list so the expanded note area comes into view instead of staying off
            // screen.
            listViewFields.setSelectionAfterHeaderView();
            notesText.setSelection(notesText.getText().length());
        } else {
            SlidUtils.collapse(noteView);
            SlidUtils.hideKeyboard(getCurrentFocus());
        }
    }

    /**
     * Marks the dot for the shown slide and clears the other three; positions beyond 3 leave the
     * dots as they are, which is enough because getFragments builds at most four slides.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {

        case 0:
            dot0.setImageResource(R.drawable.ico_contact_card_active_page);
            dot1.setImageResource(R.drawable.ico_contact_card_unactive_page);
            dot2.setImageResource(R.drawable.ico_contact_card_unactive_page);
            dot3.setImageResource(R.drawable.ico_contact_card_unactive_page);
            break;

        case 1:
            dot0.setImageResource(R.drawable.ico_contact_card_unactive_page);
            dot1.setImageResource(R.drawable.ico_contact_card_active_page);
            dot2.setImageResource(R.drawable.ico_contact_card_unactive_page);
            dot3.setImageResource(R.drawable.ico_contact_card_unactive_page);
            break;

        case 2:
            dot0.setImageResource(R.drawable.ico_contact_card_unactive_page);
            dot1.setImageResource(R.drawable.ico_contact_card_unactive_page);
            dot2.setImageResource(R.drawable.ico_contact_card_active_page);
            dot3.setImageResource(R.drawable.ico_contact_card_unactive_page);
            break;

        case 3:
            dot0.setImageResource(R.drawable.ico_contact_card_unactive_page);
            dot1.setImageResource(R.drawable.ico_contact_card_unactive_page);
            dot2.setImageResource(R.drawable.ico_contact_card_unactive_page);
            dot3.setImageResource(R.drawable.ico_contact_card_active_page);
            break;

        default:
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The sync contact request carries a contacts URI whose last path segment is a contact id.
        // The first raw contact under that id becomes the agenda reference. A null intent, an
        // empty cursor or a failed parse stores nothing, and the refresh flag is set either way.
        if (requestCode == BaseActivity.REQUEST_SYNC_CONTACT_CODE) {
            try {
                Uri contactData = Uri.parse(data.getDataString());
                final String id = contactData.getLastPathSegment();
                Cursor c = context.getContentResolver().query(
                        ContactsContract.RawContacts.CONTENT_URI,
                        new String[] { ContactsContract.RawContacts._ID },
                        ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { id }, null);

                try {

                    if (c.moveToFirst()) {

                        // Store the raw contact id as the agenda reference
                        long rawContactId = c.getLong(0);
                        // Passing true queues the sync as "[1,id]" and updates the sync icon.
                        handleSyncedContact(String.valueOf(rawContactId), true);
                    }

                } finally {
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ((BaseActivity) this.getApplication()).setRefreshContactsList(true);
            }
        } else {
            ((BaseActivity) this.getApplication()).setRefreshContactsList(true);
        }
    }

    /**
     * Each action is reachable from both its icon and its text label, so both view ids share one
     * case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.contact_card_btn_recommend:
        case R.id.shareText:
            Intent intent = new Intent(getBaseContext(),
                    SelectContactToShareActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The target screen receives the card owner's user id under the "id" extra.
            intent.putExtra("id", mContact.getId_user_him());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            break;

        case R.id.contact_card_btn_sync:
        case R.id.syncText:

            if (mContact.getI_agendaref() == 0) {
                // Not synced yet: ask before dispatching the sync intent
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                // Setting Dialog Message
                alertDialog.setMessage(context.getString(R.string.sync_contact));

                // Setting Positive "Yes" Button
                alertDialog.setPositiveButton(context.getString(R.string.si),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ContactsManager cm = new ContactsManager(
                                        getApplicationContext(), context);
                                cm.dispatchSyncContactIntent(mContact);
                            }
                        });

                // Setting Negative "NO" Button
                alertDialog.setNegativeButton(context.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                // Showing Alert Message
                alertDialog.show();
            } else {
                // Already synced: tapping again unlinks by storing reference 0 and queueing the
                // "[0,0]" operation, without asking first.
                handleSyncedContact("0", false);
            }

            ((BaseActivity) BaseActivity.getContext()).setRefreshContactsList(true);
            break;
        case R.id.askText:
        case R.id.contact_card_btn_ask:
            Intent askIntent = new Intent(getBaseContext(), 
                AskActivity.class);
            askIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            askIntent.putExtra("id", mContact.getId_user_him());
            startActivity(askIntent); 
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            break;
        case R.id.btn_add_contact:
            addContact();
            break;
        default:
            break;
        }
    }

    /**
     * Does nothing without extras. If id_user, id_user_him or type is missing, getInt throws a
     * JSONException and the card stays unfilled.
     */
    private void loadCardData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                JSONObject jsonObject = new JSONObject(extras.getString("extraJson"));
                id_user = jsonObject.getInt("id_user");
                id_user_him = jsonObject.getInt("id_user_him");
                // optInt and optString give 0 and "" for absent keys, so cards opened outside a
                // notification take the default branches below.
                notification_type = jsonObject.optInt("notification_type");
                id_user_from = jsonObject.optInt("id_user_from");
                String notification_comments = jsonObject.optString("comments");

                String note = "";
                try {
                    ContactsDataSource cds = new ContactsDataSource(this);
                    cds.open();
                    
                    // If this lookup throws, the exception is only printed, and the steps after
                    // the inner catch go on without a contact.
                    mContact = cds.getContact(id_user, id_user_him,
                            jsonObject.getInt("type"));
                    // Looked up under type 4 regardless of the requested type, to learn whether
                    // this user is already stored.
                    mAgendaContact = cds.getContact(id_user, id_user_him, 4);

                    cds.close();

                    // A recommendation with comments shows those comments under a comments title,
                    // with the note area already open, instead of the stored note.
                    if (notification_type == BaseActivity.MESSAGE_USER_BEEN_REFERRED_BY && !"".equals(notification_comments)) {
                        note = notification_comments;
                        openNotes = true;
                        ((TextView) noteView.findViewById(R.id.notes_title))
                                .setText(R.string.comments);
                        noteView.setVisibility(View.VISIBLE);
                    } else {
                        note = mContact.getT_note();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Needs mContact, since the image URL is built from its user id and image cache
                // value.
                loadBlurredBackground();

                // The pager is bound before getFragments runs, because that method sets the
                // pager's offscreen page limit.
                mPager = (ViewPager) findViewById(R.id.pager);
                mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(),
                        getFragments());
                mPager.setAdapter(mPagerAdapter);
                mPager.requestTransparentRegion(mPager);
                mPager.setOnPageChangeListener(this);
                notesText.setText(note);

                // A coordinate of exactly 0 on either axis counts as no location and hides the
                // map.
                if (mContact.getD_latitude() == 0 || mContact.getD_longitude() == 0) {
                    slidMapContainer.setVisibility(View.GONE);
                } else {
                    double latitude = mContact.getD_latitude();
                    double longitude = mContact.getD_longitude();

                    // The map receives "latitude,longitude", for example 40.5 and -3.7 give
                    // "40.5,-3.7".
                    slidMapImage
                            .fillMap(new StringBuilder().append(latitude).append(",")
                                    .append(longitude).toString());
                    // The readable address is looked up off the main thread and written under the
                    // map when it arrives.
                    new AddressTextByCoordinates().execute(latitude, longitude);
                }

                setSyncStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the contact's picture, blurs it and sets it as the card background; if the
     * download fails it blurs the bundled cover image instead.
     */
    private void loadBlurredBackground() {

        // For user 42 with cache value "abc" the path ends "/getimage/42/3?cache=abc", prefixed by
        // the configured protocol, host, endpoint and locale.
        String stringURL = new StringBuilder()
                .append(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
                .append(SlidProperties.CONTROLLERS_HOST)
                .append(SlidProperties.CONTROLLERS_ENDPOINT)
                .append(SlidUtils.getLocale()).append("/getimage/")
                .append(mContact.getId_user_him()).append("/3?cache=")
                .append(mContact.getT_image_cache()).toString();

        new AsyncTask<String, Void, Bitmap>() {

            // Runs off the main thread; a malformed URL or I/O error is printed and yields null,
            // which selects the fallback image.
            @Override
            protected Bitmap doInBackground(String... stringUrl) {
                Bitmap blurredImage = null;
                try {
                    URL url = new URL(stringUrl[0]);
                    InputStream in = url.openConnection().getInputStream();
                    Bitmap originalImage = BitmapFactory.decodeStream(in);
                    in.close();
                    blurredImage = SlidUtils.getBlurredImage(originalImage);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return blurredImage;
            }

            // Back on the main thread, so the image view can be updated here.
            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    contactCardBlurredBg.setImageBitmap(result);
                } else {
                    Bitmap originalImage = BitmapFactory.decodeResource(getResources(),
                            R.drawable.cover_main);
                    originalImage = SlidUtils.getBlurredImage(originalImage);
                    contactCardBlurredBg.setImageBitmap(originalImage);
                }
            }
        }.execute(stringURL);
    }
    
    private void manageLinkedInBtn(){
        btn_add_contact_container.setVisibility(View.GONE);
        // Not slid or not connected offers the connect button, then pending and connected show as
        // such. Any other value leaves the containers as the layout set them. This is only called
        // for stored contacts, so the add button is always hidden here.
        if (mContact.getI_linkedin_status() == BaseActivity.LINKEDIN_STATUS_NOT_CONNECTED
                || mContact.getI_linkedin_status() == BaseActivity.LINKEDIN_STATUS_NOT_SLID) {
            connect_linkedin_container.setVisibility(View.VISIBLE);
            pending_linkedin_container.setVisibility(View.GONE);
            // Tapping connect sends the LinkedIn request for this contact in the background.
            btn_connect_linkedin.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    new LinkedinConnectTask().execute();
                }
            });
        }

        if (mContact.getI_linkedin_status() == BaseActivity.LINKEDIN_STATUS_PENDING) {
            connect_linkedin_container.setVisibility(View.GONE);
            pending_linkedin_container.setVisibility(View.VISIBLE);
            linkedin_status_icon.setImageResource(R.drawable.ic_linkedin_pending);
        }

        if (mContact.getI_linkedin_status() == BaseActivity.LINKEDIN_STATUS_CONNECTED) {
            connect_linkedin_container.setVisibility(View.GONE);
            pending_linkedin_container.setVisibility(View.GONE);
            linkedin_status_icon.setImageResource(R.drawable.ic_linkedin_connected);
        }
    }

    /**
     * true builds the stored-contact layout (action buttons, fields, address footer, LinkedIn
     * state); false shows only the add-contact button over an empty list.
     */
    private void loadListData(boolean isContact) {

        if (isContact) {
            contact_card_buttons.setVisibility(View.VISIBLE);
            arrayListFields = mContact.getContactFields();

            // Add map to footer
            if (!mContact.getT_address().equals("")) {
                // The footer is added only for a non-empty address, so contacts without one get no
                // map.
                addressMapImage.fillMap(mContact.getT_address());
                listViewFields.addFooterView(addressMapContainer);
                addressText.setText(mContact.getT_address());
            }
            
            manageLinkedInBtn();
        } else {
            btn_add_contact_container.setVisibility(View.VISIBLE);
            contact_card_buttons.setVisibility(View.GONE);
        }

        // Both branches share the same adapter setup; in the false branch the list is the empty
        // starting list.
        ListViewFieldsTextAdapter fieldsAdapter = new ListViewFieldsTextAdapter(
                arrayListFields, this, true);

        listViewFields.setAdapter(fieldsAdapter);
    }

    /**
     * Builds the header slides in a fixed order: main, logo, bio, video. The main slide is always
     * present and each of the others only when the contact has its data, giving one to four
     * slides.
     */
    private List<Fragment> getFragments() {
        List<Fragment> fList = new ArrayList<Fragment>();
        // Counts the slides built so far and decides how many page dots stay visible.
        int slideNumber = 1;

        // Slide with name, job, company, city and picture
        ArrayList<String> contactInfo = new ArrayList<String>();
        contactInfo.add(mContact.getT_fullname());
        contactInfo.add(mContact.getT_job());
        contactInfo.add(mContact.getT_company());
        contactInfo.add(mContact.getT_city());
        contactInfo.add(mContact.getT_image_cache());

        // The main slide is told whether the contact is already stored.
        fList.add(CardMainSlideFragment.newInstance(mContact.getId_user_him(),
                contactInfo, (mAgendaContact != null)));

        // Slide with logo
        if (mContact.getB_hasLogo() == 1) {
            fList.add(CardLogoSlideFragment.newInstance(mContact.getId_user_him(),
                    mContact.getT_image_cache()));
            slideNumber++;
        }

        // Bio slide
        if (!mContact.getT_notes().equals("")) {
            fList.add(CardBioSlideFragment.newInstance(mContact.getT_notes(),
                    mContact.getId_user_him(), mContact.getT_image_cache()));
            slideNumber++;
        }

        // Video slide
        if (mContact.getT_video() != null && !mContact.getT_video().equals("")) {
            fList.add(CardVideoSlideFragment.newInstance(mContact.getT_video()));
            slideNumber++;
        }

        // Hides the dots past the slide count; with four slides all dots stay. For example, logo
        // and bio present but no video gives 3, so only dot3 is hidden.
        switch (slideNumber) {
        case 1:
            dot0.setVisibility(View.GONE);
            dot1.setVisibility(View.GONE);
            dot2.setVisibility(View.GONE);
            dot3.setVisibility(View.GONE);
            break;
        case 2:
            dot3.setVisibility(View.GONE);
            dot2.setVisibility(View.GONE);
            break;

        case 3:
            dot3.setVisibility(View.GONE);
            break;

        default:
            break;
        }

        // Keeps all other slides loaded, so with 3 slides the limit is 2 and no slide is rebuilt
        // while swiping.
        if (slideNumber > 1) {
            mPager.setOffscreenPageLimit(slideNumber - 1);
        }
        return fList;
    }

    /**
     * Only the add-contact, share, ask and sync controls go through onClick; the LinkedIn connect
     * button gets its own listener in manageLinkedInBtn.
     */
    private void addListeners() {
        btn_recommend.setOnClickListener(this);
        txt_recommend.setOnClickListener(this);
        btn_ask.setOnClickListener(this);
        txt_ask.setOnClickListener(this);
        btn_sync.setOnClickListener(this);
        txt_sync.setOnClickListener(this);
        btn_add_contact.setOnClickListener(this);
    }

    private void saveNote() {
        // The text is compared after trim, so whitespace-only edits are not saved. A change is
        // written to the local table first, then queued as a note agenda operation, and the agenda
        // queue is started. Comments of a notification shown in the note area are not a note.
        if (!openNotes && !notesText.getText().toString().trim().equals(mContact.getT_note())) {
            // Saving writes the trimmed text, so the stored note and the queued value match the
            // text used in the comparison.
            ContactsDataSource cds = new ContactsDataSource(getApplication());
            cds.open();
            cds.updateNote(id_user, id_user_him, notesText.getText().toString()
                    .trim());
            cds.close();

            QueueDataSource qds = new QueueDataSource(getApplication());
            qds.open();
            qds.addAgendaOperation(id_user, BaseActivity.AGENDA_OPERATION_NOTE, id_user_him, notesText.getText()
                    .toString().trim(), true);
            qds.close();

            Queue q = new Queue(getApplication());
            q.startAgendaQueue();

            ((BaseActivity) this.getApplication()).setRefreshContactsList(true);
        }
    }

    /**
     * Sets the contact's agenda reference both in the local table and in mContact, queues the
     * matching sync operation and starts the agenda queue. A reference of "0" means unlinked.
     */
    private void handleSyncedContact(String agenda_ref, boolean sync) {
        UserDataSource uds = new UserDataSource(context);

        // Update the contact's agenda reference
        ContactsDataSource cd = new ContactsDataSource(context);
        cd.open();
        // The user id comes from the stored user account, not from the extras JSON. A reference
        // outside int range makes parseInt throw; from onActivityResult that lands in its catch.
        cd.updateSync(Integer.parseInt(uds.getUserAccount().getUserId()),
                mContact.getId_user_him(), Integer.parseInt(agenda_ref));
        cd.close();
        mContact.setI_agendaref(Integer.parseInt(agenda_ref));

        // Add sync operation to queue
        String params = "";
        try {
            JSONArray j;
            // Sync builds a two-element array, for example reference 1234 gives "[1,1234]";
            // unlinking gives "[0,0]". If parsing fails, params stays "".
            if (sync) {
                j = new JSONArray("[1," + agenda_ref + "]");
            } else {
                j = new JSONArray("[0,0]");
            }
            params = j.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The operation is queued only after the local table is updated, so the sync icon and the
        // stored row already agree when the queue runs.
        QueueDataSource qd = new QueueDataSource(context);
        qd.open();
        qd.addAgendaOperation(Integer.parseInt(uds.getUserAccount().getUserId()), BaseActivity.AGENDA_OPERATION_SYNC,
                mContact.getId_user_him(), params, true);
        qd.close();

        // Start processing the agenda queue
        Queue q = new Queue(context);
        q.startAgendaQueue();

        setSyncStatus();
    }

    /**
     * A non-zero agenda reference shows the sync-on icon; 0 shows the plain icon.
     */
    private void setSyncStatus() {
        if (mContact.getI_agendaref() != 0) {
            btn_sync.setImageResource(R.drawable.ic_sync_on);
        } else {
            btn_sync.setImageResource(R.drawable.ic_sync_white);
        }

        ((BaseActivity) this.getApplication()).setRefreshContactsList(true);
    }

    /**
     * Stores the shown card as a type 4 contact, queues a booking for the server, rebuilds the
     * layout as a stored contact and confirms with a toast.
     */
    private void addContact() {

        ContactsDataSource cd = new ContactsDataSource(context);
        cd.open();

        boolean bPrivate = false;
        boolean bHasLogo = false;
        boolean bHasBg = false;

        // The contact keeps these flags as 0 or 1, while the store call takes booleans; any value
        // other than 1 becomes false.
        if (mContact.getB_private() == 1) {
            bPrivate = true;
        }

        if (mContact.getB_hasLogo() == 1) {
            bHasLogo = true;
        }

        if (mContact.getB_hasBg() == 1) {
            bHasBg = true;
        }

        // Most values are copied from mContact; type 4 marks it as stored, matching the lookup in
        // loadCardData.
        cd.addContact(id_user, mContact.getId_user_him(), mContact.getT_fullname(),
                mContact.getT_email(), mContact.getT_mobilephone(),
                mContact.getT_homephone(), mContact.getT_website(),
                mContact.getT_address(), mContact.getT_company(), mContact.getT_job(),
                mContact.getT_city(), mContact.getT_notes(), mContact.getT_facebook(),
                mContact.getT_twitter(), mContact.getT_linkedin(),
                mContact.getT_instagram(), mContact.getT_dribble(),
                mContact.getT_order(), 4, 0,
                mContact.getT_note(), false, bPrivate, bHasLogo, bHasBg,
                mContact.getT_skype(), mContact.getT_video(),
                mContact.getI_linkedin_status(), null, null, null, "1", 0);

        cd.close();

        QueueDataSource qd = new QueueDataSource(context);
        qd.open();

        // The operation flag is "true" only for a card sent by e-mail
        if (notification_type == BaseActivity.MESSAGE_X_SENT_HIS_CARD_BY_EMAIL) {
            // The flag passed with the booking is "true" for a card sent by e-mail and "false"
            // otherwise.
            qd.addSlidOperation(id_user, BaseActivity.SLID_OPERATION_BOOKING, mContact.getId_user_him(), "true", true);
        } else {
            qd.addSlidOperation(id_user, BaseActivity.SLID_OPERATION_BOOKING, mContact.getId_user_him(), "false", true);
        }
        qd.close();

        // Start processing the slid queue
        Queue q = new Queue(context);
        // The booking is queued before the slid queue starts, so this run can pick it up.
        q.startSlidQueue();

        // For a recommendation, report the add as a notification action
        if (notification_type == BaseActivity.MESSAGE_USER_BEEN_REFERRED_BY) {
            // The server call runs in the background; any failure is dropped and does not stop the
            // add.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {

                    try {
                        NotificationsController nc = new NotificationsController(
                                context);
                        nc.addNotificationAction(id_user, id_user_him,
                                id_user_from, BaseActivity.MESSAGE_X_ADDED_YOU_BY_REFERRAL, "", "");
                    } catch (Exception e) {
                    }

                    return "";
                }

            }.execute(null, null, null);
        }

        ((BaseActivity) this.getApplication()).setRefreshContactsList(true);
        ((BaseActivity) this.getApplication()).setRefreshMessagesList(true);

        // Rebuilds the list with the stored-contact buttons, fields and LinkedIn state now that
        // the contact is stored.
        loadListData(true);

        ((CardMainSlideFragment) ((ScreenSlidePagerAdapter) mPagerAdapter)
                .getItem(0)).showInfoIcon();

        // Shown after the list and main slide are updated, as the final step of the add.
        ToastNotification.showInfoMessage(context, R.string.card_add_contact);
    }

    /**
     * Takes latitude then longitude and writes the resolved place, plus the location date when
     * known, under the location map.
     */
    private class AddressTextByCoordinates extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... params) {
            // Runs off the main thread; params[0] is latitude and params[1] longitude, in the
            // order loadCardData passes them.
            return SlidUtils.getLocationByCoordinates(params[0], params[1],
                    getApplicationContext());
        }

        @Override
        protected void onPostExecute(String address) {
            String dateStr = "";
            // The date suffix is added only when a location date exists; otherwise only the
            // address is shown.
            if (mContact.getDt_location_date() != null) {
                // The stored date is in seconds and is multiplied by 1000L for milliseconds, so
                // 1,500,000,000 becomes 1,500,000,000,000 as a long without int overflow.
                dateStr = " " + getResources().getString(R.string.on_date) + " ";
                dateStr += DateFormat.getDateInstance().format(
                        new Date(mContact.getDt_location_date() * 1000L));
            }
            slidAddressText.setText(address + dateStr);
        }
    }

    /**
     * Sends the LinkedIn connect request for this contact, with a blocking progress dialog shown
     * while it runs.
     */
    private class LinkedinConnectTask extends
            AsyncTask<String, Void, SlidServerResponse> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is opened before the background work starts and closed at the end of
            // onPostExecute after every branch.
            progressDialog = ProgressDialog
                    .show(context, "", getResources().getString(
                            R.string.please_wait), true);
        }

        @Override
        protected SlidServerResponse doInBackground(String... params) {
            LinkedinController lic = new LinkedinController(
                    getApplicationContext());
            // Runs off the main thread; the request is keyed by the card owner's user id.
            return lic.linkedinRequestByEmailAction(mContact.getId_user_him());
        }

        @Override
        protected void onPostExecute(SlidServerResponse result) {
            super.onPostExecute(result);

            // A negative status is a failure. "linkedin.oauth" opens the LinkedIn login screen to
            // connect. An empty message shows a generic error. Otherwise the HTML message is shown
            // as plain text.
            if (result.getStatus() < 0) {
                if (result.getErrorCode().equals("linkedin.oauth")) {
                    Intent intent = new Intent(context, LoginWithLinkedInActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(BaseActivity.EXTRA_LINKEDIN_CONNECT, BaseActivity.EXTRA_VALUE_LINKEDIN_CONNECT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_bottom,
                            R.anim.slide_out_bottom);
                } else {
                    if ("".equals(result.getErrorMsg())) {
                        ToastNotification.showErrorMessage(getApplicationContext(),
                                R.string.undefined_error);
                    } else {
                        ToastNotification.showErrorMessage(getApplicationContext(),
                                Html.fromHtml(result.getErrorMsgHtml()).toString());
                    }
                }
            } else {
                // On success the pending state is shown and stored.
                connect_linkedin_container.setVisibility(View.GONE);
                pending_linkedin_container.setVisibility(View.VISIBLE);

                ContactsDataSource cds = new ContactsDataSource(context);
                cds.open();
                cds.setContactLinkedinStatus(mContact.getId_user_him(), BaseActivity.LINKEDIN_STATUS_PENDING);
                cds.close();
            }

            // Closed only after the result is handled, so the user cannot tap connect again while
            // a request is in flight.
            progressDialog.dismiss();
        }
    }

}
