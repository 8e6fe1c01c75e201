/*
 * Sets up process-wide services when the app starts and then holds app-wide state. onCreate
 * registers the singleton and application context, then configures push, the database, analytics,
 * the bundled schemizer JSON and the image loader, in that order. Most settings live in one
 * private preferences file, which also keeps the push flag, the generated GUID and the cached
 * schemizer data. The analytics tracker and GUID are created lazily under the instance lock, and
 * activities report their current instance and launch or background state through the setters.
 */
package com.calvifen.marmitondeals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calvifen.common.aufcommon.CommonProvider;
import com.calvifen.marmitondeals.components.appirater.AppiraterModeEnum;
import com.calvifen.marmitondeals.components.appirater.Appirater_vMultiScreens;
import com.calvifen.marmitondeals.model.database.DatabaseManager;
import com.calvifen.marmitondeals.model.object.Item;
import com.calvifen.marmitondeals.util.AnalyticsManager;
import com.calvifen.marmitondeals.util.Constants;
import com.batch.android.Batch;
import com.batch.android.Config;
import com.batch.android.PushNotificationType;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;

import org.androidannotations.annotations.EApplication;
import org.json.JSONException;
import org.json.JSONObject;

@EApplication
public class DealsApplication extends Application {


    public static DealsApplication sharedInstance;
    public static Date lastSchemizerCall = null;
    /**
     * The application context, stored in onCreate so static code can reach it without an activity
     * reference; null until then.
     */
    private static Context context;

    private String guid;
    private String versionName;
    private int versionCode;

    private ArrayList<Item> menuItems;

    private Tracker gaTracker;

    private boolean isKairosEnable;

    private Activity mCurrentActivity = null;

    /**
     * Only setApplicationLaunched(true) and setApplicationInBackground change this; launching
     * resets it to false.
     */
    private boolean applicationInBackground = false;
    private boolean applicationLaunched = false;

    private boolean batchEnable = false;
    private boolean pushEnabled = false;


    /**
     * Synchronized on the class and returns the field as is, so it gives null before onCreate has
     * assigned it.
     */
    public static synchronized DealsApplication getInstance() {
        return sharedInstance;
    }

    public static Context getAppContext() {
        return DealsApplication.context;
    }

