/*
 * Builds the settings screen. Once the views are bound, it queues a Volley GET for a list of
 * items, sets a switch from the app's push state, and sends later switch changes to push
 * activation and two analytics calls. When the response arrives, the full list goes to the
 * application, and the ItemMoreApp entries fill a pager of "our apps" fragments with a page
 * indicator. A background task advances the pager every 5000 ms; it is rescheduled on each scroll
 * and cancelled by id in onDestroy. ourAppsPosition is the state shared by the scroll listener,
 * the tap popup and the link launch.
 */
package com.calvifen.marmitondeals.activities;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calvifen.common.request.VolleyManager;
import com.calvifen.marmitondeals.DealsApplication;
import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.model.object.Item;
import com.calvifen.marmitondeals.model.object.ItemMoreApp;
import com.calvifen.marmitondeals.model.request.ItemsJsonRequest;
import com.calvifen.marmitondeals.util.AnalyticsManager;
import com.calvifen.marmitondeals.util.Constants;
import com.calvifen.marmitondeals.util.UrlHelper;
import com.calvifen.marmitondeals.views.CirclePageIndicator;
import com.calvifen.marmitondeals.views.OurApplicationAdapter;
import com.calvifen.marmitondeals.fragments.OurAppsFragment;
import com.calvifen.marmitondeals.fragments.OurAppsFragment_;
import com.calvifen.marmitondeals.views.OurAppsViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;

/**
 * The activity is its own Volley success and error listener, so the request queued in setupView
 * reports back through onResponse or onErrorResponse.
 */
@EActivity(R.layout.activity_settings)
public class SettingActivity extends BaseActivity implements Response.Listener<ArrayList<Item>>, Response.ErrorListener {

    private static final int AUTO_ROTATE_OUR_APPS_DELAY = 5000;
    /**
     * Every scheduled autoRotateOurApp run carries this id, so one cancelAll call with it drops
     * all pending runs.
     */
    private static final String AUTO_ROTATE_OUR_APP_THREAD_ID = "autoRotateOurApp";

    @ViewById(R.id.contact_section_layout)
    LinearLayout contactSection;

    @ViewById(R.id.legal_section_layout)
    LinearLayout legalConditionSection;

    @ViewById(R.id.indicators)
    protected CirclePageIndicator indicators;

    private ArrayList<Item> menuItems;


    private ItemsJsonRequest request;

    @ViewById(R.id.notification_switch)
    SwitchCompat notifSwitch;

    @ViewById(R.id.pager)
    protected OurAppsViewPager ourAppViewPager;

    @ViewById(R.id.our_app_container)
    protected LinearLayout ourAppsContainer;

