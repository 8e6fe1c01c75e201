/*
 * Shows one deal as a card: `@AfterViews` fills in the title, the HTML short description, the
 * baseline, a countdown to the end date and the action button, then loads the HD picture. The deal
 * arrives as a fragment argument through `newInstance`, together with its id and pager position.
 * Either share button writes the displayed picture to external storage and opens a share chooser.
 * The action button sends an analytics event and routes by button type and link to the deal
 * screen, a recipe app, an internal web view or any app that views the link. `getDifference`
 * breaks the time left into days, hours and minutes for the countdown.
 */
package com.calvifen.marmitondeals.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvifen.marmitondeals.DealsApplication;
import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.activities.DealActivity_;
import com.calvifen.marmitondeals.activities.webview.WebViewActivity;
import com.calvifen.marmitondeals.activities.webview.WebViewEnum;
import com.calvifen.marmitondeals.components.appirater.Appirater_vMultiScreens;
import com.calvifen.marmitondeals.components.appirater.BuildEnum;
import com.calvifen.marmitondeals.model.object.Deal;
import com.calvifen.marmitondeals.util.Constants;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_cards)
public class CardsFragment extends Fragment {

    @FragmentArg
    Deal deal;
    @ViewById(R.id.offer_picture_imageview)
    ImageView offerImageView;
    @ViewById(R.id.offer_resume_textview)
    TextView offerDescriptionTextview;
    @ViewById(R.id.offer_baseline_textview)
    TextView offerBaselineTextview;
    @ViewById(R.id.offer_title_textview)
    TextView offerTitleTextview;
    @ViewById(R.id.offer_end_date_textview)
    TextView offerEndDateTextView;
    @ViewById(R.id.offer_cta_button)
    Button offerCTAButton;
    @ViewById(R.id.offer_share_button)
    TextView offerShareButton;
    @ViewById(R.id.offer_share_top_button)
    ImageButton offerShareTopButton;
    /**
     * Argument keys that `newInstance` adds next to the deal, so a pager or host can read the id
     * and position without unpacking the deal.
     */
    protected static final String FRAGMENT_DEAL_ID = "deal_id";
    public static final String FRAGMENT_POSITION_IN_PAGER = "position_in_pager";
    /**
     * Fetched when the fragment object is constructed, so the application instance must already
     * exist by then.
     */
    private Tracker mTracker = DealsApplication.getInstance().getGaTracker();

    /**
     * A card of the generated class, with the deal as its argument, and the deal id and pager
     * position under the two keys above. The deal must be non-null because its id is read here.
     */
    public static CardsFragment newInstance(Deal deal, int positionFragmentInPager) {
        // The generated builder stores the deal in a new arguments bundle.
        CardsFragment fragment = CardsFragment_.builder().deal(deal).build();

        // The builder's bundle is reused rather than replaced, so the deal argument stays beside
        // the two extra keys.
        Bundle args = fragment.getArguments();
        args.putInt(FRAGMENT_DEAL_ID, deal.getDealId());
        args.putInt(FRAGMENT_POSITION_IN_PAGER, positionFragmentInPager);
        fragment.setArguments(args);

        return fragment;
    }