    // recuperation d'un tracker Google Analytics
    synchronized public Tracker getGaTracker() {
        // Created on first use and reused afterwards; the method is synchronized so two threads
        // cannot build two trackers. It is configured from the global_tracker XML resource.
        if (gaTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            gaTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return gaTracker;
    }

    public void sendGAScreen(String screenName) {
        // The screen name stays set on the shared tracker, so later hits sent through it,
        // including events from sendGAEvent, carry it too.
        getGaTracker().setScreenName(screenName);
        getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendGAEvent(String category, String action, String label) {
        getGaTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    @Override
    public void onCreate() {

        super.onCreate();

        Appirater_vMultiScreens.setAppiraterMode(this, AppiraterModeEnum.NORMAL);
        //Crashlytics
        Fabric.with(this, new Crashlytics());

        // Until these two assignments run, getInstance() and getAppContext() return null, so the
        // two calls above cannot rely on them.
        sharedInstance = this;
        context = getApplicationContext();

        //Batch: on by default, then as the user last set it
        activateBatch(getSharedPreferences(Constants.PREFERENCES_KEY_EDITOR, MODE_PRIVATE).getBoolean(Constants.PREFERENCES_KEY_PUSH_ENABLE, true));

        //database
        DatabaseManager.init(this);

        // activateBatch has already run with the stored push flag (true on a first launch) and
        // written it back, so isPushEnabled reads true from then on unless the user turns push
        // off.
        SharedPreferences sharedPrefs = getSharedPreferences(Constants.PREFERENCES_KEY_EDITOR, MODE_PRIVATE);

        //Batch
        batchEnable = sharedPrefs.getBoolean(Constants.PREFERENCES_KEY_BATCH_ENABLE, false);
        // Read from a different key than the push flag and off by default; when set, the same
        // sender id and key chosen by Constants.DEBUG are applied again.
        if (batchEnable) {
            Batch.Push.setGCMSenderId("YOUR_GCM_SENDER_ID");

            if (Constants.DEBUG)
                Batch.setConfig(new Config("YOUR_BATCH_DEV_API_KEY"));
            else
                Batch.setConfig(new Config("YOUR_BATCH_API_KEY"));
        }

        //appsflyer
        boolean isAppsflyerEnable = sharedPrefs.getBoolean(Constants.PREFERENCES_KEY_APPSFLYER_ENABLE, true);
        if (isAppsflyerEnable) {
            AnalyticsManager.enableAppsFlyer();
        }
        AnalyticsManager.getInstance().init(this);

        //Chargement Schemizer
        String schemizer_data = sharedPrefs.getString(Constants.PREFERENCES_KEY_SCHEMIZER_DATA, null);
        // Only when no copy is stored: the bundled raw JSON is read once and kept in preferences,
        // so later launches skip the resource read.
        if (schemizer_data == null) {

            JSONObject jObj = new JSONObject();
            InputStream inputStream = getResources().openRawResource(R.raw.schemizer);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int ctr;
            try {
                ctr = inputStream.read();
                while (ctr != -1) {
                    byteArrayOutputStream.write(ctr);
                    ctr = inputStream.read();
                }
                inputStream.close();
            } catch (IOException e) {
                // On a read error the buffer keeps only the bytes read so far and is still handed
                // to the parser below.
                e.printStackTrace();
            }

            try {
                // The text is decoded with the platform default charset and nested under a
                // "schemizer" key, so the stored value looks like {"schemizer":{...}}.
                jObj.put("schemizer", new JSONObject(byteArrayOutputStream.toString()));
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(Constants.PREFERENCES_KEY_SCHEMIZER_DATA, jObj.toString());
                editor.apply();
            } catch (JSONException e) {
                // If the resource is not valid JSON nothing is saved, so the whole load is tried
                // again on the next launch.
                e.printStackTrace();
            }
        }

        //UniversalImageLoader
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        // Images are cached on disk and in memory, scaled exactly and faded in over 300 ms; the
        // disk cache is capped at 100 * 1024 * 1024 = 104,857,600 bytes, and the weak memory cache
        // lets the garbage collector drop bitmaps.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions).memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        ImageLoader.getInstance().init(config);


    }


    /**
     * Saves the user's push choice in PREFERENCES_KEY_PUSH_ENABLE and mirrors it in pushEnabled.
     * Turning it on sets the sender id and picks the dev or production key by Constants.DEBUG;
     * turning it off limits notifications to the NONE type.
     */
    public void activateBatch(boolean activated) {
        SharedPreferences sharedPrefs = getSharedPreferences(Constants.PREFERENCES_KEY_EDITOR, MODE_PRIVATE);
        if (activated) {

            Batch.Push.setGCMSenderId("YOUR_GCM_SENDER_ID");

            if (Constants.DEBUG)
                Batch.setConfig(new Config("YOUR_BATCH_DEV_API_KEY"));
            else
                Batch.setConfig(new Config("YOUR_BATCH_API_KEY"));

            pushEnabled = true;
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(Constants.PREFERENCES_KEY_PUSH_ENABLE, pushEnabled);
            editor.apply();
        } else {
            pushEnabled = false;
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(Constants.PREFERENCES_KEY_PUSH_ENABLE, pushEnabled);
            editor.apply();
            EnumSet<PushNotificationType> pushTypes = EnumSet.of(PushNotificationType.NONE);
            Batch.Push.setNotificationsType(pushTypes);
        }
    }


    public String getVersionName() {

        // Cached after the first successful lookup; a null or empty value triggers a fresh
        // package-manager query, and if the package is not found null is returned.
        if (versionName == null || versionName.equals("")) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return versionName;
    }

    /**
     * Each call builds a new anonymous provider that reads icons, colours and strings from this
     * app's resources on demand.
     */
    public CommonProvider getCommonProvider() {
        return new CommonProvider() {
            @Override
            public int getAppiraterIcon() {
                return R.drawable.icon;
            }

            @Override
            public int getAppiraterColor() {
                return R.color.citron;
            }

            @Override
            public String getAppVersion() {
                return DealsApplication.this.getString(R.string.appversion);
            }

            @Override
            public String getDeeplinkScheme() {
                return DealsApplication.this.getString(R.string.deeplink_scheme);
            }

            @Override
            public String addParametersPush() {
                // Builds a query fragment: with a push_parameter string of abc it returns
                // &o=abc:1.
                return "&o=" + DealsApplication.this.getString(R.string.push_parameter) + ":1";
            }

            @Override
            public int getUilLoadDrawable() {
                return R.drawable.image_chargement;
            }
        };
    }

    /**
     * Unlike getVersionName this queries the package manager on every call; on failure it returns
     * the last value read, or 0 if none.
     */
    public int getVersionCode() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    synchronized public String getGuid() {
        // Loaded from preferences on first use; if absent a random UUID is generated and saved, so
        // the same id survives restarts. Synchronized so concurrent first calls cannot create two
        // ids.
        if (guid == null) {
            SharedPreferences sharedPrefs = getSharedPreferences(Constants.PREFERENCES_KEY_EDITOR, MODE_PRIVATE);
            guid = sharedPrefs.getString(Constants.PREFERENCES_KEY_GUID, null);
            if (guid == null) {
                guid = UUID.randomUUID().toString();
                SharedPreferences.Editor edit = sharedPrefs.edit();
                edit.putString(Constants.PREFERENCES_KEY_GUID, guid);
                edit.apply();
            }

        }
        return guid;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    public void setMenuItems(final ArrayList<Item> menuItems) {
        this.menuItems = menuItems;

    }

    /**
     * Reads the stored flag rather than the pushEnabled field, defaulting to false if it was never
     * written.
     */
    public boolean isPushEnabled() {
        SharedPreferences sharedPrefs = getSharedPreferences(Constants.PREFERENCES_KEY_EDITOR, MODE_PRIVATE);
        return sharedPrefs.getBoolean(Constants.PREFERENCES_KEY_PUSH_ENABLE, false);
    }

    public boolean isApplicationLaunched() {
        return applicationLaunched;
    }

    /**
     * Marking the app launched also clears the background flag; passing false leaves that flag
     * unchanged.
     */
    public void setApplicationLaunched(boolean applicationLaunched) {
        this.applicationLaunched = applicationLaunched;
        if (applicationLaunched) {
            this.applicationInBackground = false;
        }

    }

    public boolean isApplicationInBackground() {
        return applicationInBackground;
    }

    public void setApplicationInBackground(boolean applicationInBackground) {
        this.applicationInBackground = applicationInBackground;
    }

}
