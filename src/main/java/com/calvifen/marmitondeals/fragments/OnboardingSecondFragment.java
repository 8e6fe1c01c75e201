/*
 * Last onboarding page: it styles the title like the first page and has a button that closes the
 * onboarding activity. The button also records in shared settings that the tutorial was seen.
 */
package com.calvifen.marmitondeals.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.activities.CardsActivity;
import com.calvifen.marmitondeals.util.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class OnboardingSecondFragment extends Fragment {

    @ViewById(R.id.see_offers_button)
    Button seeOffersButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated manually since `@EFragment` gives none; the bound button is
        // injected once this view exists.
        final View rootView = inflater.inflate(R.layout.fragment_onboarding_two, container, false);

        if (rootView != null) {

            // Set onboarding title
            TextView onboardingTextView = rootView.findViewById(R.id.onboarding_textview);
            onboardingTextView.setGravity(Gravity.CENTER);
            // The style is applied first, because it would reset the font and color set on the
            // next lines.
            onboardingTextView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);

            Typeface fontFace = Typeface.createFromAsset(getActivity().getAssets(), "font/kgalwaysagoodtime.otf");
            onboardingTextView.setTypeface(fontFace);
            onboardingTextView.setTextColor(getResources().getColor(R.color.white));
        }
        return rootView;
    }

    @AfterViews
    public void setupView() {

    }

    /**
     * Bound to the button inflated in `onCreateView`.
     */
    @Click(R.id.see_offers_button)
    void showOffers() {
        // Finish the activity
        getActivity().finish();

        // Mark the user as already seen the tutorial
        Utils.saveSharedSetting(getActivity(), CardsActivity.PREF_USER_FIRST_TIME, "false");
    }
}
