package com.calvifen.marmitondeals.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.annotation.Nullable;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.calvifen.marmitondeals.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Class intended to handle every analytics implemented in the app
 * It will notify Appsflyer of user actions.
 * Do not handle Google Analytics.
 */
public class AnalyticsManager {

    /**
     * Each tracking method reads this flag on every call. No method here sets it back to false
     * once enabled.
     */
    private static boolean appsFlyerEnabled = false;
    private static boolean appsFlyerInitialized = false;
    private static AnalyticsManager instance;

    /**
     * Lazy singleton. The flags are static, so every instance behaves the same.
     */
    public static synchronized AnalyticsManager getInstance() {
        if (instance == null)
            instance = new AnalyticsManager();

        return instance;
    }

    /**
     * Allow apps flyer analytics
     */
    public static synchronized void enableAppsFlyer(){
        appsFlyerEnabled = true;
    }

    /**
     * Init Appsflyer tracking once, if it is enabled
     * @param application
     */
    public void init(Application application){
        // init does nothing unless enableAppsFlyer ran first. If the flag is enabled later, init
        // has to be called again. The init flag is set before starting, so a repeat call does not
        // start tracking twice.
        if (appsFlyerEnabled && !appsFlyerInitialized) {
            appsFlyerInitialized = true;

            AppsFlyerLib.getInstance().setGCMProjectNumber(application.getString(R.string.af_gcm_projectNumber));
            AppsFlyerLib.getInstance().startTracking(application,application.getString(R.string.af_devKey));
        }
    }

    /**
     * Callback to set the user data when he is logged or is guest
     * @param customerId Will be null for a guest
     * @param email optional
     */
    public void onUserUpdate(@Nullable String customerId, String... email) {
        // Only customer data is sent here. A guest passes null, and it is forwarded as is.
        if (appsFlyerEnabled) {
            AppsFlyerLib.getInstance().setCustomerUserId(customerId);

            // With no email argument the setter is still called, with an empty email list. Emails
            // are always sent unencrypted.
            if (email.length > 0) {
                AppsFlyerLib.getInstance().setUserEmails(AppsFlyerProperties.EmailsCryptType.NONE, email);
            } else {
                AppsFlyerLib.getInstance().setUserEmails(AppsFlyerProperties.EmailsCryptType.NONE);
            }
        }
    }


    /**
     * Sent when a user successfully logged in
     * @param context
     * @param loginMethod origin of the login
     */
    public void onLogin(Context context, String loginMethod) {
        // Null becomes "" so the event map holds no null value. This defaulting runs even when
        // tracking is off.
        if (null == loginMethod) loginMethod = "";

        if (appsFlyerEnabled) {
            //appsflyer tracking
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_param_1", loginMethod);
            AppsFlyerLib.getInstance().trackEvent(context, "af_login", eventValue);
        }
    }

    /**
     * Sent when a user successfully logged out
     * @param context
     */
    public void onLogout(Context context) {
        // The logout event carries no value map.
        if (appsFlyerEnabled) {
            //appsflyer tracking
            AppsFlyerLib.getInstance().trackEvent(context, context.getString(R.string.auf_event_logout), null);

        }
    }


    /**
     * Sent when a user successfully registered
     * @param context
     * @param platform registration method
     */
    public void onRegistrationComplete(Context context, String platform) {
        if (null == platform) platform = "";

        if (appsFlyerEnabled) {
            //appsflyer tracking
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_registration_method", platform);
            AppsFlyerLib.getInstance().trackEvent(context, "af_complete_registration", eventValue);
        }
    }

    /**
     * Sent when an user subscribes to a notification category
     * @param context
     * @param notificationName Name of your category
     */
    public void onEnableNotification(Context context, String notificationName) {
        if (null == notificationName) notificationName = "";

        if (appsFlyerEnabled) {
            //appsflyer tracking
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_param_1", notificationName);
            AppsFlyerLib.getInstance().trackEvent(context, context.getString(R.string.auf_event_enableNotification), eventValue);
        }
    }

    /**
     * Sent when an user is no longer linked to a notification category
     * @param context
     * @param notificationName Name of your category
     */
    public void onDisableNotification(Context context, String notificationName) {
        if (null == notificationName) notificationName = "";

        if (appsFlyerEnabled) {
            //appsflyer tracking
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_param_1", notificationName);
            AppsFlyerLib.getInstance().trackEvent(context, context.getString(R.string.auf_event_disableNotification), eventValue);
        }
    }

    /**
     * Call only when an app is open from a push notification
     * @param context
     * @param notificationName Name of your category
     * @param pushName Label of the notification
     */
    public void onLaunchFromNotification(Context context, String notificationName, String pushName) {
        // Both values default to "" for the same reason as in onLogin.
        if (null == notificationName) notificationName = "";
        if (null == pushName) pushName = "";

        if (appsFlyerEnabled) {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_param_1", notificationName);
            eventValue.put("af_param_2", pushName);

            AppsFlyerLib.getInstance().trackEvent(context,"af_opened_from_push_notification", eventValue);
        }
    }

    /**
     * Call with a deeplink
     * @param context
     * @param activity
     */
    public void onReceiveDeeplink(Context context, Activity activity){
        // Only the activity is passed on. The context is not used.
        if (appsFlyerEnabled) {
            //appsflyer tracking
            AppsFlyerLib.getInstance().sendDeepLinkData(activity);
        }
    }

}
