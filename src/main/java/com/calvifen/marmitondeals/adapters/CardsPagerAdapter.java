package com.calvifen.marmitondeals.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calvifen.marmitondeals.fragments.CardsFragment_;
import com.calvifen.marmitondeals.model.object.Deal;

import java.util.ArrayList;

/**
 * One card fragment a deal. The list is shared with the caller, who changes it and notifies; the
 * cards are then made anew, so a refreshed list shows its own deals.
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
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return deals.size();
    }
}
