package com.peltetro.slid_android_app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;
import com.peltetro.slid_android_app.adapters.ListViewEditTextAdapter;
import com.peltetro.slid_android_app.adapters.ScreenSlidePagerAdapter;
import com.peltetro.slid_android_app.custom_widgets.CustomFontButton;
import com.peltetro.slid_android_app.database.datasource.QueueDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.Field;
import com.peltetro.slid_android_app.database.entities.UserProfile;
import com.peltetro.slid_android_app.queue.Queue;
import com.peltetro.slid_android_app.util.SlidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment class that contains the 'Edit Fragment' used to edit the user card
 *
 */
public class EditCardFragment extends Fragment implements ViewPager.OnPageChangeListener, ContextualUndoAdapter.DeleteItemCallback {
	// Tags for the log
	@SuppressWarnings("unused")
	private final String TAG = "CardTab";
	
	// List of views to initialize
	private ListView listViewFields;
	/**
	 * These are read by restoreUserData, and each one is written back only when it is non-null.
	 */
	public static byte[] originalAvatar;
	public static byte[] originalBackground;
	public static byte[] originalLogo;
	
	// Views of the header for the card editing
	private ImageView blurredBackground;
	private EditText userName, userJob, userCompany, userCity;
	private ImageView dot0, dot1, dot2, dot3;
	private CustomFontButton connectLinkedinBtn;
	
	// Other variables to view management
	private ArrayList<Field> originalListFields; // keep the original saved field values
	private ArrayList<Field> deletedItems;
	private ListViewEditTextAdapter listAdapter;
	private ContextualUndoAdapter undoAdapter;
	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections.
	 */
	private PagerAdapter mPagerAdapter;

	/**
	 * The {@link ViewPager} that will display the object collection.
	 */
	private ViewPager mPager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflate the card view layout
		View rootView = inflater.inflate(R.layout.activity_edit_card, container, false);
		View listHeader = inflater.inflate(R.layout.edit_card_list_header, null, false);
		
		// Define global views
		blurredBackground = (ImageView) rootView.findViewById(R.id.blurred_background);
		dot0 = (ImageView) listHeader.findViewById(R.id.edit_card_dot_0);
		dot1 = (ImageView) listHeader.findViewById(R.id.edit_card_dot_1);
		dot2 = (ImageView) listHeader.findViewById(R.id.edit_card_dot_2);
		dot3 = (ImageView) listHeader.findViewById(R.id.edit_card_dot_3);
		userName = (EditText) listHeader.findViewById(R.id.edit_card_name);
		userJob = (EditText) listHeader.findViewById(R.id.edit_card_job);
		userCompany = (EditText) listHeader.findViewById(R.id.edit_card_company);
		userCity = (EditText) listHeader.findViewById(R.id.edit_card_city);
		listViewFields = (ListView) rootView.findViewById(R.id.edit_card_field_list);
		connectLinkedinBtn = (CustomFontButton) listHeader.findViewById(R.id.edit_card_connect_linkedin_btn);
		
		// The header is added before either setAdapter call, which older ListView versions
		// require.
		listViewFields.addHeaderView(listHeader);
		
		// Initialize variables
		blurredBackground.setImageBitmap(BaseActivity.getDefaultBlurredBg());
		// The default blurred image is shown first, then the user's own background is loaded over
		// it.
		SlidUtils.loadUserBlurredBackground(blurredBackground);
		// Menu options
		setHasOptionsMenu(true);
		
		// initialize the user layout
		initLayout();
		loadData(rootView);
		loadListData();
		
