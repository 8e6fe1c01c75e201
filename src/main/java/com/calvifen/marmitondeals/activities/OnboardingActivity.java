/*
 * Shows the first-run introduction as a two-page pager and starts the image animation once the
 * layout's views are bound. AndroidAnnotations sets the layout from the EActivity annotation,
 * injects the pager, then calls setupView.
 */
package com.calvifen.marmitondeals.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.fragments.OnboardingFirstFragment_;
import com.calvifen.marmitondeals.fragments.OnboardingSecondFragment_;
import com.calvifen.marmitondeals.util.AnimatorHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * First-run introduction: two pages over the animated images. The second page's button closes it.
 */
@EActivity(R.layout.activity_onboarding)
public class OnboardingActivity extends BaseActivity {

    /**
     * Injected from the layout by AndroidAnnotations; it stays null until the views are bound,
     * which is why setup waits for AfterViews.
     */
    @ViewById(R.id.onboarding_pager)
    ViewPager pager;

    @AfterViews
    void setupView() {
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives the second page; with getCount at 2, only
                // positions 0 and 1 are ever asked for.
                return position == 0 ? new OnboardingFirstFragment_() : new OnboardingSecondFragment_();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        AnimatorHelper.animateOnboardingImage(this);
    }
}
