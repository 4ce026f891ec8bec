/*
 * Shows a fixed list of five settings rows built from string resource ids: the private card row
 * carries a switch, and the info row is centered text with no image. The switch state is read from
 * the stored account when the adapter is built and kept in userPrivate. Toggling the switch calls
 * setUserPrivate, which saves the account, queues a privacy card operation, starts the card queue
 * and sends an analytics event.
 */
package com.peltetro.slid_android_app.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.peltetro.slid_android_app.BaseActivity;
import com.peltetro.slid_android_app.R;
import com.peltetro.slid_android_app.database.datasource.QueueDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.queue.Queue;

import org.json.JSONArray;

public class SettingsAdapter extends BaseAdapter {
	private static String TAG = "SettingsAdapter";
		
	private Context context;
	private LayoutInflater inflater;
	private boolean userPrivate = false;
	/**
	 * This order fixes the row positions; getView compares the id at a position to choose the
	 * layout of the private and info rows.
	 */
	private int[] arraySettings = new int[]{
			R.string.send_feedback,
			R.string.report_errors,
			R.string.change_password,
			R.string.private_card,
			R.string.info_private
	};
	private Tracker mTracker;
	
	public SettingsAdapter(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		UserDataSource user = new UserDataSource(context);
		userPrivate = user.getUserAccount().isUserPrivate();
		mTracker = ((BaseActivity) context.getApplicationContext()).getTracker();
	}
	
	@Override
	public int getCount() {
		return arraySettings.length;
	}

	/**
	 * There are no item objects: getItem returns null and getItemId returns 0 for every row.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a fresh row is inflated on each call, so the defaults below
		// start from a new layout and no listener from another row carries over.
		View row = this.inflater.inflate(R.layout.item_list_settings, null);
		final TextView lblSetting = (TextView) row.findViewById(R.id.lbl_setting);
		lblSetting.setText(context.getString(arraySettings[position]));
		LinearLayout layout = (LinearLayout) row.findViewById(R.id.linear_row);
		ImageView selectSettingBtn = (ImageView)row.findViewById(R.id.select_setting_btn);
		CompoundButton private_switch = (CompoundButton) row.findViewById(R.id.private_card_switch);
		LinearLayout linearImg = (LinearLayout) row.findViewById(R.id.linear_img);
		
		// Default for every row: the select image shown and the switch hidden.
		selectSettingBtn.setVisibility(ImageView.VISIBLE);
		private_switch.setVisibility(View.GONE);
		
		if ( arraySettings[position] == R.string.private_card ) {
			selectSettingBtn.setVisibility(ImageView.GONE);
			private_switch.setVisibility(View.VISIBLE);
			// setChecked runs before the listener is attached, so drawing the row does not call
			// setUserPrivate.
			private_switch.setChecked(userPrivate);
			private_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setUserPrivate(isChecked);
				}
			});
		}
		
		if ( arraySettings[position] == R.string.info_private ) {
			linearImg.setVisibility(View.GONE);
			// Converts 60 dp to pixels for the current density, for example 120 px at a density of
			// 2.0, and uses it as a fixed label height.
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
			lblSetting.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height, 1));
			lblSetting.setGravity(Gravity.CENTER);
			lblSetting.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}

		return row;
	}
	
	/**
	 * Saves the account locally, then queues the privacy card operation with a JSON array of
	 * "[1]" when private and "[0]" when public. A queue failure is only logged, and the local
	 * change and analytics event still happen.
	 */
	public void setUserPrivate(boolean prv) {
		// Kept for the rows drawn later.
		userPrivate = prv;
		UserDataSource user = new UserDataSource(context);
		user.getUserAccount().setUserPrivate(prv);
		user.saveAccount();
		
		try {
			
			QueueDataSource qd = new QueueDataSource(context);
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(prv ? 1 : 0);
			String params = jsonArray.toString();
			qd.open();
			qd.addCardOperation(Integer.parseInt(user.getUserAccount().getUserId()), BaseActivity.CARD_OPERATION_PRIVACY, params);
			qd.close();
			
			Queue q = new Queue(context);
			q.startCardQueue();
		} catch(Exception e) {
			Crashlytics.logException(e);
		}
		
		// The event action differs by the new state; both branches send the parsed user id as the
		// value.
		if ( prv ) {
			mTracker.send(new HitBuilders.EventBuilder()
	    	.setCategory("Settings")
	    	.setAction("settings.private.on")
	    	.setLabel("success")
	    	.setValue(Integer.parseInt(user.getUserAccount().getUserId()))
	    	.build());
		} else {
			mTracker.send(new HitBuilders.EventBuilder()
	    	.setCategory("Settings")
	    	.setAction("settings.private.off")
	    	.setLabel("success")
	    	.setValue(Integer.parseInt(user.getUserAccount().getUserId()))
	    	.build());
		}
		

	}
	

}
