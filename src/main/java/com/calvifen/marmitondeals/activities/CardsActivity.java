/*
 * Shows a paged list of deals fetched over Volley, with one card per deal and a dated title above
 * the pager. setupView prepares the pager and the loader, then forces a first download. onResume
 * fetches again only when the last successful response is older than REFRESH_FREQUENCY. Each
 * response adds unseen deals to dealsArray, stores the next-page link, saves the deals on a
 * background thread and binds or refreshes the pager adapter. Selecting a page near the end queues
 * the next page, and nextLink is cleared while that page is out, so loadNextDeal queues no second
 * page until a response or an error sets it again.
 */
package com.calvifen.marmitondeals.activities;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calvifen.common.request.VolleyManager;
import com.calvifen.marmitondeals.DealsApplication;
import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.adapters.CardsPagerAdapter;
import com.calvifen.marmitondeals.components.appirater.Appirater_vMultiScreens;
import com.calvifen.marmitondeals.components.appirater.BuildEnum;
import com.calvifen.marmitondeals.model.DealManager;
import com.calvifen.marmitondeals.model.database.DatabaseManager;
import com.calvifen.marmitondeals.model.object.Deal;
import com.calvifen.marmitondeals.model.request.DealJsonRequest;
import com.calvifen.marmitondeals.util.Constants;
import com.calvifen.marmitondeals.util.UrlHelper;
import com.calvifen.marmitondeals.util.Utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.ViewById;

/**
 * This activity display the deals has a view pager.
 *
 */
@EActivity(R.layout.activity_cards)
@Fullscreen
public class CardsActivity extends BaseActivity implements DealManager.DealManagerListener, Response.ErrorListener, Response.Listener<ArrayList<Deal>> {

    /**
     * Time frequency for updating the deal list, in ms
     */
    public static final long REFRESH_FREQUENCY = 5 * 60 * 60 * 1000;

    /**
     * Holds one card per entry of dealsArray; page changes drive the title, the analytics events
     * and the paging.
     */
    @ViewById(R.id.card_container)
    ViewPager viewPager;

    /**
     * Animated loader, made visible when a download starts and hidden on a response or an error.
     */
    @ViewById(R.id.loader)
    ImageView loadingImageView;

    @ViewById(R.id.setting_button)
    ImageButton settingButton;

    /**
     * Retry layout, shown only by onErrorResponse and hidden when a download starts or succeeds.
     */
    @ViewById(R.id.network_error_layout)
    LinearLayout networkLayout;

    /**
     * Shows "today", "yesterday" or the French formatted start date of the selected deal.
     */
    @ViewById(R.id.twist_date_textview)
    TextView twistDateTextView;

    private CardsPagerAdapter cardsAdapter;

    /**
     * Index of the selected page, and also the page restored when the adapter is first bound.
     */
    private int currentPosition = 0;
    /**
     * Page selected before the latest change, compared with the new one to tell a forward swipe
     * from a backward one.
     */
    private int previousPosition = 0;

    /**
     * Shared-setting key read with a default of "true", so onboarding opens whenever no other
     * value is stored under it.
     */
    public static String PREF_USER_FIRST_TIME = "isFirstOpen";
    /**
     * Preference key for the time, in epoch milliseconds, of the last successful deal response; it
     * reads as 0 when missing.
     */
    public static String PREF_LAST_DEAL_REFRESH = "lastDealRefresh";

    // JSON Object
    private ArrayList<Deal> dealsArray;
    /**
     * Most recently queued request; onResponse reads its next link and onErrorResponse reads its
     * URL.
     */
    private DealJsonRequest request;
    /**
     * URL of the page to fetch next; it is null while a page is in flight or when the response
     * gave no next link.
     */
    private String nextLink;

    // Deal update
    private Boolean isFirstLoad = true;

    // Animations
    private final Animation fadein = new AlphaAnimation(0.0f, 1.0f);
    /**
     * Both fades last 700 ms, a duration set in setupView.
     */
    private final Animation fadeout = new AlphaAnimation(1.0f, 0.0f);

    /**
     * Setup methods
     */

