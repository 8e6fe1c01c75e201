/*
 * One page promoting an app, filled from fragment arguments: title, subtitle, an icon given either
 * as a bitmap or as a drawable name, and a download link. After the views are bound, `resetView`
 * overwrites the layout's defaults only with values that are present. The getters hand the
 * argument values back to a caller.
 */
package com.calvifen.marmitondeals.fragments;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvifen.marmitondeals.DealsApplication;
import com.calvifen.marmitondeals.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_our_apps)
public class OurAppsFragment extends Fragment {

    @App
    protected DealsApplication application;
    @ViewById(R.id.title)
    protected TextView titleTextview;
    @ViewById(R.id.subtitle)
    protected TextView subTitleTextview;
    @FragmentArg
    protected String title;
    @FragmentArg
    protected String subtitle;
    @FragmentArg
    protected String iconName;
    @FragmentArg
    protected Bitmap iconImage;
    @FragmentArg
    protected String downloadLink;
    @ViewById(R.id.icon)
    protected ImageView iconImageView;
    @ViewById(R.id.download_button)
    protected Button downloadButton;
    @ViewById(R.id.apps_container)
    protected View appsContainer;

    @AfterViews
    public void resetView() {

        // A null or empty title or subtitle leaves whatever text the layout already has.
        if (titleTextview != null && title != null && !title.isEmpty()) {
            titleTextview.setText(title);
        }

        if (subTitleTextview != null && subtitle != null && !subtitle.isEmpty()) {
            subTitleTextview.setText(subtitle);
        }

        // A bitmap icon takes precedence over the drawable name; the name is used only when no
        // bitmap was passed.
        if (iconImage != null) {
            iconImageView.setImageBitmap(iconImage);
        }
        else if (iconImageView != null && iconName != null && !iconName.isEmpty()) {
            // The name is looked up among this app's drawables; `getIdentifier` returns 0 when no
            // drawable has that name.
            int iconId = getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
            iconImageView.setImageResource(iconId);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getIconName() {
        return iconName;
    }

    /**
     * Returned as passed in; the link is not used to set up the view itself.
     */
    public String getDownloadLink() {
        return downloadLink;
    }


}
