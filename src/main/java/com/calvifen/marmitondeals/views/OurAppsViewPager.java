package com.calvifen.marmitondeals.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the settings' "our apps" block (a plain ViewPager, typed for the layout).
 */
public class OurAppsViewPager extends ViewPager {

    public OurAppsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
