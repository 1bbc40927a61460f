/*
 * Serves a fixed number of pages, set at construction, each a new MainActivityImageDetailFragment
 * made from its position; pages carry no titles.
 */
package com.quavavex.imagena.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.quavavex.imagena.fragments.MainActivityImageDetailFragment;

public class MainActivitySectionsPagerAdapter extends FragmentPagerAdapter {

    private final int mSize;

    public MainActivitySectionsPagerAdapter(FragmentManager fm, int size) {
        super(fm);
        mSize = size;
    }

    /**
     * FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
     */
    @Override
    public Fragment getItem(int position) {
        return MainActivityImageDetailFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return mSize;
    }

	@Override
	public CharSequence getPageTitle(int position) {
		return null;
	}
    
}
