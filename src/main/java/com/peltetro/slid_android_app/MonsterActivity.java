/*
 * A screen that closes with a slide-down transition when a local "monster" broadcast arrives with
 * showMonster false. It also finishes whenever it is paused, so it never remains behind another
 * screen.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class MonsterActivity extends Activity {
	private BroadcastReceiver mStopMonsterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// getBoolean returns false when the key is absent, so a "monster" broadcast without it
			// also closes the screen.
			boolean showMonster = extras.getBoolean("showMonster");
			if (!showMonster) {
				finish();
				overridePendingTransition(R.anim.slide_in_bottom_u, R.anim.slide_out_bottom);
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monster);
		LocalBroadcastManager.getInstance(this).registerReceiver(mStopMonsterReceiver,
			      new IntentFilter("monster"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseActivity.activityPaused();
		// Unregisters the receiver registered in onCreate. Because finish follows, the activity is
		// never resumed without it.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mStopMonsterReceiver);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