    @AfterViews
    public void setupFragment() {
        // Runs only after the views are bound, so every `@ViewById` field is set here.
        offerTitleTextview.setText(deal.getTitle());

        // Check if description is null or not
        String dealDesc = deal.getShortDescription();
        if (dealDesc == null) {
            dealDesc = "";
        }
        // Replacing null with an empty string lets `Html.fromHtml` always get a string and leaves
        // the description blank.
        offerDescriptionTextview.setText(Html.fromHtml(dealDesc));
        offerBaselineTextview.setText(deal.getBaseline());

        Typeface fontFace = Typeface.createFromAsset(getActivity().getAssets(), "font/kgalwaysagoodtime.otf");
        offerEndDateTextView.setTypeface(fontFace);
        // Display end time left only if the deal is not outdated
        if (!(new Date().after(deal.getEndDate()))) {
            offerCTAButton.setText(deal.getButtonText());

            // When the alert flag is 1 the alert text replaces the countdown, and an empty text
            // hides the line instead; the text must be non-null here, because `length()` is called
            // on it.
            if (deal.getEndDateAlertEnabled() == 1) {
                if (deal.getEndDateAlertText().length() > 0) {
                    offerEndDateTextView.setText(deal.getEndDateAlertText());
                } else {
                    offerEndDateTextView.setVisibility(View.GONE);
                }
            } else {

                // Example: 30 h left gives {1, 6, 0}, so nbDays is 1 and the one-day text shows; 5
                // h 30 min gives {0, 5, 30} and the n-hours "min" text; 13 h gives the "max" text;
                // 1 h 45 min gives {0, 1, 45} and "45 minutes".
                long[] diffs = this.getDifference(new Date(), deal.getEndDate());
                long nbDays = diffs[0];
                if (nbDays < 1) {
                    long nbHours = diffs[1];
                    if (nbHours > 12) {
                        offerEndDateTextView.setText(String.format(getResources().getString(R.string.n_hours_left_max), nbHours));
                    } else if (nbHours > 1) {
                        offerEndDateTextView.setText(String.format(getResources().getString(R.string.n_hours_left_min), nbHours));
                    } else {
                        long nbMinutes = diffs[2];
                        // Both 0 and 1 leftover minutes fall through to the one-minute text, so
                        // the card never shows zero minutes.
                        if (nbMinutes > 1) {
                            offerEndDateTextView.setText(String.format(getResources().getString(R.string.n_minutes_left), nbMinutes));
                        } else {
                            offerEndDateTextView.setText(String.format(getResources().getString(R.string.one_minute_left)));
                        }
                    }
                } else {
                    // 11 or more whole days hides the line; exactly 1 day uses the singular
                    // string, and 2 to 10 days use the plural format.
                    if (nbDays > 10) {
                        offerEndDateTextView.setVisibility(View.GONE); // don't show if end date is too far
                    } else if (nbDays > 1) {
                        offerEndDateTextView.setText(String.format(getResources().getString(R.string.n_days_left), nbDays));
                    } else {
                        offerEndDateTextView.setText(getResources().getString(R.string.one_day_left));
                    }
                }
            }
        } else {
            // An outdated deal gets a disabled gray button with the outdated label and no end
            // date; only the bottom share button is hidden, so the top one stays visible.
            offerCTAButton.setEnabled(false);
            offerCTAButton.setBackground(getResources().getDrawable(R.drawable.rounded_button_darkgray));
            offerCTAButton.setText(deal.getButtonOutdatedText());
            offerEndDateTextView.setVisibility(View.GONE);
            offerShareButton.setVisibility(View.GONE);
        }

        // Loaded asynchronously into the picture view with the singleton loader's current
        // configuration.
        ImageLoader.getInstance().displayImage(deal.getPhotoUrlForSize(Constants.DEAL_PICTURE_RESOLUTION_HD), offerImageView);
    }