    @AfterViews
    void setupView(){

        // On lance l'intro au premier chargement
        Boolean isUserFirstTime = Boolean.valueOf(Utils.readSharedSetting(CardsActivity.this, PREF_USER_FIRST_TIME, "true"));
        // The intent carries the flag, so the onboarding screen receives it as a boolean extra.
        Intent introIntent = new Intent(CardsActivity.this, OnboardingActivity_.class);
        introIntent.putExtra(PREF_USER_FIRST_TIME, isUserFirstTime);
        if (isUserFirstTime) {
            startActivity(introIntent);
        }

        // Title
        TextView networkErrorTitle = findViewById(R.id.network_error_title);
        Typeface fontFace = Typeface.createFromAsset(getAssets(),"font/kgalwaysagoodtime.otf");
        networkErrorTitle.setTypeface(fontFace);

        // Leave fullscreen mode
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        fadein.setDuration(700);
        fadeout.setDuration(700);

        // Turning off child clipping and setting a 30 px page margin let the neighbouring cards,
        // shrunk by ZoomOutPageTransformer, show at the sides.
        viewPager.setClipChildren(false);
        viewPager.setPageMargin(30);
        viewPager.setPageTransformer(false, new ZoomOutPageTransformer());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;

                // Only forward swipes are logged, labelled with the new index: going from page 2
                // to page 3 sends "level-3", and a backward swipe gives a negative difference and
                // sends nothing.
                if (currentPosition - previousPosition > 0) {
                    DealsApplication.sharedInstance
                            .sendGAEvent(Constants.GA_CATEGORY_USER_ACTION,
                                    Constants.GA_ACTION_SWIPE_TO_PAGE,
                                    "level-" + currentPosition);
                }

                // A position at or past the list size has no deal, so the title and the deal event
                // are skipped for it.
                if (position < dealsArray.size()) {
                    Deal currentDeal  = dealsArray.get(currentPosition);
                    assignTextToTitle(currentDeal, currentPosition);

                    if (currentDeal != null) {
                        DealsApplication.sharedInstance
                                .sendGAEvent(Constants.GA_CATEGORY_USER_ACTION,
                                        Constants.GA_ACTION_SWIPE_TO_DEAL,
                                        String.format(Constants.GA_LABEL_DEAL, currentDeal.getDealId(), currentDeal.getTitle()));
                    }

                }

                // Prefetch trigger: with 20 deals and a threshold of 5, selecting page 16 or later
                // calls loadNextDeal, which does nothing while nextLink is null.
                if (position > dealsArray.size() - Constants.JSON_REQUEST_MIN_POSITION_DOWNLOAD) {
                    loadNextDeal();
                }

                // Stored after the comparison above, so the next change is measured from this
                // page.
                previousPosition = currentPosition;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // loading animation
        AnimationDrawable anim = new AnimationDrawable();
        // Eight frames of 100 ms each make an 800 ms cycle, which loops because setOneShot is
        // false.
        anim.addFrame(getResources().getDrawable(R.drawable.loader_1), 100);
        anim.addFrame(getResources().getDrawable(R.drawable.loader_2), 100);
        anim.addFrame(getResources().getDrawable(R.drawable.loader_3), 100);
        anim.addFrame(getResources().getDrawable(R.drawable.loader_4), 100);
        anim.addFrame(getResources().getDrawable(R.drawable.loader_5), 100);
        anim.addFrame(getResources().getDrawable(R.drawable.loader_6), 100);
        anim.addFrame(getResources().getDrawable(R.drawable.loader_7), 100);
        anim.addFrame(getResources().getDrawable(R.drawable.loader_8), 100);
        loadingImageView.setImageDrawable(anim);

        anim.setOneShot(false);
        anim.start();

        showLoadingView();

        // Forced, so the first fetch ignores the stored refresh time.
        downloadDeals(true);
    }

    /**
     * Weekday names start with an empty entry because DateFormatSymbols indexes weekdays by
     * Calendar constants, where Sunday is 1. Months are indexed from 0, so a start date of Monday
     * 3 March formats as "LUNDI 03 MARS".
     */
    private void assignTextToTitle(Deal deal, int position){

        String[] capitalDays = {"", "DIMANCHE", "LUNDI", "MARDI", "MERCREDI", "JEUDI", "VENDREDI", "SAMEDI"};
        String[] capitalMonth = {"JANVIER", "FEVRIER", "MARS", "AVRIL", "MAI", "JUIN", "JUILLET", "AOUT", "SEPTEMBRE", "OCTOBRE", "NOVEMBRE", "DECEMBRE"};

        DateFormatSymbols symbols = new DateFormatSymbols(new Locale("fr", "FR"));
        symbols.setWeekdays(capitalDays);
        symbols.setMonths(capitalMonth);
        SimpleDateFormat outFormat = new SimpleDateFormat("EEEE dd MMMM", symbols);

        Calendar dealDate = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        dealDate.setTime(deal.getStartDate());
        today.setTime(new Date());

        // Local calendar days between the two (also across a new year): 0 shows "today" and 1 shows
        // "yesterday". Any other value, including a negative one for a future start date, shows the
        // formatted date.
        long diff = TimeUnit.MILLISECONDS.toDays(today.getTimeInMillis() + today.getTimeZone().getOffset(today.getTimeInMillis()))
                - TimeUnit.MILLISECONDS.toDays(dealDate.getTimeInMillis() + dealDate.getTimeZone().getOffset(dealDate.getTimeInMillis()));

        twistDateTextView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        twistDateTextView.startAnimation(fadeout);

        if (diff == 0) {
            twistDateTextView.setText(R.string.today_on_twist);
        } else if (diff == 1) {
            twistDateTextView.setText(R.string.yesterday);
        } else {
            twistDateTextView.setText(outFormat.format(deal.getStartDate()));
        }

        twistDateTextView.startAnimation(fadein);
    }


