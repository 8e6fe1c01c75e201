package com.calvifen.marmitondeals.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calvifen.marmitondeals.fragments.CardsFragment_;
import com.calvifen.marmitondeals.model.object.Deal;

import java.util.ArrayList;

/**
 * One card fragment a deal. The list is shared with the caller, who appends to it and notifies.
 */
public class CardsPagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Deal> deals;

    public CardsPagerAdapter(FragmentManager fm, ArrayList<Deal> deals) {
        super(fm);
        this.deals = deals;
    }

    @Override
    public Fragment getItem(int position) {
        return CardsFragment_.builder().deal(deals.get(position)).build();
    }

    @Override
    public int getCount() {
        return deals.size();
    }
}