    private OurApplicationAdapter ourAppsAdapter;
    /**
     * Created on first use in prepareMenuDataSource and only appended to there; it decides how
     * many pages the pager gets.
     */
    private ArrayList<Item> moreAppItems;
    /**
     * Index last reported by onPageScrolled, read by showExitPopup and showApp to pick the
     * fragment. It starts at 0, so a tap before any scroll targets the first page.
     */
    private int ourAppsPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The home button shows a down-arrow icon; onOptionsItemSelected treats it as a back
        // press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_down_white_36dp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen on every resume, so coming back from the legal or contact screens
        // counts again.
        DealsApplication.sharedInstance.sendGAScreen(Constants.GA_SCREEN_SETTINGS);
    }

    @Override
    protected void onDestroy() {
        // The "our apps" rotation ends with the screen.
        BackgroundExecutor.cancelAll(AUTO_ROTATE_OUR_APP_THREAD_ID, true);
        super.onDestroy();
    }


    @AfterViews
    public void setupView() {

        String url = UrlHelper.getAppSettingUrl();
        request = new ItemsJsonRequest(Request.Method.GET, url, null, this, this);
        VolleyManager.getInstance(DealsApplication.getInstance()).addToRequestQueue(request);

        // The initial state is set before the listener is attached, so this setChecked call
        // triggers no activation and no analytics event.
        if (DealsApplication.sharedInstance.isPushEnabled()) {
            notifSwitch.setChecked(true);
        } else {
            notifSwitch.setChecked(false);
        }

        notifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turn push ON or OFF according to state
                if (isChecked) {
                    DealsApplication.sharedInstance.activateBatch(true);
                    DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_TOGGLE_SWITCH, Constants.GA_LABEL_NOTIFICATION_RESUBSCRIBE);
                }
                else {
                    DealsApplication.sharedInstance.activateBatch(false);
                    DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_TOGGLE_SWITCH, Constants.GA_LABEL_NOTIFICATION_UNSUBSCRIBE);
                }

                // A second analytics channel that also records the app version string.
                if (isChecked) {
                    AnalyticsManager.getInstance().onEnableNotification(getApplicationContext(), getString(R.string.appversion));
                }
                else {
                    AnalyticsManager.getInstance().onDisableNotification(getApplicationContext(), getString(R.string.appversion));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts as back, but the call still falls through to super, and super's result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Click(R.id.legal_section_layout)
    public void showLegalConditionsView() {
        Log.v(Constants.TAG, "SHOULD SHOW LEGAL");

        DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_SETTINGS_SELECT_LEGALS, "");

        // Opens the generated legal activity with a slide-from-right animation bundle;
        // showContactView uses the same pattern for the contact form.
        Intent pushIntent = new Intent(this, LegalsActivity_.class);
        Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_from_right, R.anim.slide_from_half_right).toBundle();
        startActivity(pushIntent, bndlanimation);

    }

    @Click(R.id.contact_section_layout)
    public void showContactView() {
        Log.v(Constants.TAG, "SHOULD SHOW FORM");

        DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_SETTINGS_SELECT_CONTACT, "");

        Intent pushIntent = new Intent(this, ContactFormActivity_.class);
        Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_from_right, R.anim.slide_from_half_right).toBundle();
        startActivity(pushIntent, bndlanimation);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failure is only logged: onResponse never runs, so no pager is built.
        Log.v(Constants.TAG, "Error loading dynamic items");
    }

    @Override
    public void onResponse(ArrayList<Item> response) {
        Log.v(Constants.TAG, "Did receive menu items");
        // The unfiltered list is handed to the application before it is reduced to ItemMoreApp
        // entries.
        DealsApplication.getInstance().setMenuItems(response);
        prepareMenuDataSource(response);
    }


    /**
     * Keeps only ItemMoreApp entries and shows the container only if at least one exists. Example:
     * 5 items with 2 ItemMoreApp give a 2-page pager with the container visible; 0 give a hidden
     * container.
     */
    private void prepareMenuDataSource(ArrayList<Item> loadedItems) {

        if (moreAppItems == null) {
            moreAppItems = new ArrayList<Item>();
        }

        for (Item item : loadedItems) {

            if (item instanceof ItemMoreApp) {
                moreAppItems.add(item);
            }
        }

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);

        if (!moreAppItems.isEmpty()) {
            initOurApplicationBloc();
            ourAppsContainer.setVisibility(View.VISIBLE);
        }
        else {
            ourAppsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one fragment per moreAppItems entry into an adapter sized to the list. The early
     * return hides the container if this is called with an empty list.
     */
    protected void initOurApplicationBloc() {

        int nbApps = this.moreAppItems.size();
        if (nbApps == 0) {
            ourAppsContainer.setVisibility(View.GONE);
            return;
        }

        ourAppsAdapter = new OurApplicationAdapter(getSupportFragmentManager(), this, nbApps);
        // A tap (release close to the press point) opens the exit popup
        ourAppViewPager.setOnTouchListener(new View.OnTouchListener() {
            private float pointX = -1, pointY = -1;
            private int tolerance = 50;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean res = false;
                // Asked on every event, so ancestors don't take over the gesture while the finger
                // is on the pager.
                ourAppViewPager.requestDisallowInterceptTouchEvent(true);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // A -1 marks "no press recorded", so a second DOWN before an UP keeps the
                        // first press point.
                        if (pointX<0) {
                            pointX = event.getX();
                        }
                        if (pointY<0) {
                            pointY = event.getY();
                        }
                        // Only the DOWN event is forwarded to the parent view; its result becomes
                        // the return value.
                        res = (((View)v.getParent())).dispatchTouchEvent(event);
                    }
                    break;

                    case MotionEvent.ACTION_UP: {
                        // Strict bounds of 50 px on each axis. Example: a press at (100,200)
                        // released at (140,230) differs by 40 and 30, so it counts as a tap and
                        // opens the popup. A release at (150,200) differs by exactly 50, so it
                        // doesn't.
                        boolean sameX = pointX + tolerance > event.getX() && pointX - tolerance < event.getX();
                        boolean sameY = pointY + tolerance > event.getY() && pointY - tolerance < event.getY();
                        if (sameX && sameY) {
                            showExitPopup();
                        }
                        pointX = -1;
                        pointY = -1;
                    }
                    break;

                    case MotionEvent.ACTION_CANCEL: {
                        // A gesture taken over by the pager is no tap: forget its press point.
                        pointX = -1;
                        pointY = -1;
                    }
                    break;
                }
                // True only when the parent consumed the DOWN event; UP and CANCEL always return
                // false.
                return res;
            }
        });

        // Page i shows entry i of moreAppItems. The casts hold because prepareMenuDataSource adds
        // only ItemMoreApp objects.
        int index = 0;
        for ( Item item : this.moreAppItems) {
            Bitmap image = item.getIcon();
            String title = item.getTitle();
            String info = ((ItemMoreApp) item).getSubtitle();
            String urlLink = ((ItemMoreApp) item).getUrl();

            // The icon is passed as a bitmap, with no icon name.
            OurAppsFragment fragment = OurAppsFragment_.builder()
                    .iconName(null)
                    .iconImage(image)
                    .title(title)
                    .downloadLink(urlLink)
                    .subtitle(info)
                    .build();

            ourAppsAdapter.setFragment(index, fragment);
            index++;
        }
        ourAppViewPager.setAdapter(ourAppsAdapter);
        indicators.setViewPager(ourAppViewPager);
        // The page listener is registered on the indicator, not directly on the pager.
        indicators.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Each scroll records the position and replaces any pending rotation with a new
                // one, so the next automatic step comes 5000 ms after the latest scroll.
                ourAppsPosition = position;
                BackgroundExecutor.cancelAll(AUTO_ROTATE_OUR_APP_THREAD_ID, true);
                autoRotateOurApp();
            }
            @Override
            public void onPageSelected(int position) {}
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        // Schedules the first rotation step once the pager has its adapter.
        autoRotateOurApp();
    }

    /**
     * The dialog title comes from the fragment at ourAppsPosition, or stays empty if getItem
     * returns null. OK calls showApp and Cancel only dismisses.
     */
    public void showExitPopup() {
        AlertDialog.Builder builder;
        String title = "";
        OurAppsFragment fragment = (OurAppsFragment)ourAppsAdapter.getItem(ourAppsPosition);
        if (fragment != null) {
            title=fragment.getTitle();
        }
        builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(getString(R.string.exit_app_message));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showApp();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void showApp() {
        // Guards against a stored position beyond the adapter's page count.
        if (this.ourAppsPosition < this.ourAppsAdapter.getCount()) {
            DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_SETTINGS_SELECT_MOREAPPS, "");
            OurAppsFragment fragment = (OurAppsFragment) ourAppsAdapter.getItem(ourAppsPosition);
            if (fragment != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getDownloadLink()));
                // Asks the package manager whether any activity can handle the VIEW intent for the
                // link. The intent starts only if at least one can; otherwise nothing starts, and
                // a warning is logged in debug builds.
                List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
                boolean isIntentSafe = activities.size() > 0;
                if (isIntentSafe) {
                    startActivity(intent);
                } else if (Constants.DEBUG) {
                    Log.w(Constants.TAG, "No app to resolve intent : " + fragment.getDownloadLink());
                }
            }
        }
    }


    /**
     * Runs on a background thread after a 5000 ms delay, under an id so it can be cancelled. Each
     * run queues the next run, so rotation continues until it is cancelled (at the latest when the
     * screen is destroyed).
     */
    @Background(delay = AUTO_ROTATE_OUR_APPS_DELAY, id = AUTO_ROTATE_OUR_APP_THREAD_ID)
    protected void autoRotateOurApp() {
        // The index is read on the background thread and wraps to the first page. Example: with 3
        // pages and current item 2, (2+1)%3 gives 0. The page change itself is posted to the UI
        // thread, because the pager may only be changed there.
        final int nextPosition = (ourAppViewPager.getCurrentItem() + 1) % ourAppsAdapter.getCount();
        if (this != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ourAppViewPager.setCurrentItem(nextPosition, true);
                }
            });
            autoRotateOurApp();
        }
    }
}