    /**
     * Event callbacks
     */

    @Override
    protected void onResume() {
        super.onResume();

        // GA
        DealsApplication.sharedInstance.sendGAScreen(Constants.GA_SCREEN_HOME);

        // Not forced, so it fetches again only when the stored refresh time is more than five
        // hours old, for example on return after a long pause.
        downloadDeals(false);
    }

    /**
     * Downloads the first page again when forced, or when more than REFRESH_FREQUENCY (18,000,000
     * ms, five hours) has passed since the last successful response; otherwise it only hides the
     * retry layout. With no stored time, the default of 0 makes diff the whole epoch time, so a
     * refresh runs.
     */
    private void downloadDeals(Boolean forced) {

        networkLayout.setVisibility(View.INVISIBLE);

        SharedPreferences applicationSettings = getSharedPreferences("com.calvifen.marmitondeals", Context.MODE_PRIVATE);
        long today = System.currentTimeMillis();

        long lastMajDeals = applicationSettings.getLong(PREF_LAST_DEAL_REFRESH, 0);

        long diff = today - lastMajDeals;

        if (diff > REFRESH_FREQUENCY || forced) {

            showLoadingView();

            // On remet tout a zero
            if (dealsArray != null) {
                // Emptying the list and notifying the adapter drops the old cards before the new
                // first page arrives, so old and new deals are not shown side by side.
                dealsArray.clear();
                if (cardsAdapter != null) {
                    cardsAdapter.notifyDataSetChanged();
                }
            }

            viewPager.setVisibility(View.INVISIBLE);

            // The first page asks for 20 deals; the link to each following page comes from the
            // previous response.
            nextLink = UrlHelper.getDealList("20");

            // The activity is both the success listener and the error listener, so the reply
            // reaches onResponse or onErrorResponse.
            request = new DealJsonRequest(Request.Method.GET, nextLink, null, this, this);

            VolleyManager.getInstance(DealsApplication.getInstance()).addToRequestQueue(request);
        }
    }

    private void loadNextDeal(){

        // A null or empty next link means there are no more pages, or that the next one is on
        // its way, so nothing is queued.
        if (!TextUtils.isEmpty(nextLink)) {

            loadingImageView.setVisibility(View.VISIBLE);

            // Marks the pager as already set up, so the response to this page only refreshes the
            // adapter.
            isFirstLoad = false;

            request = new DealJsonRequest(Request.Method.GET, nextLink, null, this, this);

            VolleyManager.getInstance(DealsApplication.getInstance()).addToRequestQueue(request, "dealListRequest");
            nextLink = null;
        }
    }

    private void showLoadingView(){

        loadingImageView.setVisibility(View.VISIBLE);

    }