		// Return the view
		return rootView;
	}
	
	/**
	 * Commits the row still waiting for undo before the fragment leaves the screen. Its removal
	 * reaches deleteItem. The fields as edited so far are stored, so the rows that onResume
	 * rebuilds keep them.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (getActivity().getCurrentFocus() != null && listViewFields.getFocusedChild() != null)
			listViewFields.getFocusedChild().clearFocus();
		// clean the adapter
		undoAdapter.removePendingItem();
		UserDataSource user = new UserDataSource(getActivity());
		ArrayList<Field> userData = listAdapter.getUserUpdatedData();
		userData.addAll(deletedItems);
		user.getUserProfile().saveUserFields(userData);
		user.saveProfile();
		deletedItems.clear();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// create the options menu again
		getActivity().supportInvalidateOptionsMenu();
		// Rebuilds both adapters from the stored fields, so rows show what was last stored.
		loadListData();
	}
	
	@Override
	public void onPageSelected(int position) {
		// Positions follow the page order built in getFragments: main, logo, bio, video. Any other
		// position leaves the dots unchanged.
		switch (position){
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
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageScrollStateChanged(int state) {}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Check if user can add new fields
		UserDataSource uds = new UserDataSource(getActivity());
		
		// The add-field item is shown only while the stored profile has fewer than
		// MAX_USER_FIELD_NUMBER fields. deleteItem and saveUserDataBD invalidate the menu so this
		// count is checked again.
		if (uds.getUserProfile().getUserFields(false).size() < Field.MAX_USER_FIELD_NUMBER){
			menu.findItem(R.id.action_add_field).setVisible(true);
		} else {
			menu.findItem(R.id.action_add_field).setVisible(false);
		}
		
		// show save button always
		menu.findItem(R.id.action_save).setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void deleteItem(int index) {
		// A swiped-away field is kept here so saveUserData passes it to saveUserFields together
		// with the remaining fields.
		deletedItems.add(listAdapter.remove(index));
		// create the options menu again
		getActivity().supportInvalidateOptionsMenu();
	}
	
	private void initLayout(){
		// keep the original user fields
		UserDataSource uds = new UserDataSource(getActivity());
		// A snapshot taken before any editing. restoreUserData writes it back.
		originalListFields = uds.getUserProfile().getUserFields(false);
		
		deletedItems = new ArrayList<Field>();
		
		// add listener for linkedIn integration
		connectLinkedinBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connectWithLinkedIn();
			}
		});
	}
	
	private void loadData(View rootView) {
		// load the user texts
		UserDataSource uds = new UserDataSource(getActivity());
		UserProfile userProfile = uds.getUserProfile();
		
		userName.setText(userProfile.getUserName());
		userJob.setText(userProfile.getUserPosition());
		userCompany.setText(userProfile.getUserCompany());
		userCity.setText(userProfile.getUserCity());
		// Puts the cursor at the end of the name. This requires a non-null name.
		userName.setSelection(userProfile.getUserName().length());
		
		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) rootView.findViewById(R.id.edit_card_pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager(), getFragments());
		mPager.setAdapter(mPagerAdapter);		
		mPager.requestTransparentRegion(mPager);
		mPager.setOnPageChangeListener(this);
		// Called by hand because setting the listener does not report the page already showing.
		onPageSelected(0);
		
		// initialize the linkedIn integration
		if (uds.getUserAccount().getIdLinkedin() != null && !uds.getUserAccount().getIdLinkedin().equals("")){
			connectLinkedinBtn.setVisibility(View.GONE);
		} else {
			connectLinkedinBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Method that loads the list (get objects, put in adapter and assign the adapter to the list view)
	 */
	private void loadListData()
	{
		// get array list
		UserDataSource uds = new UserDataSource(getActivity());
		ArrayList<Field> arrayListFields = uds.getUserProfile().getUserFields(false);
		
		listAdapter = new ListViewEditTextAdapter(arrayListFields, getActivity());
		
		listViewFields.setAdapter(listAdapter);
		
		// The undo adapter wraps listAdapter and replaces it as the list's adapter, so rows can be
		// swiped out with an undo option.
		undoAdapter = new ContextualUndoAdapter(listAdapter, R.layout.undo_row_fields, R.id.undo_row_undobutton, this);
		undoAdapter.setAbsListView(listViewFields);
		listViewFields.setAdapter(undoAdapter);
	}
	
	/*
	 * Method to save the user data
	 */
	public void saveUserData(){
		
		// Focus leaves the row being edited, so its text reaches its Field before the adapter is
		// read.
		if (getActivity().getCurrentFocus() != null && listViewFields.getFocusedChild() != null)
			listViewFields.getFocusedChild().clearFocus();
		
		// Commits a pending swipe first, so the dismissed field is in deletedItems before the data
		// is collected.
		undoAdapter.removePendingItem();
				
		UserDataSource user = new UserDataSource(BaseActivity.getContext());
		UserProfile userProfile = user.getUserProfile();
		
		//save user data
		if (userName.getText().toString().length() > 0){
			userProfile.setUserName(userName.getText().toString());
		}
		userProfile.setUserPosition(userJob.getText().toString());
		userProfile.setUserCompany(userCompany.getText().toString());
		userProfile.setUserCity(userCity.getText().toString());
		ArrayList<Field> userData = listAdapter.getUserUpdatedData();
		userData.addAll(deletedItems);
		
		// save new data
		userProfile.saveUserFields(userData);
		
		// Iterate all the fragments to save about and video text
		List<Fragment> slides = ((ScreenSlidePagerAdapter) mPagerAdapter).getItems();
		for (int i = 0; i < slides.size(); i++) {
			Fragment fragment = slides.get(i);
			// Bio and video are read from the live slide fragments. Any exception is swallowed,
			// which leaves the previous value in the profile.
			if (fragment instanceof CardBioSlideFragment) {
				try {
					// get bio edit text and save it on user profile
					String bioText = ((CardBioSlideFragment) fragment).getBioText();
					userProfile.setUserAbout(bioText);
				} catch (Exception e) {
				}
			} else if (fragment instanceof CardVideoSlideFragment) {
				// get video edit text and save it on user profile
				try {
					String videoURL = ((CardVideoSlideFragment) fragment).getVideoURL();
					userProfile.setUserVideo(videoURL);
				} catch (Exception e) {
				}
			}
		}

		//store in preferences
		user.saveProfile();
		user.saveImages();
		
		// save in BD and server
		saveUserDataBD(user);
	}
	
	/**
	 * Method to save data in BD
	 * @param user
	 */
	private void saveUserDataBD(UserDataSource user)
	{
		// get the Queue object and the Data source
		QueueDataSource qd = new QueueDataSource(getActivity().getApplicationContext());
		Queue q = new Queue(getActivity().getApplicationContext());
		
		// get the user id
		String userId = user.getUserAccount().getUserId();
		
		// Save the operations for the queue according to the parameters
		qd.open();
		// Queues four card operations for this user, card info first, then starts the queue.
		// userId must be numeric or parseInt throws before anything is queued.
		qd.addCardOperation(Integer.parseInt(userId), BaseActivity.CARD_OPERATION_CARD_INFO, null);
		qd.addCardOperation(Integer.parseInt(userId), BaseActivity.CARD_OPERATION_AVATAR, null);
		qd.addCardOperation(Integer.parseInt(userId), BaseActivity.CARD_OPERATION_LOGO, null);
		qd.addCardOperation(Integer.parseInt(userId), BaseActivity.CARD_OPERATION_BACKGROUND, null);
		
		//start the Queue
		q.startCardQueue();
		
		// Called directly so the list and menu are rebuilt from the data just saved.
		onResume();
	}

	/*
	 * Method to delete the deleted fields and remove the new fields
	 */
	private void restoreUserData(){
		// get user profile
		UserDataSource user = new UserDataSource(getActivity());
		UserProfile userProfile = user.getUserProfile();
		
		// restore the original fields
		userProfile.restoreUserFields(originalListFields);
		
		// Each image is restored only if its original was kept. A null leaves the current image in
		// place.
		if (originalAvatar != null){
			user.getUserImages().setUserAvatar(originalAvatar);
		}
		if (originalLogo != null){
			user.getUserImages().setUserLogo(originalLogo);
		}
		if (originalBackground != null){
			user.getUserImages().setUserBg(originalBackground);
		}
		
		user.saveImages();
		user.saveProfile();
	}
	
	private List<Fragment> getFragments() {

		List<Fragment> fList = new ArrayList<Fragment>();
		
		// get preferences profile
		UserDataSource user = new UserDataSource(getActivity());
		UserProfile userProfile = user.getUserProfile();
		
		// get the user id
		int userId = Integer.parseInt(user.getUserAccount().getUserId());
		
		ArrayList<String> contactInfo = new ArrayList<String>();
		contactInfo.add(userProfile.getUserName());
		contactInfo.add(userProfile.getUserPosition());
		contactInfo.add(userProfile.getUserCompany());
		contactInfo.add(userProfile.getUserCity());
		fList.add(CardMainSlideFragment.newInstance(userId, contactInfo));
		fList.add(CardLogoSlideFragment.newInstance(userId, user.getUserImages().getUserLogo()));
        fList.add(CardBioSlideFragment.newInstance(userProfile.getUserAbout()));
        // There are four pages. An offscreen limit of 3 keeps every page alive, so saveUserData
        // can always reach the bio and video fragments.
        fList.add(CardVideoSlideFragment.newInstance(userProfile.getUserVideo()));

		// we need to keep all the views in memory
		mPager.setOffscreenPageLimit(3);
		
		return fList;
	}
	
	/**
	 * Method that opens the LinkedIn login to connect the account
	 */
	private void connectWithLinkedIn(){
		Intent intent = new Intent(getActivity(), LoginWithLinkedInActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(BaseActivity.EXTRA_LINKEDIN_CONNECT, BaseActivity.EXTRA_VALUE_LINKEDIN_CONNECT);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
	}
	
}