    @Click({R.id.offer_share_top_button, R.id.offer_share_button})
    public void shareDeal() {
        // Both storage permissions must already be granted to share; otherwise this click only
        // asks for them, and the user has to tap again to share.
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            // Appirater
            Appirater_vMultiScreens.checkAppirater(getContext(), "appirater_deal_shared", BuildEnum.PLAY_STORE);

            DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_SHARE_BUTTON_CLICK, String.format(Constants.GA_LABEL_DEAL, deal.getDealId(), deal.getTitle()));
            // The drawing cache holds the view's current rendering, so what is shared is the
            // picture as displayed, not the downloaded file.
            offerImageView.setDrawingCacheEnabled(true);
            Bitmap bitmap = offerImageView.getDrawingCache();
            File root = Environment.getExternalStorageDirectory();
            // A fixed name in the storage root, so each share overwrites the previous image.
            File cachePath = new File(root.getAbsolutePath() + "/image_share.jpg");
            boolean imageWritten = false;
            try {
                // The result of `createNewFile` is ignored because `FileOutputStream` creates or
                // truncates the file either way.
                cachePath.createNewFile();
                FileOutputStream ostream = new FileOutputStream(cachePath);
                try {
                    // If the bitmap is null, for example because the view has not been drawn, the
                    // call throws and is caught below; imageWritten then stays false and only text
                    // is shared.
                    imageWritten = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                } finally {
                    // Closing in `finally` frees the stream even when compression throws.
                    ostream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, deal.getTitle() + "\nPar ici: " + deal.getWebUrl());
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Une super offre sur l'app Twist");

            // A file: URI pointing at the file written above; without a picture (not loaded yet),
            // the text alone is shared.
            Uri uri = Uri.fromFile(cachePath);
            // The stream extra is added only after a successful write, so a failed write never
            // attaches a stale or empty file.
            if (imageWritten)
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_intent_title)));

        } else {
            // Both permissions are requested together under one request code.
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUEST_CODE_PERMISSION);
        }

    }

    /**
     * Resets the shared image loader to a default configuration, because `destroy()` followed by
     * `init()` replaces any earlier setup. It then redisplays the HD picture with 10-pixel rounded
     * corners, cached in memory.
     */
    private void roundImageView() {
        // Create configuration for ImageLoader (all optional)
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).build();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(10))
                .cacheInMemory(true)
                .build();

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.destroy();
        imageLoader.init(config);
        imageLoader.displayImage(deal.getPhotoUrlForSize(Constants.DEAL_PICTURE_RESOLUTION_HD), offerImageView, options);
    }

    /**
     * Card animation hook; currently only logs.
     */
    public void performAnimation() {
        Log.v(Constants.TAG, "SHOULD PERFORM ANIMATION");
    }

    @Click(R.id.offer_cta_button)
    public void performCTAAction() {
        // The picture view is the shared element named "picture", used only by the deal-screen
        // launches below.
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(getActivity(), offerImageView, "picture");
        DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_CTA_BUTTON_CLICK, String.format(Constants.GA_LABEL_DEAL, deal.getDealId(), deal.getTitle()));
        // The button link must be non-null, because `contains` and `length` are called on it.
        String link = deal.getButtonLink();
        // The order of the checks matters: type 3 always opens the deal screen, and a recipe link
        // takes the app route even when its type is 1.
        if (deal.getButtonType() == 3) {
            DealActivity_.intent(this).deal(deal).withOptions(options.toBundle()).start();
        } else if (deal.getButtonLink().contains("marmiton.org/recettes")) {
            // Example: a last segment of "recette_tarte_12345.aspx" splits on "_" into three
            // parts, and the text before the first dot of the last part gives id "12345".
            String[] segments = link.split("/");
            String[] recipeElements = segments[segments.length - 1].split("_");
            if (recipeElements.length > 0) {
                String recipeId = recipeElements[recipeElements.length - 1].split("\\.")[0];
                link = "marmiton://recipe?id=" + recipeId;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(link));

                // Verify it resolves
                if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                    // If no installed app handles the recipe scheme, nothing opens; there is no
                    // fallback to the web page.
                    startActivityForResult(i, 0);
                }
            }
        } else if (deal.getButtonType() == 1) {
            Log.v(Constants.TAG, "should open internal webview");
            Intent i = new Intent(getActivity(), WebViewActivity.class);
            Bundle data = new Bundle();
            data.putString(WebViewActivity.INTENT_WEBVIEW_URL, deal.getButtonLink());
            // The web view type goes as the enum's ordinal, so the receiver must map the int back
            // in the same enum order.
            data.putInt(WebViewActivity.INTENT_WEBVIEW_TYPE, WebViewEnum.FULL_WEBVIEW.ordinal());
            i.putExtras(data);
            // Verify it resolves
            if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(i);
            }

        } else if (link.length() > 0) {
            // Create the implicit intent to use to start a new activity
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(link));

            // Verify it resolves
            if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(i);
            }
        } else {
            // With no usable link, the card falls back to the deal screen with the shared-picture
            // transition.
            DealActivity_.intent(this).deal(deal).withOptions(options.toBundle()).start();
        }
    }

    /**
     * Splits endDate minus startDate into whole days, then leftover hours, then leftover minutes,
     * and drops the seconds. Example: 98,450,000 ms gives 1 day with 12,050,000 left, then 3 hours
     * with 1,250,000 left, then 20 minutes. A negative span gives parts of zero or less, because
     * Java division truncates toward zero.
     */
    public long[] getDifference(Date startDate, Date endDate) {

        //milliseconds
        long different = endDate.getTime() - startDate.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;

        return new long[]{elapsedDays, elapsedHours, elapsedMinutes};
    }

}