    /**
     * Network Methods
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        // Hides the loader and shows the retry layout, whose button forces a fresh download. The
        // failed page can be asked again.
        loadingImageView.setVisibility(View.INVISIBLE);
        networkLayout.setVisibility(View.VISIBLE);
        nextLink = request.getUrl();

    }

    @Override
    public void onResponse(final ArrayList<Deal> deals) {

        networkLayout.setVisibility(View.INVISIBLE);

        // On log le moment de la derniere update
        SharedPreferences applicationSettings = getSharedPreferences("com.calvifen.marmitondeals", Context.MODE_PRIVATE);
        // Stored only on success, so after a failure the next onResume still sees the old time and
        // tries again.
        SharedPreferences.Editor settingsEditor = applicationSettings.edit();
        settingsEditor.putLong(PREF_LAST_DEAL_REFRESH, System.currentTimeMillis());
        settingsEditor.apply();

        if (dealsArray == null) {
            dealsArray  = new ArrayList<>();
        }

        // onResponse reads the link from the most recently queued request; loadNextDeal queues no
        // other while a next page is out. A null or empty value stops paging in loadNextDeal.
        nextLink = request.getLink(Constants.JSON_REQUEST_LINK_NEXT);

        // contains relies on how Deal defines equality, so a deal already in the list, for example
        // from overlapping pages, is not added twice.
        for(Deal deal : deals){

            if(!dealsArray.contains(deal))
                dealsArray.add(deal);
        }

        // Database writes run on a new plain thread, away from the UI thread, and read the
        // response list rather than dealsArray.
        new Thread(new Runnable() {
            @Override
            public void run() {

                for (Deal deal : deals) {
                    DatabaseManager.getInstance().createOrUpdateDeal(deal);
                }

            }
        }).start();

        loadViewPager();
    }

    /**
     * Makes the pager visible, builds the adapter over dealsArray on the first load only and
     * otherwise just refreshes it, then hides the loader. When the application flags say the app
     * was in the background or not yet launched, it also runs the Appirater_vMultiScreens check.
     */
    private void loadViewPager(){

        Log.v(Constants.TAG, "LOAD VIEW PAGER");

        viewPager.setVisibility(View.VISIBLE);

            if(DealsApplication.getInstance().isApplicationInBackground() || !DealsApplication.getInstance().isApplicationLaunched()) {
                // On appirate si l'application etait en background
                Appirater_vMultiScreens.checkAppirater(this, "appirater_launch", BuildEnum.PLAY_STORE);
                // Later page loads of this launch don't count again; this also clears the background flag.
                DealsApplication.getInstance().setApplicationLaunched(true);
            }

        if (isFirstLoad) {
            cardsAdapter = new CardsPagerAdapter(getSupportFragmentManager(), dealsArray);
            viewPager.setAdapter(cardsAdapter);
            viewPager.setCurrentItem(currentPosition, false);
            // The title is set directly because onPageSelected is not relied on to fire for the
            // page shown when the adapter is first bound (an empty first page has none).
            if (currentPosition < dealsArray.size())
                assignTextToTitle(dealsArray.get(currentPosition), currentPosition);

            isFirstLoad = false;
        }

        // Tells the pager about the deals appended by onResponse, so new cards appear after the
        // current one.
        cardsAdapter.notifyDataSetChanged();

        loadingImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Deal manager callbacks do nothing here; deals arrive through the Volley listener methods
     * instead.
     */
    @Override
    public void onDealManagerSuccess(Deal deal) {

    }

    @Override
    public void onDealManagerError(String error) {

    }

    /**
     * Navigation
     */

    @Click(R.id.setting_button)
    public void openSettingsView() {

        // GA Event: UI Interaction
        DealsApplication.sharedInstance
                .sendGAEvent(Constants.GA_CATEGORY_USER_ACTION,
                        "share-button-click",
                        "settings");

        // Opens settings with slide_in for the incoming screen and slide_half_in for this one.
        Intent settingsIntent = new Intent(CardsActivity.this, SettingActivity_.class);
        Bundle animationBundle = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_in, R.anim.slide_half_in).toBundle();
        startActivity(settingsIntent, animationBundle);
    }

    @Click(R.id.retry_network_button)
    public void refreshDeals(){
        // Forced, so the download runs even if the last success was recent.
        downloadDeals(true);
    }

    /**
     * Extends
     */

    @Override
    public void onBackPressed() {

        // Sets the flag that loadViewPager checks, so the rating check runs on the next load after
        // the user backs out.
        DealsApplication.sharedInstance.setApplicationInBackground(true);

        super.onBackPressed();
    }


    /**
     * Shrinks and fades the cards beside the centre one. position is the page's offset from the
     * centre: 0 is centred, -1 is one page to the left and 1 is one page to the right. Pages
     * further away than one page become fully transparent.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.65f;
        private static final float MIN_ALPHA = 0.55f;

        public void transformPage(View view, float position) {
            // The width used for the side margins is reduced by 40 px, and pages on the left are
            // shifted 40 px further right.
            int pageWidth = view.getWidth() - 40;
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Scale falls with distance but stops at MIN_SCALE: position 0.2 gives 0.8, and
                // 0.35 or more gives 0.65. The alpha below maps that range to 0.55 to 1, so a
                // scale of 0.8 gives 0.55 + (0.15 / 0.35) * 0.45, about 0.74.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Left pages move right by horzMargin - vertMargin / 2 + 40, and right pages move
                // left by the same amount without the 40, pulling both toward the centre card.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2 + 40);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

}
