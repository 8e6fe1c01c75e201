/*
 * First onboarding page: it inflates its own layout and styles the title text as centered,
 * medium-sized white text in the bundled font.
 */
package com.calvifen.marmitondeals.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvifen.marmitondeals.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment
public class OnboardingFirstFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated here because `@EFragment` names no layout.
        final View rootView = inflater.inflate(R.layout.fragment_onboarding_one, container, false);

        if (rootView != null) {
            // Set onboarding title
            TextView onboardingTextView = rootView.findViewById(R.id.onboarding_textview);
            onboardingTextView.setGravity(Gravity.CENTER);
            // `setTextAppearance` resets the typeface and color from the style, so the font and
            // white color must be applied after it, or they would be overwritten.
            onboardingTextView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);

            Typeface fontFace = Typeface.createFromAsset(getActivity().getAssets(), "font/kgalwaysagoodtime.otf");
            onboardingTextView.setTypeface(fontFace);

            onboardingTextView.setTextColor(getResources().getColor(R.color.white));
        }
        return rootView;
    }

    /**
     * Called after the view is created; it does nothing more, because all setup happens in
     * `onCreateView`.
     */
    @AfterViews
    public void setupView() {

    }

}
