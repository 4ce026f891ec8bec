/*
 * Runs the app's main screen: a navigation drawer whose rows swap fragments into one content
 * frame, plus background work tied to the activity lifecycle. selectItem builds the fragment and
 * stores its replace transaction in mPendingRunnable; the drawer's close callback or the calling
 * code then posts it, so a drawer choice takes effect only once the drawer has settled closed.
 * onCreate sets up the drawer and the GCM registration, while onResume registers the push and
 * "monster" receivers, starts the sync and queue jobs and requests location updates, which onPause
 * undoes. Location fixes are uploaded by UpdateActionTask. A user id received through
 * mSoundReceiver becomes a contact through AddContactFromSound when online, or a queued operation
 * when offline, and picked images go through performCrop into the user's avatar, logo or
 * background.
 */
package com.peltetro.slid_android_app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.edmodo.cropper.CropImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.peltetro.slid_android.sync.SlidNotifications;
import com.peltetro.slid_android.sync.SlidSync;
import com.peltetro.slid_android_app.adapters.CustomDrawerListAdapter;
import com.peltetro.slid_android_app.controllers.DevicesController;
import com.peltetro.slid_android_app.controllers.SlidController;
import com.peltetro.slid_android_app.controllers.SlidServerResponse;
import com.peltetro.slid_android_app.custom_widgets.AktivGroteskStdBdTypeface;
import com.peltetro.slid_android_app.custom_widgets.AktivGroteskStdLtTypeface;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.datasource.QueueDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.queue.Queue;
import com.peltetro.slid_android_app.util.IThreadCompleteListener;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.peltetro.slid_android_app.util.ToastNotification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the callback target for MessagesFragment, for contact-note clicks from
 * CardMainSlideFragment and for IThreadCompleteListener, which is reached when a sound thread
 * ends.
 */
