/*
 * Shows the settings list and a logout button over the user's blurred background. Tapping a row
 * opens a screen chosen by the row position, matched against three constants; any other position
 * does nothing. Logout clears the stored session, deletes three account files, sends an analytics
 * event with the user id, and restarts at the welcome screen.
 */
package com.peltetro.slid_android_app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.peltetro.slid_android_app.adapters.SettingsAdapter;
import com.peltetro.slid_android_app.custom_widgets.CustomFontButton;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.SlidUtils;

public class SettingsFragment extends Fragment{
	
	private SettingsAdapter settingsAdapter;
	private ListView listViewSettings;
	private CustomFontButton mLogoutBtn;
	private ImageView mBlurredBackground;
	private Tracker mTracker;

	private final String TAG = "SettingsTab";
	
	/**
	 * Row positions checked by the item click switch: row 0 opens feedback, row 1 the bug report,
	 * row 2 the password change.
	 */
	private final static int SEND_FEEDBACK = 0;

	private final static int SEND_REPORT = 1;
	
	private final static int CHANGE_YOUR_PASSWORD = 2;

	
	public SettingsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		listViewSettings = (ListView) rootView.findViewById(R.id.listViewSettings);
		mLogoutBtn = (CustomFontButton) rootView.findViewById(R.id.logout_btn);
		mBlurredBackground = (ImageView) rootView.findViewById(R.id.blurred_background);
		// The tracker is fetched here because onCreateView runs before onStart, which uses it.
		mTracker = ((BaseActivity) getActivity().getApplication()).getTracker();
		mBlurredBackground.setImageBitmap(BaseActivity.getDefaultBlurredBg());
		SlidUtils.loadUserBlurredBackground(mBlurredBackground);
		initSettingsList();
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sends a screen view each time the fragment starts.
		mTracker.setScreenName("slid.settings");
		mTracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	private void initSettingsList() {
		settingsAdapter = new SettingsAdapter(getActivity());
		
		listViewSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each branch starts its screen with slide_in and slide_out; SendFeedbackActivity
				// plays the reverse when the user goes back.
				Intent intent;
				switch (position) {
					case SEND_FEEDBACK:
					intent = new Intent(getActivity(), SendFeedbackActivity.class);
					getActivity().startActivity(intent);		
					getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					break;
					
					case SEND_REPORT:
					intent = new Intent(getActivity(), ReportBugActivity.class);
					getActivity().startActivity(intent);		
					getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					break;
					
					case CHANGE_YOUR_PASSWORD:
						intent = new Intent(getActivity(), EditPasswordActivity.class);
						getActivity().startActivity(intent);		
						getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
						break;
					// Any position past 2 is ignored.
					default:
					break;
				}
			}
		});
		
		listViewSettings.setAdapter(settingsAdapter);
		listViewSettings.setVisibility(View.VISIBLE);
		
		mLogoutBtn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				UserDataSource uds = new UserDataSource(getActivity());
				// The id is read before the session is cleared so the logout event can still carry
				// it.
				int userId = Integer.parseInt(uds.getUserAccount().getUserId());
				// Blanking the session and saving the account stores the logged-out state before
				// the account files are deleted.
				uds.getUserAccount().setUserSession("");
				uds.saveAccount();
				// deleteFile returns false when a file does not exist, and that result is ignored
				// here.
				getActivity().deleteFile("UserAccount");
				getActivity().deleteFile("UserImages");
				getActivity().deleteFile("UserProfile");
				
				Intent intent = new Intent(getActivity(), WelcomeActivity.class);
				// CLEAR_TOP removes the activities above an existing WelcomeActivity in the task,
				// if one is there.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				mTracker.send(new HitBuilders.EventBuilder()
		    	    .setCategory("Settings")
					.setAction("settings.logout")
					.setLabel("success")
					.setValue(userId)
		    	    .build());
				// The host activity is finished before the welcome screen starts, so going back
				// from the welcome screen does not return to it.
				BaseActivity.goToBackground();
				getActivity().finish();
				getActivity().startActivity(intent);		
				getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			}
		});
	}
	
	
}
