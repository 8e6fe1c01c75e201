/*
 * Stand-in for the AppsFlyer SDK, which no registry serves here; it logs each call it is given and
 * keeps them as lines (e.g. "trackEvent af_login {af_param_1=facebook}") in a list.
 */
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static AppsFlyerLib instance;
    private final List<String> calls = new ArrayList<>();

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null)
            instance = new AppsFlyerLib();
        return instance;
    }

    private synchronized void record(String call) {
        Log.d("AppsFlyerLib", call);
        calls.add(call);
    }

    /** @return the calls made so far, oldest first */
    public synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    public void setGCMProjectNumber(String projectNumber) {
        record("setGCMProjectNumber " + projectNumber);
    }

    public void startTracking(Application application, String devKey) {
        record("startTracking " + devKey);
    }

    public void setCustomerUserId(String customerUserId) {
        record("setCustomerUserId " + customerUserId);
    }

    public void setUserEmails(AppsFlyerProperties.EmailsCryptType cryptType, String... emails) {
        record("setUserEmails " + cryptType + " " + Arrays.toString(emails));
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        record("trackEvent " + eventName + " " + eventValues);
    }

    public void sendDeepLinkData(Activity activity) {
        record("sendDeepLinkData " + activity.getClass().getSimpleName());
    }
}