public class MainActivity extends ActionBarActivity implements MessagesFragment.MessagesFragmentListener,
		CardMainSlideFragment.onContactNoteClickListener, IThreadCompleteListener {

	public static final String CONTACT_CARD_ACTIVITY = "com.peltetro.slid_android_app.ContactCardActivity";

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Title shown in the action bar whenever the drawer closes; setTitle keeps it current.
	 */
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	/**
	 * Row 0 is the "my card" string and the menu_titles array follows it, so a row index is the
	 * same number selectItem switches on and the index used to look up the title.
	 */
	private ArrayList<String> mSideMenuTitles;
	private GoogleCloudMessaging gcm;
	/**
	 * Empty when no id is stored or the stored one belongs to another app version code; see
	 * getRegistrationId.
	 */
	private String regid;
	
	private Handler mHandler = new Handler();
	/**
	 * Holds the fragment transaction queued by selectItem. Whoever posts it first, the drawer
	 * close callback or the code that called selectItem, sets it back to null, so the same
	 * transaction is not posted twice.
	 */
	private Runnable mPendingRunnable;
	
	/**
	 * Id of a contact just received by sound, or -1 for none. selectItem hands it to the card
	 * collection as NEW_CONTACT_ID and then resets it to -1.
	 */
	private int mNewContactId = -1;
	
	private static final String TAG = "MainActivity";
	
	
	private static Uri tmpCameraImg; 
	
	/**
	 * True from the moment a "monster" broadcast arrives until the next onResume; while true,
	 * onPause does not report the app as paused.
	 */
	private boolean mShowingMonsterActivity = false;

	/**
     * Location Related parameters
     */
	private LocationManager locationManager;
    /**
     * Non-null only while this screen has location updates requested; onPause removes the updates
     * and clears it.
     */
    private LocationListener locationListener;
    private double latitude = 0.0;
    private double longitude = 0.0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.side_menu);
		
		// Both titles start as the activity's own title.
		mTitle = mDrawerTitle = getTitle();
		String[] aux = getResources().getStringArray(R.array.menu_titles);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer_list);
		mSideMenuTitles = new ArrayList<String>();
		mSideMenuTitles.add(getResources().getString(R.string.my_card)); 
		for (int i = 0; i < aux.length; i++)
			mSideMenuTitles.add(aux[i]);
		
		CustomDrawerListAdapter adapter = new CustomDrawerListAdapter(this,
				R.layout.item_list_navigation_drawer, mSideMenuTitles);
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
				
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// On close the toggle restores mTitle, rebuilds the options menu and runs any queued
		// fragment transaction, so a fragment picked in the drawer replaces the old one only after
		// the closing animation finishes.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, 
				R.string.drawer_close) {
			
			/** Called when a drawer has settled in a completely closed state */
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				supportInvalidateOptionsMenu();
				if (mPendingRunnable != null) {
					mHandler.post(mPendingRunnable);
					mPendingRunnable = null;
				}
			}

			/** Called when a drawer has settled in a completely open state */
			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu();
			}
		};
		
		// Without this listener the close callback never fires and drawer choices would stay
		// queued.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		/**
		 * GCM related procedures
		 */
		if (this.checkPlayServices())
		{	
	        // Play Services are present: a stored id that is still valid is sent to the backend
	        // again, otherwise a new registration starts.
	        gcm = GoogleCloudMessaging.getInstance(this);
	        regid = this.getRegistrationId(this);
	        
	        if (regid.isEmpty()) {
	            this.registerInBackground();
	        } else {
	        	// sendRegistrationIdToBackend does network work, so it runs on an AsyncTask thread
	        	// rather than the UI thread.
	        	new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                    	sendRegistrationIdToBackend();
                        return null;
                    }
                }.execute(null, null, null);
	        }
		}
		
		// Registered here rather than in onResume, so sound results still arrive while the screen
		// is paused; the receiver itself checks BaseActivity.isActivityVisible before acting.
		LocalBroadcastManager.getInstance(this).registerReceiver(mSoundReceiver,
			      new IntentFilter("userid_sound_received"));
		
		// After a recreation the fragment manager restores the shown fragment itself; only a fresh
		// start queues the slid screen. The drawer is not animating here, so the transaction is
		// posted at once instead of waiting for onDrawerClosed.
		if (savedInstanceState == null) // Start HomeScreen fragment if no state is left
		{
			selectItem(BaseActivity.SLID_SCREEN);
		
			if (mPendingRunnable != null) {
				mHandler.post(mPendingRunnable);
				mPendingRunnable = null;
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Leaving for the monster activity keeps the app counted as visible.
		if (!mShowingMonsterActivity)
		{
			BaseActivity.activityPaused();
		}

		// These two receivers are registered in onResume, so each resume/pause pair adds and
		// removes them once.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mStartMonsterReceiver);
		
		// Location updates stop while the screen is paused; onResume starts them again.
		if (this.locationListener != null) {
			this.locationManager.removeUpdates(this.locationListener);
			this.locationListener = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The sound receiver registered in onCreate goes with this instance.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mSoundReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// If the intent has no FROM_PUSH string, getString returns null and the equals call
		// throws; the catch below swallows that, so a normal launch does nothing here.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				String fromPush = extras.getString("FROM_PUSH");
				if (fromPush.equals("yes")) {
					// Handled once: a later resume of the same intent stays where the user went.
					getIntent().removeExtra("FROM_PUSH");
					SlidNotifications sn = new SlidNotifications(this);
					sn.sync();
					selectItem(BaseActivity.NOTIFICATIONS_SCREEN);
					
					// No drawer animation is pending, so the messages fragment is swapped in at
					// once.
					if (mPendingRunnable != null) {
						mHandler.post(mPendingRunnable);
						mPendingRunnable = null;
					}
				}
			} catch (Exception ex) {
				// do nothing
			}
		}
		
		// Any return to this screen ends the monster state set by mStartMonsterReceiver.
		mShowingMonsterActivity = false;
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("new_push_notification"));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mStartMonsterReceiver, 
				new IntentFilter("monster"));
		// The result is not used; this call only shows the Play Services error dialog or finishes
		// the activity when they are unavailable.
		checkPlayServices();

		/*
		 * Update Profile name's cell at the side menu in onResume()
		 * if it has changed and notify the adapter to redraw any other cell
		 * The first position is the one that changes if the user enters in
		 * my card section and change it's name
		 */
		UserDataSource u = new UserDataSource(this);
		if (!u.getUserProfile().getUserName().equals(mDrawerList.getItemAtPosition(0)))
		{
			((ArrayAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
		}
		
		// Data and notification syncs and all four pending-operation queues start again on every
		// resume.
		SlidSync ss = new SlidSync(this);
		ss.sync();
		
		SlidNotifications sn = new SlidNotifications(this);
		sn.sync();
		
		Queue q = new Queue(this);
		
		q.startSlidQueue(); // starts the job for recovering pending slids
		q.startAgendaQueue();
		q.startCardQueue();
		q.startNotificationsQueue();
		
		BaseActivity.activityResumed();
		
		// The refresh flags are set elsewhere, for example by AddContactFromSound after a new
		// contact is stored; a list is refreshed only when its fragment is currently added under
		// its tag.
		if (((BaseActivity) this.getApplication()).isRefreshContactsList())
			this.refreshContactsList();
		if (((BaseActivity) this.getApplication()).isRefreshMessagesList())
			this.refreshMessagesList();
		
		// Creates a fresh listener each time; onPause removed the previous one.
		this.initUserLocation();
		
	}

	@Override
	public void onBackPressed() 
	{
		// Back first closes an open drawer and only leaves the screen when the drawer is already
		// closed.
		if (mDrawerLayout.isDrawerOpen(Gravity.START|Gravity.LEFT))
			mDrawerLayout.closeDrawers();
		else
			super.onBackPressed();
	}
	
	/**
	 * Sends one latitude/longitude pair for the stored user to the server on a background thread.
	 * Its fields shadow the activity's fields of the same names.
	 */
	private class UpdateActionTask extends AsyncTask<String, Void, SlidServerResponse> 
	{

		private Context context;
        private double longitude;
        private double latitude;

		public UpdateActionTask(Context context, double latitude, double longitude) 
		{
            this.context = context;
            this.longitude = longitude;
            this.latitude = latitude;

		}

        @Override
		protected SlidServerResponse doInBackground(String... params) 
		{
			SlidServerResponse response;

			try 
			{

	            UserDataSource user = new UserDataSource(this.context);
				SlidController sc = new SlidController(this.context);

                // The stored user id is a string; if it does not parse, or the call throws, the
                // catch returns an empty SlidServerResponse, which onPostExecute treats as a
                // failure.
                response = sc.updateLocation(Integer.parseInt(user.getUserAccount().getUserId()), this.latitude, this.longitude);
			} 
			catch (Exception ex) 
			{
				response = new SlidServerResponse();
			}

			return response;
		}

		@Override
		protected void onPostExecute(SlidServerResponse result) 
		{
			// Any exception in doInBackground yields a fresh SlidServerResponse. So a failed
			// upload, like any status other than 1, restarts location listening with the screen's
			// one listener, which a good fix may have stopped, so a later fix is sent again. A
			// paused screen has no listener and listens to nothing.
			if(result.getStatus() != 1 && locationListener != null) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			}
		}
		
	}
	/**
	 * Reloads the agenda list only if a fragment tagged "agenda" is currently added.
	 */
	private void refreshContactsList() 
	{
		AgendaFragment frg = (AgendaFragment) getSupportFragmentManager().findFragmentByTag("agenda");
		if (frg != null)
			frg.refreshList();
	}
	
	private void refreshMessagesList() 
	{
		MessagesFragment frg = (MessagesFragment) getSupportFragmentManager().findFragmentByTag("messages");
		if (frg != null)
		    frg.refreshList();
	}


	/**
	 * Remembers the previously clicked row, starting at -1 for none, so that leaving the my card
	 * screen saves the card.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener 
	{
		private int lastSelectedPosition = -1;
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{	
			selectItem(position);
			
			if (lastSelectedPosition == BaseActivity.MY_CARD_SCREEN) // if last selected item is my card section
			{
				// selectItem above only queues the replace, so the card fragment is still found
				// here and saves before it is removed.
				EditCardFragment ecfr = (EditCardFragment) getSupportFragmentManager().findFragmentByTag("card");
				if (ecfr != null)
					ecfr.saveUserData(); // Saves user data automatically when navigates out of my card section
			}
			
			lastSelectedPosition = position;
		}

	}

	/**
	 * Maps a drawer position to a fragment and tag, queues the replace in mPendingRunnable without
	 * running it, then marks the row, sets the title and font and closes the drawer. Callers
	 * outside the drawer must post mPendingRunnable themselves, because onDrawerClosed fires only
	 * when a drawer actually closes.
	 */
	private void selectItem(int position) {

		Fragment fragment;
		String fragmentTag;
		switch (position) {
		case BaseActivity.MY_CARD_SCREEN:
			fragment = new EditCardFragment();
			fragmentTag = "card";
			break;
		// Any position without its own case also builds the slid fragment.
		case BaseActivity.SLID_SCREEN: default:
			fragment = new SlidFragment();
			fragmentTag = "do_slid";
			break;
		case BaseActivity.CARD_COLLECTION_SCREEN:
			fragment = new CardCollectionFragment();
			fragmentTag = "card_collection";
			break;
		case BaseActivity.NOTIFICATIONS_SCREEN:
			fragment = new MessagesFragment();
			fragmentTag = "messages";
			break;
		case BaseActivity.SHARE_SCREEN:
			fragment = new SlidShareFragment();
			fragmentTag = "slid_share";
			break;
		case BaseActivity.SETTINGS_SCREEN:
			fragment = new SettingsFragment();
			fragmentTag = "settings";
			break;
		}
		
		final Fragment f = fragment;
		final String ft = fragmentTag;
		
		// Only the card collection takes arguments; NEW_CONTACT_ID is -1 unless a contact has just
		// arrived by sound.
		if (ft.equals("card_collection"))
		{
			Bundle b = new Bundle();

			b.putInt("NEW_CONTACT_ID", this.mNewContactId);
			f.setArguments(b);
		}
		
		// The tag passed here is what findFragmentByTag relies on elsewhere ("card", "messages",
		// "do_slid" and so on).
		mPendingRunnable = new Runnable() {
			public void run() {
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction()
				.replace(R.id.content_frame, f, ft).commit();				
			}
        };

		mDrawerList.setItemChecked(position, true);
		mDrawerList.setSelection(position);
		setTitle(mSideMenuTitles.get(position));
		this.setSelectedItemFont(position);
		mDrawerLayout.closeDrawer(mDrawerList);
		
		// Cleared after use so a later visit to the card collection does not report the same
		// contact again.
		this.mNewContactId = -1;

	}
	
	/**
	 * Bolds the chosen drawer row after resetting the others. getChildAt counts the row views
	 * currently attached to the list from the first visible one, so position reaches the intended
	 * row only while the first row is on screen; rows without a view give null.
	 */
	private void setSelectedItemFont(int position)
	{
		Typeface fontRegular = AktivGroteskStdLtTypeface.getInstance(this);
		Typeface fontBold = AktivGroteskStdBdTypeface.getInstance(this);

		try {
			View selectedItem = mDrawerList.getChildAt(position);
			restartItemFonts(fontRegular, fontBold);
			TextView textItem = (TextView) selectedItem
					.findViewById(R.id.drawer_item_text);
			textItem.setTypeface(fontBold);
		} catch (NullPointerException ex) {
			// Item view not laid out yet; nothing to do
		}

	}
	
	/**
	 * The slid screen row is set bold and every other row regular. A row with no attached view
	 * makes getChildAt return null, and the NullPointerException ends the loop in the caller's
	 * catch.
	 */
	private void restartItemFonts(Typeface fontRegular, Typeface fontBold)
	{
		for (int i = 0; i < mDrawerList.getCount(); i++) {
			TextView textItem = (TextView) mDrawerList.getChildAt(i).findViewById(R.id.drawer_item_text);
			if (textItem != null) {
				switch (i) {
				case BaseActivity.SLID_SCREEN:
					textItem.setTypeface(fontBold);
					break;
				case BaseActivity.MY_CARD_SCREEN: default:				
					textItem.setTypeface(fontRegular);
					break;
				}
			}
		}
	}

	/**
	 * Keeps mTitle in step so onDrawerClosed shows the same title again.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All four actions are inflated but hidden here, so this screen itself shows none of them.
		getMenuInflater().inflate(R.menu.options_menu_actions, menu);

		MenuItem myActionMenuItem = menu.findItem(R.id.action_search);

		// The SearchView setup is skipped on API levels below 11.
		if (Build.VERSION.SDK_INT >= 11) {
			// Get the SearchView and set the searchable configuration
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(false);
		}

		myActionMenuItem.setVisible(false);

		menu.findItem(R.id.action_add_field).setVisible(false);
		menu.findItem(R.id.action_save).setVisible(false);
		menu.findItem(R.id.action_favorites).setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean mainMenuItemClicked;

		// The toggle consumes the home button, which opens or closes the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item))
			mainMenuItemClicked = true;
		else {
			EditCardFragment frg;
			switch (item.getItemId()) {
				case R.id.action_add_field:
					openAddField();
					mainMenuItemClicked = true;
					break;
				case R.id.action_save:
					// Saves through the card fragment, then redraws the drawer so a changed name
					// appears in row 0.
					frg = (EditCardFragment) getSupportFragmentManager().findFragmentByTag("card");
					frg.saveUserData();
					((ArrayAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
					ToastNotification.showInfoMessage(this.getApplicationContext(), R.string.data_saved);
					mainMenuItemClicked = true;
					break;
				case R.id.action_favorites:
					openFavorites();
					mainMenuItemClicked = true;
					break;
				default:
					mainMenuItemClicked = super.onOptionsItemSelected(item);
			}
		}

		return mainMenuItemClicked;
	}

	@Override
	public void onContactNoteClick() {
	}

	/**
	 * Redraws the drawer rows when the messages fragment reports a message read or deleted.
	 */
	@Override
	public void messageReadOrDeleted() {
		((ArrayAdapter)mDrawerList.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Only successful results for the avatar, logo and background requests are handled. With no
	 * result intent the picture is read from SlidUtils.getOutputImageFile; otherwise from the
	 * returned URI.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK)
		{
			if (requestCode == BaseActivity.SELECT_AVATAR_REQUEST
				|| requestCode == BaseActivity.SELECT_LOGO_REQUEST
				|| requestCode == BaseActivity.SELECT_BACKGROUND_REQUEST)
			{
				if (data == null)
				{
					Uri cameraImg = SlidUtils.getOutputImageFile(this);
					this.performCrop(cameraImg, requestCode);
				}
				else
					this.performCrop(data.getData(), requestCode);
			}
		}
		
	}

	/**
	 * Loads the image at picUri into a crop dialog. On accept, the cropped area is stored as JPEG
	 * bytes in the slot matching type, persisted, and then shown through the card screen.
	 */
	private void performCrop(Uri picUri, final int type)
	{
		ContentResolver cr = this.getContentResolver();
		Bitmap bitmap = null;
		
		//get the cropping image view
		AlertDialog.Builder builder = null;
		View cropper = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.cropper, null);
		
		final CropImageView cropImageView = (CropImageView) cropper.findViewById(R.id.cropper);
		cropImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		try {
			//load the picked image
			
			bitmap = MediaStore.Images.Media.getBitmap(cr, picUri);
			cropImageView.setImageBitmap(bitmap, null);
		} 
		catch(Exception e)
		{ 
			// If the image cannot be loaded, the error is logged.
			Crashlytics.logException(e);
		}
		
		// An image that cannot be loaded or decoded has nothing to crop: no dialog opens.
		if (bitmap == null)
		{
			ToastNotification.showErrorMessage(this, R.string.undefined_error);
			return;
		}
		
		cropImageView.setFixedAspectRatio(true);
		// Avatars are cropped square. Logos and backgrounds use 3:2, so a crop 300 pixels wide is
		// 200 pixels high.
		if (type == BaseActivity.SELECT_AVATAR_REQUEST)
			cropImageView.setAspectRatio(1,1);
		else
			cropImageView.setAspectRatio(3,2);
		
		builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.accept , new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				UserDataSource uds = new UserDataSource(getApplicationContext());
				
				// Quality 100 keeps the maximum JPEG quality; the whole encoded image is held in
				// memory as a byte array.
				Bitmap img = cropImageView.getCroppedImage(); 
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				img.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] baImage = stream.toByteArray();
				
				// Each request code writes to one slot; a type matching none of the cases stores
				// nothing new.
				switch (type)
				{
				case BaseActivity.SELECT_AVATAR_REQUEST:
					uds.getUserImages().setUserAvatar(baImage);
					break;
				case BaseActivity.SELECT_BACKGROUND_REQUEST:
					uds.getUserImages().setUserBg(baImage);
					break;
				case BaseActivity.SELECT_LOGO_REQUEST:
					uds.getUserImages().setUserLogo(baImage);
					break;
				}
				
				// Persists the images set above; the card screen reads them afterwards.
				uds.saveImages();
				
				// If the card screen is not shown, it is opened and its transaction posted at
				// once. Otherwise its form is saved, then detached and reattached so its view is
				// rebuilt and shows the new image.
				Fragment frg = getSupportFragmentManager().findFragmentByTag("card");
				if (frg == null)
				{
					selectItem(BaseActivity.MY_CARD_SCREEN);
					
					if (mPendingRunnable != null) {
						mHandler.post(mPendingRunnable);
						mPendingRunnable = null;
					}					
				}
				else
				{
					((EditCardFragment) getSupportFragmentManager().findFragmentByTag("card")).saveUserData();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.detach(frg);
					ft.attach(frg);
					ft.commit();					
				}
			}
		});
		
		
		builder.setNegativeButton(R.string.cancel , new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				// Drops the bitmap from the view before the dialog closes.
				cropImageView.setImageBitmap(null);
				dialog.dismiss();
			}
		});
		
		builder.setView(cropper);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Opens the favorites screen with a slide animation; CLEAR_TOP reuses an existing instance in
	 * the task by clearing the activities above it.
	 */
	private void openFavorites() {
		Intent intent = new Intent(this, FavoritesActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	/**
	 * Opens the add-field screen in the same way as openFavorites.
	 */
	private void openAddField() {
		Intent intent = new Intent(this, AddNewFieldActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

	}

	/**
	 * Registered only between onResume and onPause; each "new_push_notification" broadcast starts
	 * a notification sync.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SlidNotifications sn = new SlidNotifications(MainActivity.this);
			sn.sync();
		}
	};
	
	/**
	 * Sets mShowingMonsterActivity before anything else, even when showMonster is false, so the
	 * onPause that follows does not report the app paused. The activity is started from the
	 * application context, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
	 */
	private BroadcastReceiver mStartMonsterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			boolean showMonster = b.getBoolean("showMonster");
			
			mShowingMonsterActivity = true;

			if (showMonster)
			{
				Intent monsterIntent = new Intent(getApplicationContext(), MonsterActivity.class);
				monsterIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				context.getApplicationContext().startActivity(monsterIntent);
				
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
			}
		}
	};
	
	/**
	 * Handles a user id decoded from sound: non-numeric ids and "-1" give a decode error;
	 * otherwise, while the app is visible, the own id gives an info toast, a known contact gives
	 * another, and a new one is added online or queued offline.
	 */
	private BroadcastReceiver mSoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			
			String idUser = intent.getStringExtra("idUser");
			
			try
			{
				// Only checks that the id parses: "abc" or a missing extra shows the error and
				// stops, while "-1" parses and is handled by the next check.
				Integer.parseInt(idUser);
			}
			catch(Exception e)
			{
				ToastNotification.showErrorMessage(
						MainActivity.this, 
						R.string.error_decoding
				);
				return;
			}
			
			if (idUser.equals("-1")) // corrupted sound
			{
				ToastNotification.showErrorMessage(
						MainActivity.this, 
						R.string.error_decoding
				);
			}
			else
			{
				if (BaseActivity.isActivityVisible())
				{
					UserDataSource user = new UserDataSource(context);
					String selfIdUser = user.getUserAccount().getUserId();
					
					if (idUser != null && !idUser.equals("") && !selfIdUser.equals(idUser)) 
					{	
						ContactsDataSource cd = new ContactsDataSource(context);
						cd.open();
						// The contact lookup uses the own id, the received id and the fixed
						// argument 4.
						if (cd.existContact(Integer.parseInt(selfIdUser), Integer.parseInt(idUser), 4))
						{
							// The data source is closed here on this path and in the finally block
							// on the other.
							cd.close();
							
							ToastNotification.showInfoMessage(MainActivity.this, R.string.contact_already_in_contact_list);
						}
						else
						{
			                
							try 
							{
				               
								// Online: the contact is added by AddContactFromSound. Offline: a
								// send-slid operation is queued and the slid queue started, so the
								// contact is fetched once a connection exists.
								ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
							
								NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
								if (networkInfo != null && networkInfo.isConnected()) 
								{
									String [] params = new String [2];
									params[0] = selfIdUser;
									params[1] = idUser;
									new AddContactFromSound().execute(params);
								} 
								else //try to add to queue
								{ 
									if (MainActivity.this.getCurrentFocus() != null)
										SlidUtils.hideKeyboard(MainActivity.this.getCurrentFocus());
									
									QueueDataSource qd = new QueueDataSource(context);
									qd.open();
									// The null argument and the true flag are passed as given to
									// the queue data source.
									qd.addSlidOperation(
										Integer.parseInt(selfIdUser), 
										BaseActivity.SLID_OPERATION_SEND_SLID, 
										Integer.parseInt(idUser), 
										null,
										true);
									qd.close();
									
									Queue q = new Queue(context);
									q.startSlidQueue();
									
									ToastNotification.showErrorMessage(MainActivity.this, R.string.no_internet_to_receive_contact);
								}
							} 
							catch (Exception ex) 
							{
								Crashlytics.logException(ex);
							}
							finally
							{
								cd.close();
							}
						}
					} 
					else 
						ToastNotification.showInfoMessage(MainActivity.this, R.string.self_contact_received);
				}
			}
		}
		
	};
	
	/**
	 * Adds the contact on the server in the background, then stores it locally, vibrates and shows
	 * the card collection when that is possible.
	 */
	private class AddContactFromSound extends AsyncTask<String, Void, SlidServerResponse>
	{

		// params[0]: own user id, params[1]: received user id
		@Override
		protected SlidServerResponse doInBackground(String... params) 
		{
			// Set here so that selectItem(CARD_COLLECTION_SCREEN) in onPostExecute passes this id to the card
			// collection as NEW_CONTACT_ID.
			mNewContactId = Integer.parseInt(params[1]);
			
			SlidController sc = new SlidController(getApplicationContext());
			// Server call with the own id and the received id, both parsed from the strings
			// prepared by mSoundReceiver.
			SlidServerResponse ssr = sc.addSlidCollection(
				Integer.parseInt(params[0]), 
				Integer.parseInt(params[1])
			);
			
			return ssr;
		}

		@Override
		protected void onPostExecute(SlidServerResponse ssr)
		{
			// Any status except -1 counts as success, and the response data is stored as a
			// contact.
			if (ssr.getStatus() != -1)
			{
				ContactsDataSource cds = new ContactsDataSource(getApplicationContext());
				cds.open();
				cds.addContactFromJSON(ssr.getData(), getApplicationContext());
				cds.close();
				
				// Vibrates for 500 milliseconds and flags the contact list for a refresh on the
				// next onResume.
				Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);
                ((BaseActivity) getApplication()).setRefreshContactsList(true);
                
                // When the current screen permits a switch, the card collection opens with the new
                // id and its transaction is posted at once; otherwise only a toast announces the
                // contact.
                if (canIshowCardCollection())
                {
                	selectItem(BaseActivity.CARD_COLLECTION_SCREEN);
					
					if (mPendingRunnable != null) {
						mHandler.post(mPendingRunnable);
						mPendingRunnable = null;
					}
					
                }
                else
                {
                	ToastNotification.showInfoMessage(getApplicationContext(), R.string.new_contact_received);
                }
			} 
			else
				ToastNotification.showErrorMessage(MainActivity.this, "Something went wrong! =)");
				
		}
		
	}
	
	/**
	 * Returns true only for ConnectionResult.SUCCESS; on any other result the dialog or finish
	 * below runs first.
	 */
	private boolean checkPlayServices()
	{
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) 
	    {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
	        {
	            // The error dialog reports back with this request code. Both this path and the
	            // finish path return false, so GCM setup is skipped.
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this, BaseActivity.PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } 
	        else 
	        {
	            // An unrecoverable error closes the screen.
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Returns the stored GCM id, or "" when none is stored or it was stored under a different
	 * version code, which makes onCreate register again.
	 */
	private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGcmPreferences(context);
	    String registrationId = prefs.getString(BaseActivity.PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        Log.i(TAG, "Registration not found.");
	        return "";
	    }
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = prefs.getInt(BaseActivity.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        Log.i(TAG, "App version changed.");
	        return "";
	    }
	    return registrationId;
	}

	/**
	 * Uses a preference file named after this class, "MainActivity", in private mode.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
	    // The registration ID is persisted in shared preferences
	    return getSharedPreferences(MainActivity.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}
	
	/**
	 * Registers with the sender id, sends the new id to the backend and only then stores it with
	 * the current version code. An IOException is logged and nothing is stored, so the next
	 * onCreate tries again.
	 */
	private void registerInBackground() {
	    new AsyncTask<Void, Void, Void>() {
	        @Override
	        protected Void doInBackground(Void... params) {
	            try {
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(getParent());
	                }
	                regid = gcm.register(BaseActivity.SENDER_ID);

	                sendRegistrationIdToBackend();

	                // Persist the regID - no need to register again.
	                storeRegistrationId(getApplication(), regid);
	            } catch (IOException ex) {
	            	Crashlytics.logException(ex);
	            }
	            return null;
	        }
	    }.execute(null, null, null);
	}

	/**
	 * Stores the id together with the version code it was obtained under; commit writes
	 * synchronously, which is acceptable here because the caller runs on a background thread.
	 */
	private void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGcmPreferences(context);
	    int appVersion = getAppVersion(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(BaseActivity.PROPERTY_REG_ID, regId);
	    editor.putInt(BaseActivity.PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}
	
	/**
	 * Version code of this app's own package, used to decide whether a stored GCM id is still
	 * valid.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * Sends the current regid with the stored user id and the device type value 2. It does network
	 * work, and both callers run it on an AsyncTask thread.
	 */
	private void sendRegistrationIdToBackend() 
	{
		DevicesController deviceController = new DevicesController(this);
		int type = 2;
		
		UserDataSource user = new UserDataSource(this);
		int id_user = Integer.parseInt(user.getUserAccount().getUserId());
		deviceController.syncDevice(id_user, type, regid);
	}
	
	/*
	 * Method to determine if we can or not change the fragment
	 * to show an contacts details, because if not, the transitions
	 * crashes
	 */
	private boolean canIshowCardCollection()
	{

		// Returns true only if a visible, tagged fragment whose activity has window focus uses one
		// of the listed tags. The "card" tag is not listed, so a contact arriving while the card
		// is being edited gives a toast instead of a switch; an open dialog that takes focus also
		// gives false.
		FragmentManager fm = getSupportFragmentManager();
		
		List<Fragment> fragments = fm.getFragments(); // Array of all fragments that are at the backstack
		for (Fragment fragment : fragments) 
		{
			if (fragment != null)
			{
				if (fragment.isVisible())
				{
					if (fragment.getTag() != null)
					{
						if (fragment.getActivity().hasWindowFocus())
						{
							try
							{
								String fTag = fragment.getTag();
								if (fTag.equals("do_slid")
									|| fTag.equals("card_collection")
									|| fTag.equals("messages")
									|| fTag.equals("slid_share")
									|| fTag.equals("settings"))
								{
									return true;
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							
						}
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Turns sound listening back on and restores the play icon on the slid screen, if that
	 * fragment is present.
	 */
	@Override
	public void notifyOfThreadComplete(Thread thread) 
	{	
		//enable listening
		((BaseActivity) this.getApplicationContext()).getSoundUtils().doListen(true);
		
		//return icon's play
		SlidFragment frag = (SlidFragment) getSupportFragmentManager().findFragmentByTag("do_slid");
		
		if (frag != null)
			frag.restorePlayIcon();
		
	}
	
	/**
	 * Does nothing unless the GPS or network provider is enabled. Every fix is uploaded; updates
	 * stop once a fix at least as accurate as 65 metres arrives.
	 */
	private void initUserLocation()
	{
		this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		if(this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) 
				|| this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{	
			this.locationListener = new LocationListener() 
			{
				private Location bestEffortAtLocation = null;
				
		        public void onLocationChanged(Location location) {    	
		        	
		        	// Called when a new location is found.
		        	new UpdateActionTask(MainActivity.this.getApplicationContext(), location.getLatitude(), location.getLongitude()).execute(new String[0]);
		        	
		            // Only a fix more accurate than the best so far is kept. Example: 120 m is
		            // kept and listening goes on; 150 m next is uploaded but not kept; 40 m next
		            // is kept and, being under 65, stops the updates.
		            if (this.bestEffortAtLocation == null || this.bestEffortAtLocation.getAccuracy() > location.getAccuracy()) 
		            {
		                // A new location update is better than any previous one, remember it.
		                this.bestEffortAtLocation = location;
		                
		                if (location.getAccuracy() <= 65.0f) {
		                    // This solution is good enough.
		                	// Stop listeneing for best results
		                	MainActivity.this.locationManager.removeUpdates(this);
		                }
		            }
		        }

		        
		        public void onStatusChanged(String provider, int status, Bundle extras) {}

		        
		        public void onProviderEnabled(String provider) {}

		        
		        public void onProviderDisabled(String provider) {}
		    };

		    String locationProvider;
		    
		    // Empty criteria; getBestProvider with true picks among enabled providers and is used
		    // only for the last known fix below.
		    Criteria criteria = new Criteria();
		    
		    // Best provider among the enabled ones
		    locationProvider = this.locationManager.getBestProvider(criteria, true);
		    
		    // Zero minimum time and distance ask both providers for every update they produce.
		    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.locationListener);
		    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.locationListener);

		    // Initialize the location fields
		    if (locationProvider != null) {
		    	
		    	// Getting initial Location
		    	
		    	Location location = this.locationManager.getLastKnownLocation(locationProvider);
		    	if (location != null)
		    	{
		    		// The last known fix may be old, but it gives the server a position before any
		    		// new fix arrives.
		    		new UpdateActionTask(this, location.getLatitude(), location.getLongitude()).execute(new String[0]);
		    		 
		    	}
		    }
			
		}
	}
	
}
