package com.calvifen.marmitondeals.views;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages of the "our apps" block: a fixed number of fragments, set one by one before use.
 */
public class OurApplicationAdapter extends FragmentPagerAdapter {

    private final Fragment[] fragments;

    public OurApplicationAdapter(FragmentManager fm, Context context, int count) {
        super(fm);
        fragments = new Fragment[count];
    }

    public void setFragment(int position, Fragment fragment) {
        fragments[position] = fragment;
    }

    /**
     * The fragment set at that position, or null if none was set.
     */
    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
