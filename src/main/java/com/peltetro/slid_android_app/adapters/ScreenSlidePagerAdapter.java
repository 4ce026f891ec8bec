package com.peltetro.slid_android_app.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages through a fixed list of card slides; getItems hands the same fragments back.
 */
public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

	private final List<Fragment> fragments;

	public ScreenSlidePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	public List<Fragment> getItems() {
		return fragments;
	}

	/**
	 * The pages are the fragments of the list. Those that a pager of an earlier view of the same
	 * screen saved are not taken back, or a rebuilt card would show its old slides.
	 */
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}
}
